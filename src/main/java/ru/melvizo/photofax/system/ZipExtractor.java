/*
 * Unpacks a zip file into a folder. extractArchive walks the entries in order, making folders for
 * folder entries and copying file entries. isInsideOutputDir skips any entry whose resolved path
 * falls outside the output folder. Errors are logged, not thrown, so a failure leaves the earlier
 * entries already extracted.
 */
package ru.melvizo.photofax.system;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

	private String zipPath;
	private String outputDir;

	public ZipExtractor(String zipPath, String outputDir) {
		this.zipPath = zipPath;
		this.outputDir = outputDir;
	}

	public void extractArchive() {
		ZipInputStream zis = null;
		try {
			FileInputStream fis = new FileInputStream(zipPath);
			zis = new ZipInputStream(fis);
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			while ((ze = zis.getNextEntry()) != null) {
				// The output folder and entry name are joined as plain text, so outputDir needs a
				// trailing separator: "/data/out/" plus "a.png" gives "/data/out/a.png".
				File target = new File(outputDir + ze.getName());
				if (!isInsideOutputDir(target)) {
					zis.closeEntry();
					continue;
				}
				// A folder entry only makes its folder. A file gets its parent folders first.
				if (ze.isDirectory()) {
					target.mkdirs();
					zis.closeEntry();
					continue;
				}
				target.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(target);
				try {
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				} finally {
					fout.close();
				}
				zis.closeEntry();
			}

			zis.close();

		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			try {
				if (zis != null)
					zis.close();
			} catch (IOException ignored) {
			}
		}
	}

	private boolean isInsideOutputDir(File target) throws IOException {
		// Taking the canonical parent of outputDir plus "0" yields the canonical output folder
		// with or without a trailing separator, so "/data/out/" becomes "/data/out". Adding the
		// separator back keeps "/data/outX/a" from counting as inside.
		File base = new File(outputDir + "0").getCanonicalFile().getParentFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
}
