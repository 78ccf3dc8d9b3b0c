/*
 * Lets the user rotate and crop one picture of a document before black-and-white processing.
 * onCreate restores or reads the document, the page and the picture path. It then calls the OpenCV
 * loader callback directly with SUCCESS, which inflates the layout and starts loading the picture
 * into RotateAndCropView. The view reports loading to the blocking dialog and a finished load to a
 * resolution check. Confirming either saves the crop or, once the view is in perspective mode with
 * a saved file, stores the page on a worker thread and hands over to BWModificationActivity.
 * Backing out deletes what was created for this picture, depending on where it came from.
 */
package ru.melvizo.photofax.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dialog.ErrorDialog;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;
import ru.melvizo.photofax.view.crop_view.RotateAndCropView;

public class ModifyPictureActivity extends BaseActivity implements View.OnClickListener,
        ErrorDialog.ResultListener, RotateAndCropView.LoadingListener, RotateAndCropView.LoadDoneListener {
    /**
     * The class-name prefix keeps these keys distinct from the AppConstants keys carried in the
     * same intent.
     */
    private final static String className = ModifyPictureActivity.class.getName();
    public final static String EXTRA_FROM_CAMERA = className + "EXTRA_IS_FROM_CAMERA";
    public final static String EXTRA_MAINDOC_OLD = className + "EXTRA_IS_MAINDOC_OLD";
    public final static String EXTRA_FROM_SHARE_FAX = className + "EXTRA_IS_FROM_SHARE_FAX";

    private DataBaseHelper dbHelper;
    private MainDoc mainDoc;
    private ItemDoc itemDoc;
    private String picturePath;
    /**
     * These origin flags come from the intent. onBackPressed uses them to decide what to delete
     * and where to go next, and all three are passed on to BWModificationActivity.
     */
    private boolean fromCamera;
    private boolean fromOldMainDoc;
    private boolean fromShareFax;

    private RotateAndCropView cropView;
    private Handler handler;

    static {
        // If the bundled OpenCV native code fails to initialize, the library is loaded by name. A
        // failure there throws when the class is first loaded.
        if (!OpenCVLoader.initDebug()) {
            System.loadLibrary("opencv_java");
        }
    }

    private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                // Only SUCCESS builds the screen. Every other status goes to the base callback's
                // own handling.
                case LoaderCallbackInterface.SUCCESS: {
                    setContentView(R.layout.activity_modify);
                    cropView = (RotateAndCropView) findViewById(R.id.cv_modify);
                    findViewById(R.id.modify_agree).setOnClickListener(ModifyPictureActivity.this);
                    findViewById(R.id.modify_cancel).setOnClickListener(ModifyPictureActivity.this);
                    findViewById(R.id.modify_angle_plus).setOnClickListener(ModifyPictureActivity.this);
                    findViewById(R.id.modify_angle_minus).setOnClickListener(ModifyPictureActivity.this);
                    findViewById(R.id.modify_full_selection).setOnClickListener(ModifyPictureActivity.this);
                    cropView.setOnLoadDoneListener(ModifyPictureActivity.this);
                    cropView.setOnLoadingListener(ModifyPictureActivity.this);
                    cropView.setPictureToCrop(picturePath);
                } break;
                default: {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    public static Intent newIntent(Context context, MainDoc mainDoc, ItemDoc itemDoc, String filename,
                                   boolean fromCamera, boolean fromOldMainDoc, boolean fromShareFax) {
        Intent intent = new Intent(context, ModifyPictureActivity.class);
        intent.putExtra(AppConstants.MAINDOC_KEY, mainDoc);
        intent.putExtra(AppConstants.ITEM_DOC_KEY, itemDoc);
        intent.putExtra(AppConstants.FILENAME_KEY, filename);
        intent.putExtra(EXTRA_FROM_CAMERA, fromCamera);
        intent.putExtra(EXTRA_MAINDOC_OLD, fromOldMainDoc);
        intent.putExtra(EXTRA_FROM_SHARE_FAX, fromShareFax);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);
        handler = new Handler();
        // After recreation the saved state takes precedence over the intent. onSaveInstanceState
        // stores the same six values under the same keys.
        if (savedInstanceState != null) {
            mainDoc = (MainDoc) savedInstanceState.getSerializable(AppConstants.MAINDOC_KEY);
            itemDoc = (ItemDoc) savedInstanceState.getSerializable(AppConstants.ITEM_DOC_KEY);
            picturePath = savedInstanceState.getString(AppConstants.FILENAME_KEY);
            fromCamera = savedInstanceState.getBoolean(EXTRA_FROM_CAMERA, false);
            fromOldMainDoc = savedInstanceState.getBoolean(EXTRA_MAINDOC_OLD, false);
            fromShareFax = savedInstanceState.getBoolean(EXTRA_FROM_SHARE_FAX, false);
        } else {
            mainDoc = (MainDoc) getIntent().getSerializableExtra(AppConstants.MAINDOC_KEY);
            itemDoc = (ItemDoc) getIntent().getSerializableExtra(AppConstants.ITEM_DOC_KEY);
            picturePath = getIntent().getStringExtra(AppConstants.FILENAME_KEY);
            fromCamera = getIntent().getBooleanExtra(EXTRA_FROM_CAMERA, false);
            fromOldMainDoc = getIntent().getBooleanExtra(EXTRA_MAINDOC_OLD, false);
            fromShareFax = getIntent().getBooleanExtra(EXTRA_FROM_SHARE_FAX, false);
        }
        // The callback is invoked directly rather than waiting for the OpenCV manager, so the
        // layout is set on every create.
        loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(AppConstants.MAINDOC_KEY, mainDoc);
        outState.putSerializable(AppConstants.ITEM_DOC_KEY, itemDoc);
        outState.putString(AppConstants.FILENAME_KEY, picturePath);
        outState.putBoolean(EXTRA_FROM_CAMERA, fromCamera);
        outState.putBoolean(EXTRA_MAINDOC_OLD, fromOldMainDoc);
        outState.putBoolean(EXTRA_FROM_SHARE_FAX, fromShareFax);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_agree:
                // Outside perspective mode, a valid crop area is saved. An invalid one shows a
                // dialog with result code 1, and onResult maps that code to saving anyway.
                if (!cropView.isPerspectiveMode() && cropView.isCropAreaValid())
                    cropView.saveCroppedPicture();
                else if (!cropView.isPerspectiveMode())
                    ErrorDialog.newInstance(null, R.string.d_criteria_image_crop,
                                            1).showDialog(getSupportFragmentManager());
                else {
                    // In perspective mode nothing happens until the view has a saved file. Then
                    // the screen is blocked while the page is stored.
                    if (cropView.getSavedFilePath() != null) {
                        setBlockingProcess(true, null);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The angle is read on the worker thread before the post, and that
                                // same value is passed on.
                                final int rotationAngle = cropView.getRotationAngle();
                                // A page without a storage name gets a new file path in the app's
                                // photo directory before the update.
                                if (itemDoc.getStorageDocName() == null) {
                                    String filename = PhotoUtils.getPhotoFaxDir(ModifyPictureActivity.this) +
                                            PhotoUtils.generatePictureFileName();
                                    itemDoc.setStorageDocName(filename);
                                }
                                // A failed database update is only printed, and the hand-over
                                // below still runs.
                                try {
                                    dbHelper.updateItemDoc(itemDoc);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The next activity is started on the main thread through the
                                // handler created in onCreate. This screen then finishes, so back
                                // does not return to it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(BWModificationActivity.createIntent(ModifyPictureActivity.this, mainDoc, itemDoc,
                                                cropView.getSavedFilePath(), fromCamera, fromOldMainDoc, fromShareFax, rotationAngle));
                                        ModifyPictureActivity.this.finish();
                                    }
                                });
                            }
                        }).start();
                    }
                } break;
            case R.id.modify_cancel:
                // Cancel in perspective mode reloads the original picture and returns to cropping
                // instead of leaving.
                if (cropView.isPerspectiveMode())
                    cropView.setPictureToCrop(picturePath);
                else onBackPressed();
                break;
            case R.id.modify_full_selection:
                cropView.applyCropCorners();
                break;
            case R.id.modify_angle_plus:
                // Each button turns the image by a quarter turn, passing true as the second
                // argument.
                cropView.rotateImageAsync(90, true);
                break;
            case R.id.modify_angle_minus:
                cropView.rotateImageAsync(-90, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(int resultCode) {
        switch (resultCode) {
            // Only code 1, from the crop-area dialog, acts. Code 0, from the size dialog, is only
            // a notice.
            case 1:
                cropView.saveCroppedPicture();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // cropView is null if the layout was never set.
        if (cropView != null) {
            cropView.recycleBitmaps();
        }
        // Releases the helper obtained in onCreate, so each getHelper is paired with one release.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back in perspective mode returns to the crop step instead of leaving.
        if (cropView.isPerspectiveMode())
            cropView.setPictureToCrop(picturePath);
        else {
            cropView.releaseBitmaps();
            if (mainDoc != null) {
                // A shared picture discards the whole document and reopens ShareFaxActivity with a
                // false result. Its onNewIntent turns that result into a cancel message.
                if (fromShareFax) {
                    dbHelper.clearMainDoc(mainDoc);
                    startActivity(ShareFaxActivity.newIntent(this, false));
                } else {
                    // From the camera, only this page is removed, and the camera reopens for the
                    // same document.
                    if (fromCamera) {
                        if (itemDoc != null) {
                            mainDoc.removeItemDoc(itemDoc);
                            dbHelper.clearItemDoc(itemDoc);
                        }
                        startActivity(CameraActivity.createIntent(this, mainDoc, fromOldMainDoc));
                    } else {
                        // Otherwise, for an existing document only the page is removed, while for
                        // a new document the whole document is cleared.
                        if (fromOldMainDoc) {
                            mainDoc.removeItemDoc(itemDoc);
                            dbHelper.clearItemDoc(itemDoc);
                        } else {
                            dbHelper.clearMainDoc(mainDoc);
                        }
                    }
                }
            }
            finish();
        }
    }

    @Override
    public void onLoadStart() {
        setBlockingProcess(true, getClass().getSimpleName());
    }

    @Override
    public void onLoadSuccess() {
        setBlockingProcess(false, getClass().getSimpleName());
    }

    @Override
    public void onLoadDone() {
        // A picture below the view's resolution check triggers a warning with result code 0.
        // onResult ignores that code, so the user may still continue.
        if (!cropView.isHighResolution())
            ErrorDialog.newInstance(null, R.string.d_criteria_image_size,
                    0).showDialog(getSupportFragmentManager());
    }

    @Override
    public void onLoadFailed() {
        // onBackPressed runs the same cleanup as a user back and finishes. The block raised by
        // onLoadStart is then lifted explicitly.
        onBackPressed();
        setBlockingProcess(false, null);
        Toast.makeText(this, R.string.t_error_working_image, Toast.LENGTH_SHORT).show();
    }

}
