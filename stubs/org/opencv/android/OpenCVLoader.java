// Stand-in for OpenCV's Android loader: loads the desktop OpenCV 4.6 native library from java.library.path.
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    /**
     * Loads the native library that org.opencv.* needs. Returns false when it cannot be found.
     */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
