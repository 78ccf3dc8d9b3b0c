/*
 * Renders the pages of a PDF file to PNG files with PDFBox. A caller opens a file with
 * openDocument, reads getPagesCount, calls renderPage for each 0-based index with a target folder,
 * and ends with closeDocument. The open PDDocument in the field is the only state these calls
 * share. A failed open leaves that field null, so the count is 0 and every render returns null.
 */
package com.ashberrysoft.photofax.system;

import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders the pages of a PDF file to PNG pictures. Each getInstance() gives the caller its own
 * generator, so the UI thread and the service thread never share an open document.
 */
public class PdfToPicGenerator {

    private static final String TAG = PdfToPicGenerator.class.getSimpleName();

    /**
     * Fax resolution: an A4 page comes out at about 1678x2373.
     */
    private static final float RENDER_DPI = 203;

    public interface PdfToPicGeneratorListener {
        void onPageGenerationComplete(int pageNum, int totalPages);
    }

    private PDDocument document;

    public static PdfToPicGenerator getInstance() {
        return new PdfToPicGenerator();
    }

    public void openDocument(String path) {
        closeDocument();
        try {
            // openDocument has already called closeDocument, so if this load throws, the field
            // stays null and no earlier document is left open.
            document = PDDocument.load(new File(path));
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + path, e);
        }
    }

    /**
     * Returns 0 when no document could be opened.
     */
    public int getPagesCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /**
     * Writes page index (0-based) as a new PNG file in dir and returns its absolute path, or null
     * on failure.
     */
    public String renderPage(int index, String dir) {
        if (document == null || index < 0 || index >= document.getNumberOfPages())
            return null;
        File file = null;
        try {
            // A new PDFRenderer is made on each call. The pixel size is the page size in points
            // divided by 72 and multiplied by 203, so a page 612 points wide gives about 1725
            // pixels.
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(index, RENDER_DPI);
            // createTempFile picks a unique name in dir, so repeated renders of one page never
            // overwrite each other. The folder must already exist.
            file = File.createTempFile("pdf_page_", ".png", new File(dir));
            // ImageIO.write returns false when it has no PNG writer, and control then falls
            // through to the cleanup below.
            if (ImageIO.write(image, "png", file))
                return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Cannot render page " + index, e);
        }
        // Removes the file left by a failed write or an exception. file is null only when
        // rendering or file creation threw first.
        if (file != null)
            file.delete();
        return null;
    }

    public void closeDocument() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close the document", e);
            }
            // Cleared even when close threw, so the same generator can open another document.
            document = null;
        }
    }
}
