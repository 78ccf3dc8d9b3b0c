/*
 * Creates and restores backup archives holding the document database and the photo files its
 * records point to. createBackup collects file paths from the live database, copies the database
 * file to a separate backup database, cuts the paths in that copy down to bare file names, and
 * zips the copy, a cached config file and the photo files into the backup directory. restoreBackup
 * empties the photo directory, unpacks an archive into it, puts the unpacked database in place of
 * the app's database and moves stored names onto the current directory. Each time, the shared
 * ORMLite helper is pointed at another database and then reinstalled, and on a failed restore
 * cleanUpFailedRestore wipes the database and photo files.
 */
package ru.melvizo.photofax.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.model.ConfigFile;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.system.BackupArchiver;
import ru.melvizo.photofax.system.BackupDataBaseHelper;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;
import ru.melvizo.photofax.system.ZipExtractor;

public class BackupManager {
	
	/**
	 * The pattern gives two-digit year, month and day, then hours, minutes and seconds, so backup
	 * names within one century sort by time as plain text.
	 */
	@SuppressLint("SimpleDateFormat")
	public final static SimpleDateFormat BACKUP_NAME_FORMAT = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
	
	private Context context;
	private DataBaseHelper dbHelper;
	private ConfigFile configStore;
	private Handler handler;
		
	public BackupManager(Context context, DataBaseHelper dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;
		// A Handler built without a Looper argument binds to the constructing thread's Looper, so
		// this object must be built on such a thread, and toasts are shown there.
		handler = new Handler();
	}
	
	public String createBackup() {
		List<ItemDoc> itemDocs = null;
		// A set, so a file shared by several items is archived only once.
		HashSet<String> filePaths = new HashSet<String>(1);
		String backupName = null;
		try {
			itemDocs = dbHelper.getItemDocDao().queryForAll();
			
			for (ItemDoc itemDoc: itemDocs) {
				filePaths.addAll(DocumentListManager.filePathsOf(itemDoc));
			}
		} catch (SQLException e) {
			// Reading the live database failed, so nothing has been copied yet and null reports
			// that no backup was made.
			return backupName;
		}
		
		File originalDbFile = context.getDatabasePath(DataBaseHelper.DATABASE_NAME);
		File backupDbFile = context.getDatabasePath("photofaxBckp.db");
		// Any earlier backup database is removed first, so the copy below starts from a fresh
		// file.
		context.deleteDatabase("photofaxBckp.db");
		try {
			copyFile(originalDbFile, backupDbFile);
		} catch (IOException e) {
			return backupName;
		}
		BackupDataBaseHelper buDbHelper = null;
		try {
			// the backup copy of the database keeps only file names, not full paths
			buDbHelper = new BackupDataBaseHelper(context);
			// The global helper now points at the backup copy. The swallowed exceptions below let
			// the archive still be built, with whatever paths the copy holds.
			OpenHelperManager.setHelper(buDbHelper);
			itemDocs = buDbHelper.getItemDocDao().queryForAll();
			for (ItemDoc itDoc : itemDocs) {
				if (itDoc.getStorageDocName() != null) {
					File photo = new File(itDoc.getStorageDocName());
					itDoc.setStorageDocName(photo.getName());
				}
				if (itDoc.getPdfTitlePagePath() != null) {
					File title = new File(itDoc.getPdfTitlePagePath());
					itDoc.setPdfTitlePagePath(title.getName());
				}
				if (itDoc.getThumbnail() != null) {
					File thumb = new File(itDoc.getThumbnail());
					itDoc.setThumbnail(thumb.getName());
				}
				if (itDoc.getOriginalStoragePath() != null) {
					File orig = new File(itDoc.getOriginalStoragePath());
					itDoc.setOriginalStoragePath(orig.getName());
				}
			}
			// Only the copy is rewritten, so a value such as a/b/img1.jpg becomes img1.jpg there,
			// while the live database keeps full paths.
			buDbHelper.updateItemDocs(itemDocs);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Puts a helper on the main database back in place before the archive is built.
		reopenHelper();
		if (buDbHelper != null)
			buDbHelper.close();
		
		// The returned path may be null. It is passed to the archiver as is, and only a non-null
		// path is deleted below.
		String confFilePath = ConfigFile.saveToCache(context);
		// For example "Backup" + formatted time + ".pfbu".
		backupName = backupFileName();
		
		BackupArchiver archiver = new BackupArchiver(backupDbFile.getAbsolutePath(),
				confFilePath,
				filePaths,
				PhotoUtils.getBackupDir(context) + "/" + backupName);
		try {
			archiver.createBackupArchive();
		} catch (IOException e) {
			// The archive is not kept, and null tells the caller no backup was made.
			backupName = null;
		}
		
		if (confFilePath != null) {
			File confFile = new File(confFilePath);
			// The config file is only a temporary input for the archive. It is removed once the
			// archive is written or has failed.
			confFile.delete();
		}
		return backupName;
	}
	
	private void reopenHelper() {
		try {
			// On SQLException the error is ignored and the helper installed before stays in place.
			OpenHelperManager.setHelper(new DataBaseHelper(context));
		} catch (SQLException e) {
			
		}
	}

	private String backupFileName() {
		return String.format("Backup%s.pfbu", BACKUP_NAME_FORMAT.format(new Date()));
	}
	
	/**
	 * Returns true when the archive held a database that could be installed, including one with no
	 * items. Returns false when the database is missing or any step throws, after
	 * cleanUpFailedRestore.
	 */
	public boolean restoreBackup(File archive) {
		String workDir = PhotoUtils.getPhotoFaxDir(context);
		String photoFaxDir = workDir + File.separator;
		// Old top-level files go before unpacking, so files left from the current data do not mix
		// with the restored ones.
		deleteFilesIn(workDir);
		ZipExtractor extractor = new ZipExtractor(archive.getAbsolutePath(), photoFaxDir);
		extractor.extractArchive();
		// Kept in a field so cleanUpFailedRestore can read the archive's config version.
		configStore = new ConfigFile(new File(workDir, ".config"));
		File dbFile = context.getDatabasePath(DataBaseHelper.DATABASE_NAME);
		context.deleteDatabase(DataBaseHelper.DATABASE_NAME);
		boolean zipHasDB = true;
		File rollBackDbContainer = new File(workDir, "photofax.db");
		if (rollBackDbContainer.exists()) {
			try {
				copyFile(rollBackDbContainer, dbFile);
				DataBaseHelper rollBackHelper = new DataBaseHelper(context);
				OpenHelperManager.setHelper(rollBackHelper);
				
				// The unpacked database file is removed from the photo directory once copied into
				// place.
				rollBackDbContainer.delete();
				
				List<ItemDoc> itemDocs = rollBackHelper.getItemDocDao().queryForAll();
				if (itemDocs.isEmpty()) {
					return true;
				}
				// Only the first item's image location decides whether rebasing is needed.
				File imageFile =itemDocs.get(0).getImageFile();
				if (imageFile == null) {
					cleanUpFailedRestore();
					return false;
				}
				// restored paths are rebased onto the current photo directory
				String imageDir = imageFile.getAbsolutePath().replace(imageFile.getName(), "");
				if (!photoFaxDir.equals(imageDir)) {
					for (ItemDoc itDoc : itemDocs) {
						if (itDoc.getStorageDocName() != null) {
							File photo = new File(itDoc.getStorageDocName());
							itDoc.setStorageDocName(
									photoFaxDir + photo.getName()
							);
						}
						if (itDoc.getPdfTitlePagePath() != null) {
							File title = new File(itDoc.getPdfTitlePagePath());
							itDoc.setPdfTitlePagePath(
									photoFaxDir + title.getName()
							);
						}
						if (itDoc.getThumbnail() != null) {
							File thumb = new File(itDoc.getThumbnail());
							itDoc.setThumbnail(photoFaxDir + thumb.getName());
						}
						if (itDoc.getOriginalStoragePath() != null) {
							File orig = new File(itDoc.getOriginalStoragePath());
							itDoc.setOriginalStoragePath(
									photoFaxDir + orig.getName()
							);
						}
					}
					rollBackHelper.updateItemDocs(itemDocs);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				cleanUpFailedRestore();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				cleanUpFailedRestore();
				return false;
			} catch (SQLException e) {
				e.printStackTrace();
				cleanUpFailedRestore();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				cleanUpFailedRestore();
				return false;
			}
		} else {
			// An archive without a database fails the restore and its unpacked files are wiped.
			zipHasDB = false;
			cleanUpFailedRestore();
		}
		return zipHasDB;
	}
	
	private void cleanUpFailedRestore() {
		// A config version above 1 adds a version error toast before the wipe.
		if (configStore != null && configStore.getVersion() > 1) {
			showToastRes(R.string.t_backup_version_error);
		}
		context.deleteDatabase(DataBaseHelper.DATABASE_NAME);
		deleteFilesIn(PhotoUtils.getPhotoFaxDir(context));
		reopenHelper();
	}
	
	private void showToast(final String message) {
		// Posting to the handler lets this be called from a background thread, such as during
		// backup or restore.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void showToastRes(int messageId) {
		showToast(context.getString(messageId));
	}
	
	/**
	 * Reads the whole source into one array sized from its length, then writes it out. If either
	 * argument is null nothing happens, and the target is created or truncated before the source
	 * is read.
	 */
	private void copyFile(File source, File target) throws IOException {
		if (source != null && target != null) {
			FileOutputStream outStream = new FileOutputStream(target);
			try {
				byte[] data = new byte[(int) source.length()];
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source));
				try {
					bis.read(data, 0, data.length);
				} finally {
					bis.close();
				}
				outStream.write(data);
			} finally {
				outStream.close();
			}
		}
	}
	
	/**
	 * Deletes only the files directly in the directory. Subdirectories and the .nomedia file are
	 * kept.
	 */
	private void deleteFilesIn(String path) {
		if (path != null) {
			File tree = new File(path);
			for (File child : tree.listFiles()) {
				if (child.isFile() && !child.getName().equals(".nomedia")) {
					child.delete();
				}
			}
		}
	}
}
