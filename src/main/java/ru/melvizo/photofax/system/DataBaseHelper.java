/*
 * Manages the app's SQLite database through ORMLite, with three tables for MainDoc, ItemDoc and
 * Addresat rows. The three DAOs are fetched once in the constructor and shared by every method.
 * Saving writes each document before its items and addressees, and removal deletes the items and
 * addressees before the document. Most methods print SQL errors and continue instead of throwing.
 * onUpgrade migrates in place from version 40 onward, and drops all data for anything older.
 */
package ru.melvizo.photofax.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.melvizo.photofax.controller.DocumentListManager;
import ru.melvizo.photofax.dao.Addresat;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;

public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "photofax.db";
	/**
	 * Raising this value makes Android call onUpgrade on an existing file. The switch there needs
	 * a case for each new step, or the loop just counts past it.
	 */
	private static final int DB_VERSION_CURRENT = 42;
	
	/**
	 * A database older than this version is not migrated: its tables are dropped and recreated.
	 */
	private static final int DB_VERSION_FIRST_RELEASE = 40;

    private Dao<MainDoc, Integer> mMainDoc;
    private Dao<ItemDoc, Integer> mItemDoc;
    private Dao<Addresat, Integer> mAdressatDoc;

	/**
	 * In case change the database file name for backup purposes.
	 */
	protected DataBaseHelper(Context context, String databaseName) throws SQLException {
		super(context, databaseName, null, DB_VERSION_CURRENT);
		Log.d("log", "construct db");
		// getDao can throw SQLException, and that passes straight out of the constructor to the
		// caller.
		mMainDoc = getDao(MainDoc.class);
		mItemDoc = getDao(ItemDoc.class);
		mAdressatDoc = getDao(Addresat.class);
	}
	
	public DataBaseHelper(Context context) throws SQLException {
		super(context, DATABASE_NAME, null, DB_VERSION_CURRENT);
		Log.d("log", "construct db");
		mMainDoc = getDao(MainDoc.class);
		mItemDoc = getDao(ItemDoc.class);
		mAdressatDoc = getDao(Addresat.class);
	}
	
	@Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connection) {
        try {
			// Because these calls only create missing tables, calling onCreate again after the
			// drops in onUpgrade is harmless.
			TableUtils.createTableIfNotExists(connection, MainDoc.class);
	        TableUtils.createTableIfNotExists(connection, ItemDoc.class);
	        TableUtils.createTableIfNotExists(connection, Addresat.class);
		} catch (SQLException e) {
			// The overridden signature cannot throw a checked exception, so the error is wrapped.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion,
			int newVersion) {
		
		if (oldVersion >= DB_VERSION_FIRST_RELEASE) {
			// Each case moves the schema up by exactly one version. From 40 the loop adds the two
			// adressats columns, moves to 41 and adds mThumbnail, then stops at 42. From 41 only
			// mThumbnail is added.
			while (oldVersion != DB_VERSION_CURRENT) {
			
				//here we putting all updates:
				switch (oldVersion) {
					case 40: //from this version 
						 //add fields: 
						 database.execSQL("ALTER TABLE adressats ADD COLUMN mTotalPages INTEGER DEFAULT 0");
		                 database.execSQL("ALTER TABLE adressats ADD COLUMN mSentPages INTEGER DEFAULT 0");
						 break;
					case 41:
						// There is no default here, so existing item rows get null in this column.
						database.execSQL("ALTER TABLE itemdocs ADD COLUMN mThumbnail TEXT");
						break;
				}
			  
			  oldVersion++;  //... and so on, from version to version
			}
			return;
		}
		
		try {
			// Reached only when oldVersion < 40. The stored documents, items and addressees are
			// all lost. The true flag tells dropTable to ignore errors, such as a table that does
			// not exist.
			AndroidConnectionSource connection = new AndroidConnectionSource(database);
			TableUtils.dropTable(connection, MainDoc.class, true);
			TableUtils.dropTable(connection, ItemDoc.class, true);
			TableUtils.dropTable(connection, Addresat.class, true);
			// The one-argument onCreate of the ORMLite base builds a connection source and calls
			// the two-argument onCreate above.
			onCreate(database);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
		
	/**
	 * Re-points items whose image file reads as zero length to a file of the same name in the
	 * PhotoFax folder, and saves them. File.length() returns 0 both for an empty file and for a
	 * missing one.
	 */
	public void updateItemDocs(Context ctx) {
		try {
			String path = PhotoUtils.getPhotoFaxDir(ctx);
			List<ItemDoc> itemDocs = getItemDocDao().queryForAll();
			for (ItemDoc itemDoc : itemDocs) {
				if (itemDoc.getImageFile().length() != 0) continue;
				itemDoc.setStorageDocName(path + "/" + itemDoc.getImageFile().getName());
				getItemDocDao().createOrUpdate(itemDoc);
			}
		} catch (SQLException e) {
			// A failed query or save ends the loop, leaving only the items before it updated.
			e.printStackTrace();
		}
	}

    /**
     * Writes the document first, then its items and addressees, as one batch. SQL errors are
     * printed, not thrown; the result is false then.
     */
    public boolean updateMainDoc(final MainDoc mainDoc) {
        try {
            getMainDocDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws SQLException {
                    try {
                        getMainDocDao().createOrUpdate(mainDoc);
                        for (ItemDoc doc : mainDoc.getDocsList()) {
                            getItemDocDao().createOrUpdate(doc);
                        }
                        for (Addresat adr : mainDoc.getAdressats()) {
                            getAdressatDocDao().createOrUpdate(adr);
                        }

                        return null;

                    } catch (SQLException e) {
                        e.printStackTrace();
                        // The exception is rethrown so that callBatchTasks sees the failure and
                        // the outer catch makes the result false.
                        throw e;
                    }
                }
            });
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
	
	public void removeAddresats(Collection<Addresat> addresats) {
		try {
			getAdressatDocDao().delete(addresats);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes each document's items and addressees, then the document itself, with no transaction
	 * around it. An SQLException stops the loop, so documents before the failure are gone and the
	 * rest are left untouched.
	 */
	public void removeMainDocs(List<MainDoc> docs) {
		try {
			
			for (MainDoc doc : docs) {
				for (ItemDoc itemDoc : doc.getDocsList()) {
					getItemDocDao().delete(itemDoc);	
				}
				for (Addresat adress : doc.getAdressats()) {
					getAdressatDocDao().delete(adress);
				}
				getMainDocDao().delete(doc);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same deletion order as removeMainDocs. A failure part way leaves the rows already
	 * deleted gone.
	 */
	public void removeMainDoc(MainDoc doc) {
		try {
			for (ItemDoc itemDoc : doc.getDocsList()) {
				getItemDocDao().delete(itemDoc);	
			}
			for (Addresat adress : doc.getAdressats()) {
				getAdressatDocDao().delete(adress);
			}
			getMainDocDao().delete(doc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void removeItemDoc(ItemDoc doc) {
		try {
			getItemDocDao().delete(doc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	@SuppressLint("DefaultLocale")
	public List<MainDoc> searchDocs(String fieldName) {
        List<MainDoc> result;
		try {
            QueryBuilder<MainDoc, Integer> qb = getMainDocDao().queryBuilder();
            // the search text is bound as an argument, not concatenated into the SQL
            qb.where().raw("LOWER(FIELD_NAME) LIKE ?",
                    new SelectArg(SqlType.STRING, "%" + fieldName.toLowerCase() + "%"));

            result = getMainDocDao().query(qb.prepare());

		} catch (SQLException e) {
            // On an SQL error the caller gets an empty list, never null.
            result = new ArrayList<MainDoc>(0);
		}
        return result;
	}
	
	/**
	 * Uses the same write order as updateMainDoc, but with no batch and no result. The first
	 * SQLException stops the documents that follow.
	 */
	public void saveMainDocs(List<MainDoc> docs) {
		try {
            for (MainDoc doc : docs) {
                getMainDocDao().createOrUpdate(doc);
                for (ItemDoc item : doc.getDocsList()) {
                    getItemDocDao().createOrUpdate(item);
                }
                for (Addresat adress : doc.getAdressats()) {
                    getAdressatDocDao().createOrUpdate(adress);
                }
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

    public Dao<MainDoc, Integer> getMainDocDao() {
        return mMainDoc;
    }

    public Dao<ItemDoc, Integer> getItemDocDao() {
        return mItemDoc;
    }

    public Dao<Addresat, Integer> getAdressatDocDao() {
        return mAdressatDoc;
    }

    /**
     * Deleting the merged documents and saving mainDoc share one transaction. If mainDoc cannot be
     * saved, the deletion is rolled back.
     */
    public void unionDocuments(final MainDoc mainDoc, final List<MainDoc> docs) throws SQLException {

        // updateMainDoc swallows its own errors and returns a flag, so false is turned back into
        // an exception here. That exception is what makes the transaction roll back the deletion.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Only the MainDoc rows of docs are deleted here. Their item and addressee rows
                // are not touched by this call.
                getMainDocDao().delete(docs);
                if (!updateMainDoc(mainDoc))
                    throw new SQLException("merged document not saved");
                return null;
            }
        });
    }

    /**
     * update changes only rows that already exist, so an item with no row is not inserted. Errors
     * propagate to the caller.
     */
    public void updateItemDocs(final List<ItemDoc> docs) throws Exception {
        getItemDocDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws SQLException {
                for (ItemDoc itemDoc : docs) {
                    getItemDocDao().update(itemDoc);
                }
                return null;
            }
        });
    }

    public void updateItemDoc(final ItemDoc itemDoc) throws Exception {
        getItemDocDao().callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                getItemDocDao().update(itemDoc);
                return null;
            }
        });
    }

    public List<MainDoc> getListMainDoc() throws SQLException {
        // The false flag means descending order, so the newest documents by "date" come first.
        PreparedQuery<MainDoc> query = getMainDocDao().queryBuilder().orderBy("date", false).prepare();

        return getMainDocDao().query(query);
    }

    /**
     * Deletes the item's files first and then its row. The boolean results of File.delete are
     * ignored. A failed row delete is printed but still returns true, so false comes only from an
     * exception in the file step.
     */
    public boolean clearItemDoc(ItemDoc itemDoc) {
        try {
            List<String> paths = DocumentListManager.filePathsOf(itemDoc);
            for (String path : paths) {
                new File(path).delete();
            }

            // Clears the item's mainDoc reference on the object only; nothing is saved here.
            itemDoc.setMainDoc(null);

            try {
                getItemDocDao().deleteById(itemDoc.getDBId());
            } catch (SQLException e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears each item's files and row, then removes the document with its items and addressees.
     * The results of clearItemDoc are ignored, so one failed item does not stop the rest.
     */
    public boolean clearMainDoc(MainDoc mainDoc) {
        try {

            for (ItemDoc item : mainDoc.getDocsList()) {
                clearItemDoc(item);
            }

            // removeMainDoc deletes the item rows again after clearItemDoc has removed them, then
            // deletes the addressees and the document.
            removeMainDoc(mainDoc);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
