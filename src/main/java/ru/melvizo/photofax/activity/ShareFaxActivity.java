/*
 * Receives pictures or a PDF shared into the app and turns them into a document to fax. onCreate
 * refuses shares started from the app itself, then either loads a stored document by id or imports
 * the shared data. A single image is copied in place; several images or a PDF are handed to a
 * background service, and the screen finishes. onResume acts on cycleSuccessful: a ready document
 * opens the send dialog when fromShare is set, otherwise its first page goes to
 * ModifyPictureActivity. Without success, onResume shows an error and finishes. Screens return
 * here through newIntent, and its flag arrives in onNewIntent.
 */
package ru.melvizo.photofax.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ashberrysoft.photofax.system.PdfToPicGenerator;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dialog.SendToFaxDialog;
import ru.melvizo.photofax.service.ImportFilesRequest;
import ru.melvizo.photofax.service.PdfRenderRequest;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.system.PhotoUtils;

public class ShareFaxActivity extends BaseActivity implements SendToFaxDialog.SendDialogHost {
    private final static String className = ShareFaxActivity.class.getName();
    /**
     * newIntent carries this flag, and onNewIntent copies it into cycleSuccessful.
     */
    public final static String EXTRA_CYCLE_SUCCESSFUL = className + "INTENT_CYCLE_SUCCESSFUL";

    private DataBaseHelper dbHelper;
    private MainDoc mainDoc;
    /**
     * First holds the came-from-app flag, is then reused for the from-service flag, and is set to
     * true by onNewIntent.
     */
    private boolean fromShare;
    private boolean cycleSuccessful = false;

    public static Intent newIntent(Context context, boolean cycleSuccessful) {
        Intent intent = new Intent(context, ShareFaxActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward, so the intent arrives in
        // onNewIntent rather than onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_CYCLE_SUCCESSFUL, cycleSuccessful);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_fax);
        dbHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);
        Intent intent = getIntent();
        final String type = intent.getType();
        boolean fromService = intent.getBooleanExtra(AppConstants.INTENT_FROM_SERVICE_KEY, false);
        fromShare = intent.getBooleanExtra(AppConstants.INTENT_FROM_APP_KEY, false);

        // A share started from inside the app is refused with a hint, and the screen closes at
        // once.
        if (fromShare) {
            showMessageRes(R.string.t_use_app_to_share);
            finish();
            return;
        }

        fromShare = fromService;
        // Without a MIME type nothing is imported and cycleSuccessful stays false, so onResume
        // shows a message and finishes.
        if (type == null) {
            showMessageRes(R.string.t_error_send_from_app);
            return;
        }

        int primaryKey = intent.getIntExtra(AppConstants.INTENT_DBID_KEY, -1);
        boolean mainDocExists = false;

        // -1 means no stored document was given. A failed query, or a document no longer stored,
        // also falls back to a new, empty document.
        if (primaryKey == -1) {
            mainDoc = new MainDoc();
        } else {
            try {
                mainDoc = dbHelper.getMainDocDao().queryForId(primaryKey);
                mainDocExists = mainDoc != null;
                if (!mainDocExists)
                    mainDoc = new MainDoc();
            } catch (SQLException e) {
                mainDoc = new MainDoc();
            }
        }

        // An existing document needs no import and counts as ready.
        if (mainDocExists) {
            cycleSuccessful = true;
        } else {
            // importPdf finishes this screen on every path and leaves cycleSuccessful false.
            if (type.equals("application/pdf")) {
                importPdf(intent, mainDoc);

            } else if (type.startsWith("image/")) {
                // A single EXTRA_STREAM image is tried first. If that fails, the stream is read as
                // a list for a multi-image share.
                cycleSuccessful = importImage(intent, mainDoc);
                if (!cycleSuccessful) {
                    ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (files != null) {
                        // More than 30 pictures are refused with a message, while up to 30 are
                        // imported by the service and this screen closes. For example, 31 URIs
                        // show the limit message and 30 start the import.
                        if (files.size() > 30)
                            showMessageRes(R.string.t_30_pages);
                        else {
                            new ImportFilesRequest(ShareFaxActivity.this, mainDoc, files).startAtService();
                            showMessageRes(R.string.work_in_service_start);
                            finish();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A returning flow decides the outcome because fromShare is forced to true. A true flag
        // opens the send dialog in onResume; a false one shows the cancel message and finishes.
        cycleSuccessful = intent.getBooleanExtra(EXTRA_CYCLE_SUCCESSFUL, false);
        fromShare = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (cycleSuccessful) {
            if (fromShare) {
                SendToFaxDialog.newInstance(null, mainDoc.getDBId()).showDialog(getSupportFragmentManager());
            } else {
                // Reset before the editor is launched, so this branch does not fire again on a
                // later resume unless onNewIntent sets the flag.
                cycleSuccessful = false;
                ItemDoc itemDoc = mainDoc.getFirstItemDoc();
                // The editor gets the first page's copied original with fromShareFax set to true.
                // Backing out there clears the document and returns here.
                startActivity(ModifyPictureActivity.newIntent(this, mainDoc, itemDoc, itemDoc.getOriginalStoragePath(), false, false, true));
            }
        } else {
            if (fromShare)
                showMessageRes(R.string.t_error_send_canceled);
            else
                showMessageRes(R.string.t_error_send_from_app);
            finish();
        }
    }

    private boolean importImage(Intent intent, MainDoc mainDoc) {
        Uri streamData = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        boolean success = false;
        if (streamData != null) {
            String path = readFilePath(streamData, true);
            // Paths containing "http" are skipped, which leaves success false.
            if (path != null && !path.contains("http")) {
                String filePath = PhotoUtils.getPhotoFaxDir(this) + PhotoUtils.generatePictureFileName();
                File srcFile = new File(path);
                File dstFile = new File(filePath);
                PhotoUtils.copyFile(srcFile, dstFile);
                success = true;
                ItemDoc itemDoc = new ItemDoc();
                itemDoc.setOriginalStoragePath(filePath);
                // The storage name is set here only for service shares. Otherwise
                // ModifyPictureActivity assigns one when the page is saved.
                if (fromShare) {
                    itemDoc.setStorageDocName(filePath);
                }
                itemDoc.setMainDoc(mainDoc);
                mainDoc.addItemDoc(itemDoc);
                try {
                    dbHelper.updateItemDoc(itemDoc);
                    // The update uses the field, which is the same object onCreate passes in.
                    dbHelper.updateMainDoc(this.mainDoc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    private void importPdf(Intent intent, MainDoc mainDoc) {
        Uri streamData = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        boolean isMoreThan30 = false;
        final PdfToPicGenerator pdfToPicGenerator = PdfToPicGenerator.getInstance();
        final String pdfPath = streamData != null ? streamData.getPath() : null;
        // PDFs without a stream, or that resolve into the app's private data directory, are
        // refused.
        if (pdfPath == null || isInsideAppDataDir(pdfPath)) {
            showMessageRes(R.string.t_error_send_from_app);
            finish();
        } else {
            pdfToPicGenerator.openDocument(pdfPath);
            // Opening the PDF only counts its pages, and the document is closed before rendering
            // is handed to the service. A 31-page PDF sets the flag and shows the too-big message,
            // and the request still starts with the flag set to true.
            isMoreThan30 = pdfToPicGenerator.getPagesCount() > 30;
            pdfToPicGenerator.closeDocument();

            if (isMoreThan30)
                showMessageRes(R.string.t_pdf_to_big);
            else
                showMessageRes(R.string.work_in_service_start_doc);

            new PdfRenderRequest(this, this.mainDoc, pdfPath, isMoreThan30, true).startAtService();
            finish();
        }
    }

    private String readFilePath(Uri uri, boolean isImage) {
        String path = null;
        // content URIs are resolved by PhotoUtils.getPathFromUri and must pass the extension
        // check, with isImage true from the one caller. Other URIs are read directly.
        if (uri.toString().startsWith("content")) {
            path = PhotoUtils.getPathFromUri(uri, this);
            if (!PhotoUtils.hasValidExtension(path, isImage))
                path = null;
        } else {
            path = PhotoUtils.getImagePathFromUri(uri);
        }
        // Any path that resolves into the app's data directory is dropped, and every failure ends
        // in one error toast.
        if (path != null && isInsideAppDataDir(path))
            path = null;
        if (path == null)
            showMessageRes(R.string.t_error_reading_file);
        return path;
    }

    private boolean isInsideAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // Canonical paths drop ".." segments and resolve symbolic links before the comparison.
            // For example, with dataDir /data/data/app, the path /sdcard/../data/data/app/f
            // resolves inside and returns true. The separator suffix keeps a sibling such as
            // /data/data/app2 from matching.
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so callers refuse it.
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    public void onDialogClosed() {
        // Closing the send dialog ends the share flow.
        this.finish();
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void showMessageRes(int res) {
        showMessage(getString(res));
    }

}
