/*
 * Renders each page of a PDF into a black-and-white A4 PNG tagged at fax resolution and appends
 * the pages to a fax document, as a request run by PhotoFaxService. The constructor opens the
 * progress notification, so startRendering can give its id to the caller as soon as it starts the
 * request. The base-class hooks then route to renderPdf and to finish. renderPdf opens the PDF
 * through PdfToPicGenerator, renders every page, passes each one to processPage and saves an
 * ItemDoc. finish posts the result and returns the document's database id. Every notification call
 * depends on showProgress, and openViewer picks which screen the completion notification opens.
 */
package ru.melvizo.photofax.service;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkCopyBehaviour;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ashberrysoft.photofax.system.PdfToPicGenerator;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;
import com.v2soft.AndLib.dataproviders.AbstractServiceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.activity.ShareFaxActivity;
import ru.melvizo.photofax.controller.NotificationHelper;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;

public class PdfRenderRequest extends AbstractServiceRequest {

	private static final String className = PdfRenderRequest.class.getName();
	public static final String resultActionName = className + "RESULT_ACTION";
	private static final String simpleName = PdfRenderRequest.class.getSimpleName();
	
	private MainDoc mainDoc;
	private String pdfPath;
	/**
	 * Picks the intent for the completion notification: MainActivity when set, ShareFaxActivity
	 * otherwise.
	 */
	private boolean openViewer;
	/**
	 * Gates every notification call, the final one included; when false, serviceTaskId stays 0.
	 */
	private boolean showProgress;
	
	private boolean success;
	
	/**
	 * Set in renderPdf and read by the per-page progress text.
	 */
	private int pageCount;
	
	private int serviceTaskId;
	private String progressMessage;
	private int totalSteps;
	/**
	 * Progress value passed to each update, advanced after every call.
	 */
	private int progressCount;
	
	static {
        if (!OpenCVLoader.initDebug()) {
            System.loadLibrary("opencv_java");
        }
    }
	
	@Override
	protected Object parseResult(Object result) throws AbstractDataRequestException {
		return finish((Void)result);
	}

	@Override
	protected Object prepareParameters() throws AbstractDataRequestException {
		return prepare();
	}

	@Override
	protected Object sendRequest(Object param) throws AbstractDataRequestException {
		return renderPdf((Void)param);
	}
	
	@Override
	protected Class<?> getServiceClass() {
		return PhotoFaxService.class;
	}
	
	@Override
	public String getResultAction() {
		return resultActionName;
	}

	@Override
	protected String getServiceAction() {
		return "com.ashberrysoft.photofax.ACTION_RECEIVE";
	}

	/**
	 * Parametrized request
	 * 
	 * @param context
	 * @param mainDoc
	 * @param pdfPath
	 */
	public PdfRenderRequest(Context context, MainDoc mainDoc, String pdfPath, boolean openViewer, boolean showProgress) {
		super(context);

		this.mainDoc = mainDoc;
		this.pdfPath = pdfPath;
		this.openViewer = openViewer;
		this.showProgress = showProgress;
		
		success = true;
		progressCount = 0;

		// Posting here, not in prepare, means the id exists before startRendering returns it.
		notifyStarted();
	}

	/**
	 * Returns the notification id posted by the constructor, or 0 when showProgress is false.
	 */
	public int startRendering() {
		super.startAtService();
		return serviceTaskId; 
	}
	
	/**
	 * Nothing to prepare; the progress notification is started by the constructor
	 */
	protected Void prepare() throws AbstractDataRequestException {
	    return null;
	}
	
	
	protected Void renderPdf(Void nothing) throws AbstractDataRequestException {
		
		DataBaseHelper dbHelper = OpenHelperManager.getHelper(mContext, DataBaseHelper.class);
		// The generator is a shared instance; the document opened below is closed in the finally
		// block on every path.
		PdfToPicGenerator pdfToPicGen = PdfToPicGenerator.getInstance();
		String photofaxDirName = PhotoUtils.getPhotoFaxDir(mContext);
		
		try {
			pdfToPicGen.openDocument(pdfPath);
			
			pageCount = pdfToPicGen.getPagesCount();
			// Nine steps per page: one at page start, one after rendering and seven inside
			// processPage, so 4 pages give 36.
			totalSteps = pageCount * 9;
			
			// Positions start at the current item count, so new pages follow existing ones; with 2
			// items, the pages get 2, 3 and on.
			int maxPosition = mainDoc.getDocsList().size();
			for (int i = 0; i < pageCount; i++) {
	
		    	notifyPageProgress(i);
				
		    	String newPicturePath = pdfToPicGen.renderPage(i, photofaxDirName);
				
		    	// A page that fails to render stops the loop. Pages saved before it stay, but
		    	// updateMainDoc is skipped.
		    	if (newPicturePath == null) {
			    	success = false;
			    	return null;
		    	}
		    	
		    	advanceProgress();

		    	ItemDoc currentItem = new ItemDoc();
		    	currentItem.setOriginalStoragePath(newPicturePath);
		    	// Two fresh names, one for the processed page and one for its thumbnail; the
		    	// rendered picture stays as the original storage path.
		    	currentItem.setStorageDocName(photofaxDirName + PhotoUtils.generatePictureFileName());
		    	currentItem.setThumbnail(photofaxDirName + PhotoUtils.generatePictureFileName());
		    	processPage(currentItem.getOriginalStoragePath(), currentItem.getStorageDocName(), currentItem.getThumbnail());
		    	currentItem.setMainDoc(mainDoc);
		    	currentItem.setPosition(maxPosition);

				// Exceptions from the database or from processPage fall to the catch below, which
				// clears success; the finally block still runs after that return.
				dbHelper.updateItemDoc(currentItem);
				mainDoc.addItemDoc(currentItem);
				maxPosition++;
			}
			
			dbHelper.updateMainDoc(mainDoc);
			
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
	    	return null;
		} finally {
			pdfToPicGen.closeDocument();
			OpenHelperManager.releaseHelper();
		}
		
		return null;
	}
	
	/**
	 * Defines the width and height of original picture, specifies corner coordinates, transforms picture into fax size
	 * 
	 * @param sourceFilePath original picture source
	 * @param destFilePath a name of the newly created picture after processing
	 * @param previewFilePath a name of the newly created thumbnail for preview
	 */
	private void processPage(String sourceFilePath, String destFilePath, String previewFilePath) {
		
		// Only the bounds are decoded, to learn the rendered page's size.
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
    	bmpFactoryOptions.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(sourceFilePath, bmpFactoryOptions);
		float[] points;
		boolean needToRotate = false;
		
		// A page wider than tall is marked for a 90-degree rotation, and the source corners use
		// the swapped size to describe the rotated image; e.g. a 2000x1000 render gives corners up
		// to 1000x2000. A square page is not rotated.
		if (bmpFactoryOptions.outWidth > bmpFactoryOptions.outHeight) {
			needToRotate = true;
			points = new float[]{	0, 0, 
									bmpFactoryOptions.outHeight, 0, 
									bmpFactoryOptions.outHeight, bmpFactoryOptions.outWidth,
									0, bmpFactoryOptions.outWidth
								};
		} else {
			points = new float[]{	0, 0, 
									bmpFactoryOptions.outWidth, 0, 
									bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight,
									0, bmpFactoryOptions.outHeight
								};
		}
		
		// A4 paper size (210x297mm) at 203 dpi fax resolution
		float[] linePoints = {  0, 0, 1678, 0, 1678, 2373, 0, 2373 };
		
    	List<Point> pagePointsList = new ArrayList<Point>(4);  
    	List<Point> linePointsList = new ArrayList<Point>(4);
    	// Takes x,y pairs at i = 0, 2, 4, 6, giving four points each.
    	for(int i = 0; i < 8; i = i + 2){
    		pagePointsList.add(new Point(points[i], points[i+1]));
    		
    		linePointsList.add(new Point(linePoints[i], linePoints[i+1]));
    	}
    	
    	advanceProgress();
    	
		Mat dest = Converters.vector_Point_to_Mat(linePointsList);  
		Mat src = Converters.vector_Point_to_Mat(pagePointsList);
		// convert points from int to float
		dest.convertTo(dest, CvType.CV_32F);
		src.convertTo(src, CvType.CV_32F);
		
    	// The transform needs four pairs of 32-bit float points, hence the conversion above.
    	Mat transformationMatrix = Imgproc.getPerspectiveTransform(src, dest);  
    	
    	advanceProgress();

	    Mat image = Highgui.imread(sourceFilePath);  // color image
	    
	    if (needToRotate) {
	    	// The rotation is applied before the warp so the image matches the swapped corner
	    	// list.
	    	PhotoUtils.rotateMat(image, 90); // 90 degrees for a page
		}
	    
	    advanceProgress();
	    // A4 page at 203 dpi fax resolution
	    Mat outImage = new Mat( new Size(1678, 2373), CvType.CV_32F);
	    advanceProgress();
	    // Fills the 1678x2373 outImage with the page scaled onto A4.
	    Imgproc.warpPerspective(image, outImage, transformationMatrix, outImage.size());
	    advanceProgress();
	    Mat destImage = new Mat( new Size(outImage.cols(), outImage.rows() ), CvType.CV_32F );
	    // Adaptively pick best threshold value for each pixel instead of using non-adaptive global threshold
	    Imgproc.cvtColor(outImage, outImage, Imgproc.COLOR_RGB2GRAY); // convert colored to grayscale
	    advanceProgress();
	    // A pixel becomes 255 when brighter than the mean of its 31x31 neighbourhood minus 10,
	    // else 0; the block size must be odd.
	    Imgproc.adaptiveThreshold(outImage, destImage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 31, 10);
	    advanceProgress();

	    // PNG writing parameters
	    MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_PNG_BILEVEL, 1);
	    boolean res = Highgui.imwrite(destFilePath, destImage, params);
	    // A failed write is only logged; if no file was written, opening the stream below throws
	    // and the page fails.
	    if (res == false) {
	    	Log.e(simpleName, "Error writing bwMat to file");
	    }

	    // Native memory of every Mat is released by hand.
	    params.release();
		dest.release();
	    src.release();
	    transformationMatrix.release();
	    image.release();
	    outImage.release();
	    destImage.release();
	    
	    // The thumbnail is built from the processed page before the DPI rewrite below.
	    PhotoUtils.createThumbnail(mContext, previewFilePath, destFilePath);

		if (destFilePath != null) {

			// These must equal the page Mat size, since rows are copied one for one into a PNG of
			// this size.
			int width = 1678;
			int height = 2373;

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(destFilePath);

				PngReader imageIn = new PngReader(fis);
			    // Declares 1678 columns, 2373 rows, bit depth 1, no alpha, grayscale and not
			    // indexed.
			    ImageInfo pageFormat = new ImageInfo(width, height, 1, false, true,
			    		false);

			    File tempFile = null;
			    try {
			    	// The temp file goes to the external cache; if it cannot be made, the DPI step
			    	// is skipped and the page keeps the PNG as written.
			    	tempFile = File.createTempFile("temp_nw_pdf", ".tmp", mContext.getExternalCacheDir());
				} catch (IOException e) {
					e.printStackTrace();
				}

			    if (tempFile != null) {

				    PngWriter pngWriter = new PngWriter(tempFile, pageFormat);
				    // Safe chunks are copied first and the physical resolution is then set to 203
				    // dpi on both axes.
				    pngWriter.copyChunksFrom(imageIn.getChunksList(), ChunkCopyBehaviour.COPY_ALL_SAFE);
				    pngWriter.getMetadata().setDpi(203.0, 203.0);
				    // Each row of the processed PNG is read and written to the temp file
				    // unchanged.
				    for (int row = 0; row < imageIn.imgInfo.rows; row++) {
				      pngWriter.writeRow((ImageLineInt) imageIn.readRow());
				    }
				    // Both sides are ended before the rename, so the temp file is complete when it
				    // replaces the page.
				    imageIn.end();
				    pngWriter.end();

				    // Moves the DPI-tagged copy onto destFilePath.
				    tempFile.renameTo(new File(destFilePath));
			    }

			} catch (FileNotFoundException e1) {
				// A missing image fails this page, and renderPdf marks the whole render as failed.
				e1.printStackTrace();
				throw new IllegalStateException(e1);
			} finally {
				// Closes the image also when no temp file was made or the writing threw.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the document's database id whether or not rendering succeeded; the notification is
	 * posted only with showProgress.
	 */
	protected Integer finish(Void in) throws AbstractDataRequestException {
		
		if (showProgress) {
			notifyResult();
		}
		
		return mainDoc.getDBId();
	}
	

    private void notifyStarted() {
    	if (showProgress) {
    		serviceTaskId = NotificationHelper.getInstance(mContext).notifyIndeterminate(
    				mContext.getString(R.string.work_in_service_start_doc));
    	}
    }

    private void notifyPageProgress(int pageIndex) {

    	if (showProgress) {
        // The page number is one-based: page index 0 of 3 shows 1 and 3.
        progressMessage = String.format("Обрабатывается страница %s из %s", pageIndex + 1, pageCount);
        NotificationHelper.getInstance(mContext).updateProgress(
        		serviceTaskId, totalSteps, progressCount++, progressMessage);
    	}
    }
    
    /**
     * Reuses the current page text while only the bar moves.
     */
    private void advanceProgress() {
    	if (showProgress) {
    		NotificationHelper.getInstance(mContext).updateProgress(serviceTaskId, totalSteps, progressCount++, progressMessage);
    	}
    }

    private void notifyResult() {

    	// With openViewer the intent comes from MainActivity.newIntent, which is given the success
    	// flag; otherwise ShareFaxActivity is opened as after an import.
    	if (openViewer) {

        	String notificationContent = mContext.getString(
        			success ? R.string.work_in_service_done_doc : R.string.work_in_service_error_doc);
        	
    		Intent intent = MainActivity.newIntent(mContext, mainDoc, success, true);
        	
        	NotificationHelper.getInstance(mContext).notifyDone(
        			serviceTaskId, notificationContent, intent);
    		
    	} else {
    		
        	Intent intent = new Intent(mContext, ShareFaxActivity.class);
        	intent.setType("image/*");
    		
        	String notificationContent;

        	// The refresh extras are added only on success; on failure the intent carries only its
        	// type.
        	if (success) {
        		intent.putExtra(AppConstants.INTENT_FROM_SERVICE_KEY, true);  // signal to the fax activity to refresh
        		intent.putExtra(AppConstants.INTENT_DBID_KEY, mainDoc.getDBId()); // to locate fax doc to refresh
        		notificationContent = mContext.getString(R.string.work_in_service_done_doc);
        	} else {
        		notificationContent = mContext.getString(R.string.work_in_service_error_doc);
        	}
        	
        	NotificationHelper.getInstance(mContext).notifyDone(serviceTaskId, notificationContent, intent);
    	}
    }

	
}
