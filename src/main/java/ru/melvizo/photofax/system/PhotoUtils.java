/*
 * Static helpers for a photo-fax app. They turn intents and URIs into local file paths, name and
 * copy image or PDF files, decode downscaled bitmaps, and rotate and thumbnail images with OpenCV.
 * Small view, text and size-formatting utilities sit alongside them. Paths usually come from the
 * URI helpers or a temp-file copy and end up under the external-storage folder from getStorageDir,
 * with names from buildFileName. The one mutable static is the counter used in those names; the
 * other methods keep no state between calls.
 */
package ru.melvizo.photofax.system;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;

/**
 * Shared by every name built through buildFileName, so names built in the same millisecond differ.
 */
public class PhotoUtils {

    private static final AtomicInteger fileCounter = new AtomicInteger();

	/**
	 * The pattern has no end anchor, so with find() only a prefix needs to match. With matches()
	 * the whole string must fit, and the last label must be 2 to 4 letters.
	 */
	public static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9.%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,4}");

    public static void setClickListenerForIds(View rootView, View.OnClickListener onClickListener, int... ids){
        for(int id : ids){
            // findViewById gives null when no view with that id is under rootView, and the call on
            // it then throws NullPointerException.
            rootView.findViewById(id).setOnClickListener(onClickListener);
        }
    }

    public static void setClickListenerForViews(View.OnClickListener onClickListener, View... views){
        for(View view : views){
            view.setOnClickListener(onClickListener);
        }
    }

	public static String getStorageDir(Context context, String relativePathToDir) {
        // Missing parent folders are created too. File drops the trailing separator, so
        // "/PhotoFax/" yields a path ending in "PhotoFax" with no closing "/". This is why
        // createThumbnail appends a name that starts with File.separator.
        File photofaxDir = new File(Environment.getExternalStorageDirectory(), relativePathToDir);
        if (!photofaxDir.exists()){
        	// Null is returned only when the folder is absent and cannot be made. The marker file
        	// from AppConstants.NOMEDIA_FILE is still attempted in that case.
        	if (!photofaxDir.mkdirs()){
        		createMarkerFile();
                return null;
        	}
        }

        createMarkerFile();
        return photofaxDir.toString();
    }

    public static String getPhotoFaxDir(Context context) {
        return getStorageDir(context, "/PhotoFax/");
    }

    public static String getBackupDir(Context context) {
        return getStorageDir(context, "/PhotoFax/Backup/");
    }

	private static void createMarkerFile() {
		// The file is made only if it is absent. A failure to create it is printed and otherwise
		// ignored.
		if (!AppConstants.NOMEDIA_FILE.exists()){
		    try {
		        AppConstants.NOMEDIA_FILE.createNewFile();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}

	public static void loadImage(Context context, ImageView imageView, String path) {
        ImageLoaderHolder.getInstance(context).displayImage(path, imageView);
    }

	// Intent / Uri -> path
	public static String getPathFromIntent(Intent intent, Context context) {
		Uri uri = intent.getData();

		// When no local path can be read from the URI, the content is copied to a temp file
		// instead. URIs whose text contains "/images/" are refused by that copy, so they come back
		// as null here.
		String s = getPathFromUri(uri, context);
        if (s == null) {
            return copyUriToTempFile(intent.getData().toString(), context, ItemDoc.Type.PICTURE);
        }
		else {
            return s;
        }
	}

    public static String copyUriToTempFile(String inpfile, Context context, ItemDoc.Type type) {
        if (inpfile != null && inpfile.contains("/images/")) {
            return null;
        }
        String outputPath;

        try {
            // The temp file lands in the default temp folder, with ".pdf" for PDF and ".png" for
            // any other type.
            File file = File.createTempFile("temp", getFileExtension(type));
            outputPath = file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        Uri inputUri = Uri.parse(inpfile); // URI quote encoded
        // Both streams are closed on a read or write error too.
        try (InputStream input = resolver.openInputStream(inputUri);
                OutputStream output = new FileOutputStream(outputPath)) { // raw file name

            byte[] buff = new byte[1024];
            int len;
            while ((len = input.read(buff)) != -1) {
                output.write(buff, 0, len);
            }
            output.flush();
            output.close();
            input.close();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }

        return outputPath;
    }

	public static String getPathFromUri(Uri uri, Context context) {
		String path = null;
		
		if (uri != null) {
			// For content URIs the path is read from the media store's DATA column. Any other
			// scheme falls to the branch below.
			if (uri.getScheme().equals("content")) {
			    String[] projection = { MediaStore.Images.Media.DATA };
			    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			    // No cursor, no row or no data column leaves path null, so callers copy the content.
			    if (cursor != null) {
			        int columnIndex = cursor.getColumnIndex(projection[0]);
			        if (cursor.moveToFirst() && columnIndex >= 0)
			            path = cursor.getString(columnIndex);
			        cursor.close();
			    }
			    
			} else {
				path= uri.getEncodedSchemeSpecificPart();
			}
		}
        return path;
	}

    public static String getPdfPathFromIntent(Intent intent, Context context) {
        return getPdfPathFromUri(intent.getData());
    }
    public static String getPdfPathFromUri(Uri uri) {
        // getPath is the decoded path, and it is accepted only if it ends in ".pdf" in any letter
        // case.
        String s = uri.getPath();
        return hasValidExtension(s, false) ? s : null;
    }

    public static String getImagePathFromIntent(Intent intent) {
        return getImagePathFromUri(intent.getData());
    }

    public static String getImagePathFromUri(Uri uri) {
        String s = uri.getPath();
        return hasValidExtension(s, true) ? s : null;
    }

    /**
     * Only the last four characters are compared, without case. "jpeg" has no dot, so "b.JPEG"
     * passes. Paths shorter than 5 characters always fail, so "a.png" is accepted but ".png" alone
     * is not.
     */
    public static boolean hasValidExtension(String path, boolean onlyImages) {
        boolean result = false;
        if (path != null) {
            int len = path.length();
            int pos = path.length() - 4;
            if (path.length() >= 5) {
                String sub = path.substring(pos, len);
                if (onlyImages) {
                    if (sub.equalsIgnoreCase(".png") || sub.equalsIgnoreCase("jpeg") || sub.equalsIgnoreCase(".jpg")) {
                        result = true;
                    }
                } else {
                    if (sub.equalsIgnoreCase(".pdf"))
                        result = true;
                }
            }
        }
        return result;
    }

    public static String generatePictureFileName() {
        return generateFileName(ItemDoc.Type.PICTURE);
    }

    public static String generateFileName(ItemDoc.Type type) {
        return buildFileName(type, true);
    }

    /**
     * Precedence applies % before the string joins. With includeSeparator true, type PICTURE, time
     * 1000 ms and counter 205, the result is "/1000_5.png". Names in one millisecond stay distinct
     * only across 100 consecutive calls. Past Integer.MAX_VALUE the counter wraps negative and the
     * suffix gets a minus sign.
     */
    public static String buildFileName(ItemDoc.Type type, boolean includeSeparator){
        return (includeSeparator ? File.separator: "")
                 + System.currentTimeMillis() + "_" + fileCounter.getAndIncrement() % 100
                 + getFileExtension(type);
    }

    public static String getFileExtension(ItemDoc.Type type) {
        // Every type except PDF gets ".png".
        return type == ItemDoc.Type.PDF ? ".pdf" : ".png";
    }

    /**
     * The label is built from the first recipient's name, or its number when the name is null or
     * empty. " +N" is added for the others. Three recipients with the first named "Office" give
     * "Office +2", and no recipients give "". The count comes from getAdressats, while the entries
     * come from getAdressatsList.
     */
    public static String getRecipientsLabel(MainDoc mainDoc){
        String recipientName = "";
        if(!mainDoc.getAdressats().isEmpty()){
            recipientName = mainDoc.getAdressatsList().get(0).getName();

            if("".equals(recipientName) || recipientName == null)
                recipientName = mainDoc.getAdressatsList().get(0).getNumber();

            if(mainDoc.getAdressats().size() > 1){
                recipientName += " +" + String.valueOf(mainDoc.getAdressats().size() - 1);
            }
        }

        return recipientName;
    }

    public static String formatFileSize(long value) {
        String pref = "";
        String result = "";
        String s = String.valueOf(value);
        // The branch is chosen by the count of decimal digits, not by 1024-based units. 4 to 6
        // digits drop the last three, so 123456 becomes "123" with the first suffix. 7 or more
        // digits are divided by 1,000,000 and rounded, so 2500000 becomes "3" with the second
        // suffix. Values of 3 digits or fewer give "".
        if (s.length() > 3 && s.length() <= 6) {
            result = s.substring(0, s.length() - 3);
            pref = " \u043A\u0411";

        } else if (s.length() > 6) {
            result = String.valueOf(Math.round(value / 1000000.0));
            pref = " \u041C\u0411";
        }

        return result + pref;
    }


    /*
		Load Bitmap to Scale it, with giving size
	*/
	public static Bitmap decodeScaledBitmapFromPath(String path, Bitmap bitmap, int size){
		return decodeScaledBitmap(new File(path), bitmap, size);
	}

    /**
     * The passed bitmap is recycled before decoding, so the caller must not use it afterwards. A
     * size of 0 or less skips downscaling. Returns null when the file does not decode, even at a
     * sample size above 16.
     */
    public static Bitmap decodeScaledBitmap(File imageFile, Bitmap bitmap, int size){
        long startTs = System.currentTimeMillis();
        final boolean inputBitmapNull = bitmap == null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions. If the file cannot be decoded, outWidth and
        // outHeight are -1, so no downscaling happens below.
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        int height = options.outHeight;
        int width  = options.outWidth;

        boolean resize = true;
        // The sample size doubles until both halved sides fit within size. For example, 4000x3000
        // with size 1024 goes to 2000x1500, then 1000x750, giving inSampleSize 4.
        while (resize) {
            if ((size > 0 && (height > size || width > size))) {
                options.inSampleSize *= 2;
                height /= 2;
                width /= 2;
            }
            else
                resize = false;
        }

        if(bitmap != null)
            bitmap.recycle();

        Bitmap decoded = null;
        boolean isOK = false;
        // On OutOfMemoryError the decode is retried at double the sample size. Starting from 4, it
        // tries 4, 8 and 16, and the doubling to 32 ends the loop with decoded still null.
        while (!isOK) {
            try {
                // A file that does not decode gives null at once, and trying again would not help.
                decoded = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                isOK = true;
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
                isOK = (options.inSampleSize > 16);
            }
        }

        long finishTs = System.currentTimeMillis();
        // The elapsed time is logged in milliseconds and in whole seconds. A null result logs as
        // 0x0.
        Log.d("Photofax / loadBitmap", String.format("InputBitmapNull: %b. Size: %dx%d. Total time: %dms (%ds)", inputBitmapNull,
                decoded == null ? 0 : decoded.getWidth(), decoded == null ? 0 : decoded.getHeight(), (finishTs - startTs), (finishTs - startTs)/1000));

        return decoded;
    }

    /**
	 * Copy file to new destinations
	 * @param filePath Source file path
	 * @param destinationImgDir path for huge image
	 * @param destinationThumbDir path for thumb
	 * @return True, if Copy were the success
	 * False in any case, wherein Exception were occurred.
	 */
	public static boolean copyFileToDestinations(String filePath, String destinationImgDir, String destinationThumbDir){
		// The thumb copy goes first. Because && short-circuits, a failed thumb copy skips the
		// image copy. Both destinations receive the unchanged source file.
		return (copyFile(new File(filePath), new File(destinationThumbDir)) &&
				copyFile(new File(filePath), new File(destinationImgDir)));
	}
	
	public static boolean copyFile(File src, File dst) {
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	    boolean copied = false;
	    try {
	        // The destination is truncated on open, then filled in one transferFrom call from
	        // position 0 for the source's full size. Errors are printed and leave the result
	        // false.
	        inChannel = new FileInputStream(src).getChannel();
	        outChannel = new FileOutputStream(dst).getChannel();
	        outChannel.transferFrom(inChannel, 0, inChannel.size());
	        copied = true;
	    } 
	    catch (FileNotFoundException e) {
	    	e.printStackTrace();
	    }
	    catch (IOException e) {
	    	e.printStackTrace();
        }
	    finally {
	        // Close FileDescriptors in any case
	        if (inChannel != null)
	            try{
	                inChannel.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        if (outChannel != null)
	            try {
	                outChannel.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	    }
		return copied;
	}

	public static void writeTextFile(String file, String text) throws IOException{
		 File curFile = new File(file);
		 // The file is removed and created again. FileWriter uses the platform default charset.
		 if (curFile.exists())
			 curFile.delete();
		 FileWriter fw = new FileWriter(curFile);
		 fw.append(text);
		 fw.flush();
		 fw.close();
	}

		
	public static String readTextFile(File file) throws IOException{
		StringBuilder text = new StringBuilder();
		
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;

		// readLine strips any line ending and a '\n' is added after each line, the last one
		// included. So a file holding "a\r\nb" comes back as "a\nb\n".
		while ((line = br.readLine()) != null) {
		    text.append(line);
		    text.append('\n');
		}
		br.close();
		
		return text.toString();
	}


    public static void rotateImage(String path, int rotation, boolean saveAsGray) {
        // A rotation of 0 or a null path leaves the file untouched. A negative rotation still
        // rereads and rewrites the file, because rotateMat does nothing for it.
        if(rotation == 0 || path == null)
            return;

        Mat src = Highgui.imread(path);
        rotateMat(src, rotation);

        if(saveAsGray){
            Imgproc.cvtColor(src, src, Imgproc.COLOR_RGB2GRAY);
            // The PNG bilevel flag writes the gray image as one bit per pixel. OpenCV uses it only
            // when the path's extension selects PNG.
            MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_PNG_BILEVEL, 1);
            Highgui.imwrite(path, src, params);
            params.release();
        }
        else{
            Highgui.imwrite(path, src);
        }
        src.release();
    }

    public static String createThumbnail(Context context, String fileName, String imagePath){
        // With no name given, a fresh name is made in the PhotoFax folder. Otherwise the old
        // thumbnail file is deleted and rewritten at the same path.
        if(fileName == null)
            fileName = getPhotoFaxDir(context) + buildFileName(ItemDoc.Type.PICTURE, true);
        else {
            File oldFile = new File(fileName);
            oldFile.delete();
        }

        Mat src = Highgui.imread(imagePath);

        Size s = src.size();
        Size modDim;

        double w = s.width;
        double h = s.height;

        // Width greater than height counts as landscape, so square images get the portrait size.
        // The resize hits that exact size without keeping the aspect ratio, so 4000x3000 becomes
        // 340x240.
        if (w > h)
            modDim = new Size(340.0, 240.0); // Landscape
        else
            modDim = new Size(240.0, 340.0); // Portrait

        Mat dest = new Mat();
        Mat dest1 = new Mat();

        try {
            Imgproc.resize(src, dest, modDim);
            // Type -1 keeps the source type, and each value is scaled by 0.9 with no offset, so
            // 200 becomes 180.
            dest.convertTo(dest1, -1, 0.9, 0);

            Highgui.imwrite(fileName, dest1);
        } catch (CvException e){
            e.printStackTrace();
        }

        src.release();
        dest.release();
        dest1.release();

        return fileName;
    }

    /**
     * Each transpose plus horizontal flip turns the image 90° clockwise. degrees ≤ 0 does nothing.
     * Any remainder takes a whole extra turn, so 100 gives two turns.
     */
    public static void rotateMat(Mat mat, int degrees) {
        // The loop stops once degrees is 0 or less, so it runs ceil(degrees / 90) times for a
        // positive input.
        while(degrees > 0){
            Core.transpose(mat, mat);
            Core.flip(mat, mat, 1);
            degrees -= 90;
        }
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value for positive inputs. At
        // density 2.625, 10 dp gives 26.25 + 0.5, which becomes 26.
        return (int) (scale * dp + 0.5);
    }

    public static String getFileNameWithoutExtension(String fileName) {
        String fname = "";
        // The name is cut after the last "/" and before the last ".". "/sdcard/x/1000_5.png" gives
        // "1000_5". With no "/", p is -1, so the cut starts at 0.
        int i = fileName.lastIndexOf('.');
        int p = fileName.lastIndexOf('/');

        if(i != -1){
            fname = fileName.substring(p +1, i);
        } else {
            fname = fileName.substring(p +1);
        }

        return fname;
    }

    public static void deleteFiles(Context context, List<String> filesToDelete) {
        String state = Environment.getExternalStorageState();
        // Files are deleted only while external storage is mounted; otherwise nothing happens. The
        // results of delete are ignored.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            for(String file : filesToDelete){
                File fileToDelete = new File(file);
                fileToDelete.delete();
            }
        }
    }

    public static boolean arrayContains(String[] array, String s) {
        boolean result = false;
        // The scan is linear and stops at the first equal element.
        for(int i = 0; i < array.length; i++){
            if(array[i].equals(s)){
                result = true;
                break;
            }
        }

        return result;
    }

    public static String downloadToTempFile(Context context, String inpfile) {
        InputStream input = null;
        OutputStream output = null;
        String outputPath = null;

        try {
            URL url = new URL(inpfile); // URI quote encoded
            URLConnection connection = url.openConnection();

            input = new BufferedInputStream(connection.getInputStream());
            // The file always gets ".png", whatever the content is. If getExternalCacheDir returns
            // null, createTempFile uses the default temp folder.
            File file = File.createTempFile("tmp", ".png", context.getExternalCacheDir());
            outputPath = file.getAbsolutePath();
            output = new BufferedOutputStream(new FileOutputStream(file));

            byte[] buff = new byte[4096];
            int len;
            while ((len = input.read(buff)) != -1) {
                output.write(buff, 0, len);
            }
            output.close();
            input.close();
            return outputPath;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
