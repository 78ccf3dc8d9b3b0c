// Stand-in for OpenCV's Android BaseLoaderCallback: any status but SUCCESS ends the calling activity.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {

    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    @Override
    public void onManagerConnected(int status) {
        // A failure only logs and finishes the activity; OpenCV's version first shows a dialog for
        // most failing statuses.
        if (status != SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV is not available, status " + status);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
