/*
 * Imports a list of picture URIs as pages of a fax document, as a request run by PhotoFaxService.
 * The base-class hooks route to three steps. prepare opens an indeterminate notification and
 * stores its id in serviceTaskId. importFiles resolves each URI to a file path, copies the file
 * into the app's photo folder, turns the copy into a black-and-white A4 fax page with OpenCV and
 * saves an ItemDoc. finish posts a completion notification. All three share the progress counters,
 * the success flag and the notification id, so later notifications only reach the right entry once
 * prepare has run.
 */
package ru.melvizo.photofax.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;
import com.v2soft.AndLib.dataproviders.AbstractServiceRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.ShareFaxActivity;
import ru.melvizo.photofax.controller.NotificationHelper;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;

public class ImportFilesRequest extends AbstractServiceRequest {

	private static final String className = ImportFilesRequest.class.getName();
	public static final String resultActionName = className + "RESULT_ACTION";
	
	private MainDoc mainDoc;
	private ArrayList<String> uriStrings;
	
	/**
	 * Starts true and is cleared by any failed step; notifyResult reads it to pick the done or
	 * error text and to decide whether the refresh extras are added.
	 */
	private boolean success;
	
	private int serviceTaskId;
	private String progressMessage;
	/**
	 * Counts every progress update made while importing, nine per file; the bar value is the count
	 * before each update.
	 */
	private int totalSteps;
	private int completedSteps;
	
	static {
        // Loads OpenCV native code once, when the class loads; if the bundled initialisation
        // fails, a library named opencv_java is loaded instead.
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
		return importFiles((Void)param);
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
	 * @param filePathList
	 */
	public ImportFilesRequest(Context context, MainDoc mainDoc, ArrayList<Uri> filePathList) {
		super(context);
		
		this.mainDoc = mainDoc;
		
		// keep the URIs as strings
		uriStrings = new ArrayList<String>(filePathList.size());
		for (Uri uri : filePathList) {
			uriStrings.add(uri.toString());
		}
		
		success = true;
		
		// Nine steps per file: one at file start, one after the copy and seven inside processScan,
		// so 3 files give 27 and the bar goes from 0 to 26.
		totalSteps = uriStrings.size() * 9;
		completedSteps = 0;
	}
	
	/**
	 * Prepare for the service task
	 */
	protected Void prepare() throws AbstractDataRequestException {

	    notifyStarted();
	    return null;
	}
	

	protected Void importFiles(Void nothing) throws AbstractDataRequestException {

		// The helper is taken once per run; the finally block releases it on every exit, early
		// returns included.
		DataBaseHelper dbHelper = OpenHelperManager.getHelper(mContext, DataBaseHelper.class);
		try {
		    String photofaxDirName = PhotoUtils.getPhotoFaxDir(mContext);

		    // iterate over the picture file paths, process and save in folder
		    for (int i = 0; i < uriStrings.size(); i++) {

		    	// Posted before anything can fail, so the text always names the file being worked
		    	// on.
		    	notifyFileProgress(i);

		    	// find out the original file name
		    	String originalPicturePath = resolveUri(Uri.parse(uriStrings.get(i)), true);

		    	// An unresolvable URI aborts the whole import. Items saved for earlier files stay
		    	// in the database and in mainDoc, but updateMainDoc below is skipped and finish
		    	// reports the error.
		    	if (originalPicturePath == null) {
			    	success = false;
			    	return null;
		    	}

		    	// initialize destination file name and directory as application internal folder
		    	String newPicturePath = photofaxDirName + PhotoUtils.generatePictureFileName();

		    	// copy original to folder
		    	File originalFile = new File(originalPicturePath);
		    	File newFile = new File(newPicturePath);

		    	// The picture is copied first so the source is never altered; the copy becomes the
		    	// item's original storage path, and a second generated name receives the processed
		    	// page.
		    	boolean copyResult = PhotoUtils.copyFile(originalFile, newFile);
		    	if (!copyResult) {
			    	success = false;
			    	return null;
		    	}
	    	
		    	advanceProgress();

		    	ItemDoc currentItem = new ItemDoc();
		    	currentItem.setOriginalStoragePath(newPicturePath);
		    	currentItem.setStorageDocName(photofaxDirName + PhotoUtils.generatePictureFileName());
		    	// processScan reads the copy and writes the fax page to the storage doc name, so
		    	// both paths must be set before this call.
		    	processScan(currentItem.getOriginalStoragePath(), currentItem.getStorageDocName());
		    	currentItem.setMainDoc(mainDoc);
		    	// The position is the zero-based index in the URI list, so imported pages are
		    	// numbered 0 to n-1 whatever items mainDoc already holds.
		    	currentItem.setPosition(i);

		    	try {
		    		// A database failure also stops the loop with success cleared.
		    		dbHelper.updateItemDoc(currentItem);
		    	} catch (Exception e) {
			    	success = false;
			    	return null;
				}
		    	mainDoc.addItemDoc(currentItem);
		    }

		    // The document record is saved once, after every item has been added.
		    dbHelper.updateMainDoc(mainDoc);

			return null;
		} finally {
			// Pairs with the getHelper above on every exit.
			OpenHelperManager.releaseHelper();
		}
	}
	
	/**
	 * Defines the width and height of original picture, specifies corner coordinates, transforms picture into fax size
	 * 
	 * @param originalPath original picture source
	 * @param newPath a name of the newly created picture after processing
	 */
	private void processScan(String originalPath, String newPath) {
		// get original width and height
    	BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
    	// With inJustDecodeBounds only the header is decoded, which fills outWidth and outHeight
    	// without allocating pixels.
    	bmpFactoryOptions.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(originalPath, bmpFactoryOptions);
		
		// The source corners run clockwise from top-left around the whole picture. Matched in the
		// same order to the page corners, they make the transform a plain per-axis scale; e.g. a
		// 3356x4746 picture is halved on both axes.
		float[] points = {	0, 0,  
							bmpFactoryOptions.outWidth, 0, 
							bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight, 
							0, bmpFactoryOptions.outHeight };
		
		// A4 paper size (210x297mm) at 203 dpi fax resolution
		float[] linePoints = {  0, 0, 1678, 0, 1678, 2373, 0, 2373 };
		
    	List<Point> cornersList = new ArrayList<Point>(4);  
    	List<Point> linePointsList = new ArrayList<Point>(4);
    	// Takes x,y pairs from the flat arrays at i = 0, 2, 4, 6, giving four points each.
    	for(int i = 0; i < 8; i = i + 2){
    		cornersList.add(new Point(points[i], points[i+1]));
    		
    		linePointsList.add(new Point(linePoints[i], linePoints[i+1]));
    	}
    	
    	advanceProgress();
    	
		Mat dest = Converters.vector_Point_to_Mat(linePointsList);  
		Mat src = Converters.vector_Point_to_Mat(cornersList);
		// convert points from int to float
		dest.convertTo(dest, CvType.CV_32F);
		src.convertTo(src, CvType.CV_32F);
		
    	// getPerspectiveTransform needs exactly four point pairs of 32-bit floats, which is why
    	// both Mats are converted first.
    	Mat transformationMatrix = Imgproc.getPerspectiveTransform(src, dest);  
    	advanceProgress();

	    // imread loads the copy as a three-channel colour image by default.
	    Mat image = Highgui.imread(originalPath);

	    advanceProgress();
	    // A4 page at 203 dpi fax resolution
	    Mat outImage = new Mat( new Size(1678, 2373), CvType.CV_32F);
	    advanceProgress();
	    // The output size is taken from outImage, so the warped page is 1678x2373.
	    Imgproc.warpPerspective(image, outImage, transformationMatrix, outImage.size());
	    advanceProgress();
	    Mat destImage = new Mat( new Size(outImage.cols(), outImage.rows() ), CvType.CV_32F );
	    // Adaptively pick best threshold value for each pixel instead of using non-adaptive global threshold
	    Imgproc.cvtColor(outImage, outImage, Imgproc.COLOR_RGB2GRAY); // convert colored img to grayscale
	    advanceProgress();
	    // Each pixel becomes 255 when it is brighter than the mean of its 31x31 neighbourhood
	    // minus 10, and 0 otherwise, giving a two-level image; the block size must be odd.
	    Imgproc.adaptiveThreshold(outImage, destImage, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 31, 10);
	    advanceProgress();

	    Highgui.imwrite(newPath, destImage);

		// Mats hold native memory, so each one is released by hand once the file is written.
		dest.release();
	    src.release();
	    transformationMatrix.release();
	    image.release();
	    outImage.release();
	    destImage.release();

		if (newPath != null) {
			// 203 dpi matches the 1678-pixel width, so the page prints at A4 width; a failure to
			// write EXIF is only logged and the image file is kept.
			String xdpi = "203";
			String ydpi = "203";
			
			try {
				ExifInterface exifInterface = new ExifInterface(newPath);
				exifInterface.setAttribute(ExifInterface.TAG_X_RESOLUTION, xdpi);
				exifInterface.setAttribute(ExifInterface.TAG_Y_RESOLUTION, ydpi);
				exifInterface.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Content URIs go through a path lookup and an extension check; other URIs are resolved by
	 * getImagePathFromUri without that check. A null result means the file cannot be imported.
	 */
	private String resolveUri(Uri fileUri, boolean checkExtension) {
		String originalPicturePath;

    	if (fileUri.toString().startsWith("content")) {
    		originalPicturePath = PhotoUtils.getPathFromUri(fileUri, mContext);
    		if (!PhotoUtils.hasValidExtension(originalPicturePath, checkExtension)) {
    			originalPicturePath = null;
    		}
    	} else {
    		originalPicturePath = PhotoUtils.getImagePathFromUri(fileUri);
    	}

		return originalPicturePath;
	}
	
	
	protected Void finish(Void in) throws AbstractDataRequestException {
		
		notifyResult();
		
		return null;
	}
	

    /**
     * The returned id is the one every later updateProgress and notifyDone call in this request
     * targets.
     */
    private void notifyStarted() {
        serviceTaskId = NotificationHelper.getInstance(mContext).notifyIndeterminate(
        		mContext.getString(R.string.work_in_service_start));
    }

    private void notifyFileProgress(int fileIndex) {

        // The file number is one-based: for i = 0 of 3 files the text shows 1 and 3. The
        // post-increment passes the current count and then advances it.
        progressMessage = String.format("Обрабатывается файл %s из %s", fileIndex + 1, uriStrings.size());
        NotificationHelper.getInstance(mContext).updateProgress(serviceTaskId, totalSteps, completedSteps++, progressMessage);
    }
    
    /**
     * Reuses the last progressMessage, so the bar moves while the text keeps naming the current
     * file.
     */
    private void advanceProgress() {
        NotificationHelper.getInstance(mContext).updateProgress(serviceTaskId, totalSteps, completedSteps++, progressMessage);
    }

    private void notifyResult() {

    	// Tapping the completion notification opens ShareFaxActivity; on failure the intent
    	// carries no extras.
    	Intent intent = new Intent(mContext, ShareFaxActivity.class);
    	intent.setType("image/*");

    	String notificationContent;

    	if (success) {
    		intent.putExtra(AppConstants.INTENT_FROM_SERVICE_KEY, true);  // signal to the fax activity to refresh
    		intent.putExtra(AppConstants.INTENT_DBID_KEY, mainDoc.getDBId()); // to locate fax doc to refresh
    		notificationContent = mContext.getString(R.string.work_in_service_done);
    	} else {
    		notificationContent = mContext.getString(R.string.work_in_service_error);
    	}

    	NotificationHelper.getInstance(mContext).notifyDone(serviceTaskId, notificationContent, intent);
    }

	
}
