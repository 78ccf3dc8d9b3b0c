/*
 * Reuses the schema and every method of DataBaseHelper, but stores its data in a separate SQLite
 * file, photofaxBckp.db.
 */
package ru.melvizo.photofax.system;

import android.content.Context;

import java.sql.SQLException;

/**
 * This class implements backup database.
 */
public class BackupDataBaseHelper extends DataBaseHelper {

    public BackupDataBaseHelper(Context context) throws SQLException {
        super(context, "photofaxBckp.db");
    }

}
