/*
 * Shows one page of a document, a picture or a PDF, loaded from the database by the ids passed in
 * its arguments, and lets the user open, share, edit or delete it. Editing a picture starts the
 * picture editor and reloads the image when it returns OK. Editing a PDF asks for a split; on
 * confirmation a background task renders each PDF page to a picture and replaces the PDF item in
 * the parent document with those pages. Deletion and splitting run off the UI thread, then leave
 * the screen, and after a split the target fragment is also told to update.
 */
package ru.melvizo.photofax.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ashberrysoft.photofax.system.PdfToPicGenerator;

import java.io.File;
import java.sql.SQLException;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.ModifyPictureActivity;
import ru.melvizo.photofax.controller.DocumentListManager;
import ru.melvizo.photofax.controller.MenuController;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dialog.DocumentOperationDialog;
import ru.melvizo.photofax.dialog.PdfSplitDialog;
import ru.melvizo.photofax.dialog.ProgressDialogFragment;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.PhotoUtils;

public class ItemDocFragment extends BaseAppFragment implements
        PdfToPicGenerator.PdfToPicGeneratorListener, PdfSplitDialog.PdfSplitListener, ProgressDialogFragment.CancelListener,
        DocumentOperationDialog.OperationListener, Refreshable {

    /**
     * Both are loaded in onCreate; either stays null if the query throws or the id matches no row.
     */
    private MainDoc mainDoc;
    private ItemDoc itemDoc;

    private ImageView pictureView;
    private TextView pdfLabel;
    private Handler handler;
    /**
     * Created per split and updated from the conversion thread as pages are rendered.
     */
    private ProgressDialogFragment progressDialog;
    private PdfConversionTask conversionTask;
    private DocumentListManager remover;

    private Menu menu;
    private MenuInflater menuInflater;
    /**
     * Has three states: null before either callback, false once onCreate ran first, true once
     * onCreateOptionsMenu ran first. The menu and inflater are stored only in the last case, so
     * onCreate can add the items later.
     */
    private Boolean menuCreated;

    /**
     * Create instance of this fragment.
     *
     * @param fragment Target fragment
     * @param mainDocDBId Identifier of parent MainDoc object
     * @param docDBId Identifier of ItemDoc object
     * @return Instance of this fragment
     */
    public static ItemDocFragment newInstance(Fragment fragment, int mainDocDBId, int docDBId) {
        // The two ids go into the arguments under the same keys that onCreate and
        // onSaveInstanceState use, so both paths are read the same way.
        final Bundle bundle = new Bundle();

        bundle.putInt(AppConstants.MAINDOC_KEY, mainDocDBId);
        bundle.putInt(AppConstants.ITEM_DOC_KEY, docDBId);

        ItemDocFragment itemDocFragment = new ItemDocFragment();
        // The target fragment is the one refresh later notifies through OnUpdateRequiredListener
        // after a PDF split.
        itemDocFragment.setTargetFragment(fragment, 0);
        itemDocFragment.setArguments(bundle);

        return itemDocFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the UI thread here, so runnables posted from the delete thread run back on
        // the UI thread.
        handler = new Handler();
        remover =  new DocumentListManager(dataBaseHelper, getActivity());

        // Saved state wins over the arguments; both carry the ids under the same keys.
        final Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;

        final int mainDocDBId = bundle.getInt(AppConstants.MAINDOC_KEY);
        final int docDBId = bundle.getInt(AppConstants.ITEM_DOC_KEY);

        // If the query fails the item stays null, and onResume then pops this fragment off the
        // back stack.
        try {
            mainDoc = dataBaseHelper.getMainDocDao().queryForId(mainDocDBId);
            itemDoc = dataBaseHelper.getItemDocDao().queryForId(docDBId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getResources().getString(R.string.app_name) + "</font>"));
        actionBar.setIcon(R.drawable.ic_launcher);

        // Usual order: onCreate sets false, then onCreateOptionsMenu sees non-null and adds items
        // directly. If the menu callback came first, it stored menu and inflater and set true, so
        // the items are added here instead.
        if(menuCreated != null){
        	addMenuItems(menu, menuInflater);
        }else{
        	menuCreated = false;
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_simple_itemdoc, null);

        pictureView = (ImageView) view.findViewById(R.id.sid_image);
        pdfLabel = (TextView) view.findViewById(R.id.label_pdf);

        // for "in draft" documents visible only embeded
        // buttons "edit" and "send", for sent documents visible only button "forward"
        if (mainDoc.getStatus() != MainDoc.DeliveryStatus.IN_DRAFT) {
            view.findViewById(R.id.fsi_ll_send).setVisibility(View.VISIBLE);

            setClickListeners(view, R.id.sid_share2);
        } else {
            view.findViewById(R.id.fsi_ll_notsend).setVisibility(View.VISIBLE);

            setClickListeners(view, R.id.sid_edit, R.id.sid_share);
        }

        pictureView.setOnClickListener(this);
        pictureView.setImageDrawable(null);

        setClickListeners(view, R.id.sid_edit, R.id.sid_share);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (itemDoc == null) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // A PDF item is shown by its rendered title page, with the PDF label visible over it.
        if (itemDoc.getType() == ItemDoc.Type.PICTURE) {
            PhotoUtils.loadImage(getActivity(), pictureView, itemDoc.getStorageDocName());
            pdfLabel.setVisibility(View.GONE);
        } else {
            PhotoUtils.loadImage(getActivity(), pictureView, itemDoc.getPdfTitlePagePath());
            pdfLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // See menuCreated: null means onCreate has not run yet, so the menu is kept for it.
        if(menuCreated == null){
        	menuCreated = true;
        	ItemDocFragment.this.menu = menu;
        	menuInflater = inflater;
        }else{
        	addMenuItems(menu, inflater);
        }
    }
    
    private void addMenuItems(Menu menu, MenuInflater inflater){
    	// menu items are added only for "in draft" documents
        if (mainDoc.getStatus() == MainDoc.DeliveryStatus.IN_DRAFT) {
        	new MenuController(menu, inflater, MenuController.MenuMode.PAGE_BASE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the ids are saved; onCreate reloads both objects from the database.
        outState.putInt(AppConstants.MAINDOC_KEY, mainDoc.getDBId());
        outState.putInt(AppConstants.ITEM_DOC_KEY, itemDoc.getDBId());
    }

    @Override
	public void onDestroy() {
		// Cancelling only sets a flag, so a split that is running stops at its next check and does
		// not replace the PDF item.
		if (conversionTask != null) {
			conversionTask.cancel();
		}
		super.onDestroy();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
        	// request code used when editing the picture in editItem()
        	if(requestCode == 4779){
        		PhotoUtils.loadImage(getActivity(), pictureView, itemDoc.getStorageDocName());
        	}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched below fall through to the superclass, whose answer is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.m_to_edit:
                editItem();
                break;

            case R.id.m_to_share:
                shareItem();
                break;

            case R.id.m_information:
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.m_information_value)));
                startActivity(intent);
                break;

            case R.id.m_remove:
                DocumentOperationDialog.newInstance(ItemDocFragment.this, DocumentOperationDialog.DocumentOperation.DELETE_ITEM).showDialog(getFragmentManager());

                break;

            default:
        		handled = super.onOptionsItemSelected(item);
		}

        return handled;
    }

    @Override
    public void onOperationConfirmed(DocumentOperationDialog.DocumentOperation operation) {
        // The confirmed operation is not checked; the shown item is always deleted. The delete
        // runs on a new thread, and closing happens back on the UI thread through the handler.
        setProcessing(true);

        new Thread(new Runnable() {

            @Override
            public void run() {

                remover.deleteItemDoc(itemDoc);

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        setProcessing(false);

                        getFragmentManager().popBackStack();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sid_image:
                // Both kinds open the stored file in an outside viewer; only the MIME type
                // differs.
                if(itemDoc.getType() == ItemDoc.Type.PDF){
                    Uri path = Uri.fromFile(itemDoc.getImageFile());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                }else{
                    Uri path = Uri.fromFile(itemDoc.getImageFile());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "image/*");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent);
                }
            break;

            case R.id.sid_share:
            case R.id.sid_share2:
                shareItem();
            break;

            case R.id.sid_edit:
                editItem();
            break;

            default:
                super.onClick(view);
        }
    }
    
    private void editItem(){
    	
    	// The request code must match the one checked in onActivityResult, or the edited picture
    	// is not reloaded.
    	if(itemDoc.getType() == ItemDoc.Type.PICTURE){
            final Intent i = ModifyPictureActivity.newIntent(getActivity(), 
            		null, itemDoc, itemDoc.getOriginalStoragePath(),
                    false, false, false);

            startActivityForResult(i, 4779);
        } else if(itemDoc.getType() == ItemDoc.Type.PDF){
            // Nothing happens here beyond the dialog; the split starts only when the dialog calls
            // onConfirmPdfSplit.
            PdfSplitDialog.newInstance(ItemDocFragment.this)
            .show(getFragmentManager(), getClass().getSimpleName());
        }
    }
    
    private void shareItem(){
    	
    	// The stored file is sent with an image MIME type, a subject built from the document name,
    	// and a flag marking the intent as coming from this app.
    	final Uri uri = Uri.fromFile(new File(itemDoc.getStorageDocName()));

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(AppConstants.INTENT_FROM_APP_KEY, true);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_fragment, mainDoc.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
       
        startActivity(Intent.createChooser(intent, getString(R.string.i_share_doc)));
    }

    /*****************************************/
    /**  Works with PDF ************************/
    /*****************************************/
    @Override
    public void onConfirmPdfSplit() {
        // A split still running is cancelled before a new one starts, so at most one task can
        // still replace the item.
        if(conversionTask != null){
            conversionTask.cancel();
        }

        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.show(getFragmentManager(), ProgressDialogFragment.class.getSimpleName());
        // Cancelling the dialog reaches onCancelled, which cancels the task.
        progressDialog.setCancelListener(this);

        conversionTask  = new PdfConversionTask();
        // This fragment is the Refreshable the task calls after a split that was not cancelled.
        conversionTask.setListener(this);
        conversionTask.start();
    }

    @Override
    public void onPageGenerationComplete(int pageNum, int totalPages) {
        // Shows a short toast such as "3 of 10" for each generated page.
        Toast.makeText(getActivity(), pageNum + " of " + totalPages, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancelled() {
        conversionTask.cancel();
    }


    /**
     * Wraps its own named thread; the cancelled flag is checked before each page render, each copy
     * and the final replacement, so a page already in progress still completes.
     */
    private class PdfConversionTask implements Runnable{

        private Thread thread;
        private Refreshable listener;
        private boolean cancelled;

        public PdfConversionTask(){
            cancelled = false;
            thread = new Thread(this, "PdfToPicThread");
        }

        public void setListener(Refreshable listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            final PdfToPicGenerator toPic = PdfToPicGenerator.getInstance();
            // The generator is a shared instance, so the document is opened and closed within this
            // one run.
            toPic.openDocument(itemDoc.getImageFile().getAbsolutePath());

            final int pagesCount = toPic.getPagesCount();
            // Sized to the page count; after a cancel the entries not reached stay null.
            final String[] srcPagePaths = new String[pagesCount];
            for (int i = 0; !cancelled && i < pagesCount; i++) {
                srcPagePaths[i] = toPic.renderPage(i, PhotoUtils.getPhotoFaxDir(getActivity()));

                // Progress is one-based: after the first page it shows 1 of pagesCount.
                progressDialog.updateProgress(i + 1, pagesCount);
            }

            toPic.closeDocument();

            // A failed copy leaves its entry null, so that page gets no original path. After a
            // cancel nothing is copied.
            String destPaths[] = new String[pagesCount];
            // Each rendered page is copied under a new generated name; the rendered file becomes
            // the page's stored image and the copy its original path, which the picture editor
            // receives.
            for (int i = 0; !cancelled && i < srcPagePaths.length; i++) {
                String dest = PhotoUtils.getPhotoFaxDir(getActivity()) + PhotoUtils.generatePictureFileName();

                final boolean result = PhotoUtils.copyFile(
                        new File(srcPagePaths[i]), new File(dest));

                if (result) {
                    destPaths[i] = dest;
                }
            }

            if(!cancelled){
                progressDialog.showIndeterminate();

                // The PDF item leaves the document, its PDF file and title picture are deleted,
                // and then its database row is removed.
                mainDoc.removeItemDoc(itemDoc);
                itemDoc.getImageFile().delete();
                if(itemDoc.getPdfTitlePagePath() != null){
                    new File(itemDoc.getPdfTitlePagePath()).delete();
                }

                dataBaseHelper.removeItemDoc(itemDoc);

                // The new pages take the PDF item's place; the pages after it move down.
                final int place = itemDoc.getPosition();
                // Example: a three-page PDF at position 2, with pages at 3 and 4 after it; the
                // shift is 3 - 1 = 2, so those become 5 and 6 and the new pages take 2, 3 and 4.
                for (ItemDoc page : mainDoc.getDocsList()) {
                    if (page.getPosition() > place) {
                        page.setPosition(page.getPosition() + srcPagePaths.length - 1);
                    }
                }
                for (int i = 0; i < srcPagePaths.length; i++) {
                    // This local shadows the field. A new item is a PICTURE by default, so setting
                    // its path does not read it as a PDF.
                    final ItemDoc itemDoc = new ItemDoc(srcPagePaths[i], mainDoc);
                    itemDoc.setOriginalStoragePath(destPaths[i]);
                    itemDoc.setPosition(place + i);

                    mainDoc.addItemDoc(itemDoc);
                }

                // The whole document, with its new pages and shifted positions, is written back in
                // one update.
                dataBaseHelper.updateMainDoc(mainDoc);

                if (progressDialog != null) {
                    progressDialog.dismissProgress();
                }

                // Notifies the target fragment and closes this page, since the shown item no
                // longer exists.
                if (listener != null){
                    listener.refresh();
                }
            }
        }

        public void start(){
            thread.start();
        }

        public void cancel(){
            cancelled = true;
        }
    }
    
    /*****************************************/
    /**  notify container about updates ******/
    /******************************************/
	@Override
	public void refresh() {
		
        // A null target and a target without the listener interface are each only logged; the back
        // stack is popped either way.
        try{
            ((OnUpdateRequiredListener) getTargetFragment()).onUpdateRequired();
        } catch (NullPointerException npe){
            Log.w(ItemDocFragment.class.getSimpleName(), "Target fragment is null");
        } catch (ClassCastException cce){
            Log.w(ItemDocFragment.class.getSimpleName(), "Target fragment doesn't " +
                    "implements OnUpdateRequiredListener iinterface");
        }

        try{
            getFragmentManager().popBackStack();
        } catch (NullPointerException npe){
            Log.e(ItemDocFragment.class.getSimpleName(), "Cann't do pop back stack");
        }
	}

	/**
	 * Implemented by the target fragment, which is asked here to reload its data after a PDF
	 * split.
	 */
	public static interface OnUpdateRequiredListener {
		void onUpdateRequired();
	}
}
