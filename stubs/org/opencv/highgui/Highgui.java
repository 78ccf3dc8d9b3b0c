// Stand-in for OpenCV 2.4's Highgui image file calls, handed on to OpenCV 4.6's Imgcodecs.
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {

    /**
     * Reads the file in colour (BGR) as it is stored, without turning it by its EXIF orientation.
     */
    public static Mat imread(String filename) {
        return Imgcodecs.imread(filename, Imgcodecs.IMREAD_COLOR | Imgcodecs.IMREAD_IGNORE_ORIENTATION);
    }

    public static boolean imwrite(String filename, Mat img) {
        return Imgcodecs.imwrite(filename, img);
    }

    public static boolean imwrite(String filename, Mat img, MatOfInt params) {
        return Imgcodecs.imwrite(filename, img, params);
    }

    /**
     * Decodes an encoded image from memory, also without applying the EXIF orientation.
     */
    public static Mat imdecode(Mat buf, int flags) {
        return Imgcodecs.imdecode(buf, flags | Imgcodecs.IMREAD_IGNORE_ORIENTATION);
    }
}
