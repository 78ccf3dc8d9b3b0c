/*
 * Packs a set of image files, a database file and an optional config file into one zip at a given
 * path. The constructor only stores the paths. createBackupArchive opens the zip and passes each
 * source to addFileToZip, which streams one file into one entry through a shared 2048-byte buffer.
 * Images keep their base names, while the database and config go under fixed entry names, so they
 * can be found in the zip whatever their source paths were.
 */
package ru.melvizo.photofax.system;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupArchiver {
	private static final int BUFFER = 2048;

	private HashSet<String> files;
	private String zipPath;
	private String databasePath, configPath;

	public BackupArchiver(String databasePath, String configPath, HashSet<String> images, String zipName) {
		files = images;
		zipPath = zipName;
		this.databasePath = databasePath;
		this.configPath = configPath;
	}

	/**
	 * Order is images, then the database, then the config if present. On an I/O error the partial
	 * zip is deleted and the error is thrown on.
	 */
	public void createBackupArchive() throws IOException {
		FileOutputStream dest = null;
		try {
			BufferedInputStream origin = null;
			dest = new FileOutputStream(zipPath);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for(String file : files){
				// The entry name is the text after the last "/", so "/sdcard/PhotoFax/1000_5.png"
				// becomes "1000_5.png". A path with no "/" gives -1 + 1 = 0 and keeps the whole
				// string. Two images with the same base name make ZipOutputStream throw on the
				// second entry.
				addFileToZip(file, file.substring(file.lastIndexOf("/")+1) , origin, out, data);
			}

			addDatabaseToZip(databasePath, origin, out, data);
            addConfigToZip(configPath, origin, out, data);

            // Closing the zip stream writes the archive's central directory and closes dest too,
            // so the file is a complete zip only after this call.
            out.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (dest != null)
				dest.close();
			new File(zipPath).delete();
			throw e;
		}

	}

	private void addFileToZip(String pathname, String filename, BufferedInputStream origin, ZipOutputStream out, byte[] data) throws IOException {
		FileInputStream fi = new FileInputStream(pathname);
		origin = new BufferedInputStream(fi, BUFFER);

		try {
			ZipEntry entry = new ZipEntry(filename);
			out.putNextEntry(entry);
			int count;

			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
		} finally {
			origin.close();
		}
	}

	private void addDatabaseToZip(String databasePath, BufferedInputStream origin, ZipOutputStream out, byte[] data) throws IOException {
		addFileToZip(databasePath, "photofax.db", origin, out, data);
	}

    private void addConfigToZip(String configPath, BufferedInputStream origin, ZipOutputStream out, byte[] data) throws IOException {
        if(configPath != null)
		addFileToZip(configPath, ".config", origin, out, data);
    }
}
