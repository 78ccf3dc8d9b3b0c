// Stand-in for OpenCV's Android LoaderCallbackInterface: the status handed to onManagerConnected.
package org.opencv.android;

/**
 * Only SUCCESS is declared; OpenCV also defines failure statuses and onPackageInstall.
 */
public interface LoaderCallbackInterface {

    /** OpenCV is ready to use. */
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
