/*
 * Shows one MainDoc, a document made of ordered ItemDoc pages, in a draggable list. Bottom bars
 * and an action-bar menu let the user add pages from the camera, the gallery or a PDF, send,
 * share, rename, archive, trash or delete the document, and reorder or remove pages in an edit
 * mode. The working state is mainDoc, the adapter's item list and, while editing, docsBackup and
 * deletedItems. These are written to the instance Bundle and read back from it, or from the
 * arguments on a fresh start. Database writes run on plain background threads, which post their
 * view updates through handler. PDF imports go through PdfRenderRequest, whose result comes back
 * as a broadcast to onActionResult.
 */
package ru.melvizo.photofax.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.activity.ModifyPictureActivity;
import ru.melvizo.photofax.adapter.ItemDocAdapter;
import ru.melvizo.photofax.controller.DocumentListManager;
import ru.melvizo.photofax.controller.MenuController;
import ru.melvizo.photofax.controller.MenuController.MenuMode;
import ru.melvizo.photofax.controller.NotificationHelper;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.ItemDoc.Type;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.dao.MainDoc.DeliveryStatus;
import ru.melvizo.photofax.dao.MainDoc.DocumentPlace;
import ru.melvizo.photofax.dialog.AddresatDialog;
import ru.melvizo.photofax.dialog.CopySendedDocDialog;
import ru.melvizo.photofax.dialog.DocumentOperationDialog;
import ru.melvizo.photofax.dialog.DocumentOperationDialog.DocumentOperation;
import ru.melvizo.photofax.dialog.SendToFaxDialog;
import ru.melvizo.photofax.service.PdfRenderRequest;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.PhotoUtils;
import ru.melvizo.photofax.view.DynamicListView;
import ru.melvizo.photofax.view.ItemDocView;

/**
 * Implements the listener interfaces of the dialogs, the list view, the page views and the child
 * ItemDocFragment, so each of them calls back into this instance directly. onClick is reached
 * through setClickListeners and through setOnClickListener(this) calls.
 */
public class MainDocFragment extends BaseAppFragment implements AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener, MainActivity.FragmentBackHandler, DocumentOperationDialog.OperationListener,
		SendToFaxDialog.FaxSendListener, ItemDocFragment.OnUpdateRequiredListener, DynamicListView.DraggingListener,
		ItemDocView.ItemDocListener {

	/**
	 * Each key is prefixed with the class name, which keeps these entries apart from keys that
	 * other classes put in the same Bundle.
	 */
	private static final String classPrefix = MainDocFragment.class.getName();
	private static final String KEY_MAIN_DOC = classPrefix + "EXTRA_MAIN_DOC";
	private static final String KEY_EDIT_MODE = classPrefix + "EXTRA_EDIT_MODE";
	private static final String KEY_MAIN_DOC_NAME = classPrefix + "EXTRA_MAIN_DOC_NAME";
	private static final String KEY_CHANGED_EDIT_LIST = classPrefix + "EXTRA_CHANGED_EDIT_LIST";
	private static final String KEY_NOT_CHANGED_LIST = classPrefix + "EXTRA_NOT_CHANGED_LIST";
	private static final String KEY_LIST_DEL_ITEMS = classPrefix + "EXTRA_LIST_DEL_ITEMS";
	private static final String KEY_NOTIFICATION_KEY = classPrefix + "EXTRA_NOTIFICATION_KEY";
	private static final String KEY_NOTIFICATION_LAUNCH = classPrefix + "EXTRA_NOTIFICATION_LAUNCH";

	/**
	 * Set to true once a page deletion is confirmed in onOperationConfirmed.
	 */
	public boolean itemsChanged;
	/**
	 * True while pages can be reordered and deleted. It is saved across recreation together with
	 * docsBackup, deletedItems and the edited list.
	 */
	public boolean editMode;
	MainDoc mainDoc;

	Handler handler;
	/**
	 * Database id of the document, fixed in onCreate. reloadDoc and onUpdateRequired use it to
	 * fetch a fresh copy of mainDoc.
	 */
	private int mainDocId;
	/**
	 * Has three states. null means neither onCreate nor onCreateOptionsMenu has run. true means
	 * the menu arrived first and was stored in menu and menuInflater. false means onCreate ran
	 * first and the menu is still to come.
	 */
	private Boolean menuCreated;
	private MenuInflater menuInflater;
	private Menu menu;
	/**
	 * True from the start of a PDF render until its result arrives or the fragment pauses.
	 */
	private boolean serviceRunning;
	/**
	 * Task id returned by PdfRenderRequest.startRendering, used to cancel that task's
	 * notification. It is -1 when no render is pending.
	 */
	private int pendingTaskId;

	private DynamicListView listView;
	private DocumentListManager docStorage;
	private ItemDocAdapter itemAdapter;
	private TextView statusText;
	private TextView addresseeText;
	private TextView docNameText;
	private EditText docNameEdit;

	/**
	 * Pages removed during the current edit. It stays null until the first deletion. saveEdit
	 * deletes their files and rows, and cancelEdit drops the list.
	 */
	List<ItemDoc> deletedItems;
	/**
	 * Snapshot of the page list taken when edit mode starts. cancelEdit writes it back.
	 */
	private List<ItemDoc> docsBackup;

	private ImageView editNameButton;
	private View notSentBar;
	private View sentBar;
	private View editNameBar;
	private View sendStatusLayout;

	/**
	 * Stays null unless initActionMenu runs for a draft, and is set back to null once the document
	 * is sent. Every mode change checks it for null first.
	 */
	MenuController menuController;
	/**
	 * Page waiting for confirmation in the DELETE_ITEM dialog.
	 */
	private ItemDoc itemToDelete;
	ImageView archiveButton;

	/**
	 * The MainDoc goes into the arguments as a Serializable. onCreate reads it from there when
	 * there is no saved state.
	 */
	public static MainDocFragment newInstance(MainDoc mainDoc) {
		Bundle args = new Bundle();
		args.putSerializable(KEY_MAIN_DOC, mainDoc);
		MainDocFragment fragment = new MainDocFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		docStorage = new DocumentListManager(dataBaseHelper, getActivity());
		docsBackup = new ArrayList<ItemDoc>();
		itemAdapter = new ItemDocAdapter(getActivity(), this);
		// On first creation the arguments serve as the source Bundle, so the same reads below work
		// for both paths. The arguments hold only the MainDoc, so the other keys fall back to
		// their defaults of -1, false and false.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		pendingTaskId = savedInstanceState.getInt(KEY_NOTIFICATION_KEY, -1);
		serviceRunning = savedInstanceState.getBoolean(KEY_NOTIFICATION_LAUNCH, false);
		editMode = savedInstanceState.getBoolean(KEY_EDIT_MODE, false);
		mainDoc = (MainDoc) savedInstanceState.getSerializable(KEY_MAIN_DOC);
		mainDocId = mainDoc.getDBId();
		// After recreation in edit mode, the adapter gets the edited list instead of the stored
		// pages, so reorderings and deletions survive. docsBackup also comes back, so cancelling
		// still restores the original order.
		if (editMode) {
			docsBackup = (List<ItemDoc>) savedInstanceState.getSerializable(KEY_NOT_CHANGED_LIST);
			deletedItems = (List<ItemDoc>) savedInstanceState.getSerializable(KEY_LIST_DEL_ITEMS);
			itemAdapter.setItems((List<ItemDoc>) savedInstanceState.getSerializable(KEY_CHANGED_EDIT_LIST));
		} else {
			itemAdapter.setItems(mainDoc.getDocsListList());
		}
		// the options menu may have been created before the document was loaded
		if (menuCreated != null) {
			initActionMenu(menu, menuInflater);
		} else {
			menuCreated = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The custom action bar is installed first because it creates docNameEdit and docNameText.
		// hideKeyboard, allowsBack and onSaveInstanceState all use those views.
		setupActionBar();
		View v = inflater.inflate(R.layout.fragment_doc_item, null);

		listView = (DynamicListView) v.findViewById(R.id.sd_list);
		notSentBar = v.findViewById(R.id.sd_bottom_bar_not_sended);
		sentBar = v.findViewById(R.id.sd_bottom_bar_sended);
		editNameBar = v.findViewById(R.id.sd_bottom_bar_editname);
		sendStatusLayout = v.findViewById(R.id.fdi_ll_status_send);
		statusText = (TextView) v.findViewById(R.id.sd_status);
		addresseeText = (TextView) v.findViewById(R.id.sd_addresat);
		archiveButton = (ImageView) sentBar.findViewById(R.id.bbss_archive);

		// Whenever the adapter's items are replaced in this class, setDataList is called again
		// with the new list, which keeps the list view and the adapter in step.
		listView.setDataList(itemAdapter.getItems());
		listView.setAdapter(itemAdapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setDraggingListener(this);

		setClickListeners(notSentBar, R.id.bab_camera, R.id.bab_gallery, R.id.bab_pdf, R.id.bab_edit_docs,
				R.id.bab_send);
		setClickListeners(editNameBar, R.id.bbse_back, R.id.bbse_yes);
		setClickListeners(sentBar, R.id.bbss_del, R.id.bbss_copy_doc);
		archiveButton.setOnClickListener(this);
		sendStatusLayout.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		// Brings back the edit bar and dragging when the fragment was recreated in edit mode.
		if (editMode) {
			enterEditMode();
		}

		// The "move out of archive" icon appears only for archived documents. Documents in the
		// trash and unfiled documents show the plain archive icon.
		switch (mainDoc.getDocPlace()) {
		case IN_TRASH:
			archiveButton.setImageResource(R.drawable.sel_archive);
			break;
		case IN_ARCHIVE:
			archiveButton.setImageResource(R.drawable.sel_archive_out);
			break;
		case NONE:
		default:
			archiveButton.setImageResource(R.drawable.sel_archive);
			break;
		}

		// Fetches the stored document and chooses which bars are visible. This has to come after
		// the views above are found.
		reloadDoc();

		return v;
	}

	private void setupActionBar() {
		View actionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_single_doc, null);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));

		docNameEdit = (EditText) actionBarView.findViewById(R.id.asd_et_doc_name);
		docNameText = (TextView) actionBarView.findViewById(R.id.asd_tv_doc_name);
		editNameButton = (ImageView) actionBarView.findViewById(R.id.edit_doc_name);

		docNameText.setText(mainDoc.getName());
		docNameEdit.setOnEditorActionListener(this);
		editNameButton.setOnClickListener(this);
		actionBarView.findViewById(R.id.asd_iv_home).setOnClickListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// on the first call the menu is only remembered and set up later in onCreate
		if (menuCreated == null) {
			menuCreated = true;
			this.menu = menu;
			this.menuInflater = inflater;
		} else {
			initActionMenu(menu, inflater);
		}
	}

	/**
	 * A menu controller is created only for drafts, so a sent document keeps menuController null
	 * and later mode switches skip it. For example, an archived draft gets DOC_ARCHIVE, unless
	 * edit mode is on, in which case it gets DOC_EDIT.
	 */
	private void initActionMenu(Menu menu, MenuInflater inflater) {
		if (mainDoc.getStatus() == DeliveryStatus.IN_DRAFT) {
			MenuMode menuMode = MenuMode.DOC_BASE;
			switch (mainDoc.getDocPlace()) {
			case IN_TRASH:
				menuMode = MenuMode.DOC_TRASH;
				break;
			case IN_ARCHIVE:
				menuMode = MenuMode.DOC_ARCHIVE;
				break;
			case NONE:
			default:
				break;
			}
			menuController = new MenuController(menu, inflater, editMode ? MenuMode.DOC_EDIT : menuMode);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreate reads the three edit lists only when KEY_EDIT_MODE is true, so they are written
		// only in edit mode. The casts need the lists to be Serializable at runtime.
		super.onSaveInstanceState(outState);
		if (editMode) {
			outState.putBoolean(KEY_EDIT_MODE, true);
			outState.putString(KEY_MAIN_DOC_NAME, docNameEdit.getText().toString());
			outState.putSerializable(KEY_NOT_CHANGED_LIST, (Serializable) docsBackup);
			outState.putSerializable(KEY_LIST_DEL_ITEMS, (Serializable) deletedItems);
			outState.putSerializable(KEY_CHANGED_EDIT_LIST, (Serializable) itemAdapter.getItems());
		}
		// The document, the task id and the render flag are always saved, so a pending PDF render
		// can still be matched after recreation.
		outState.putSerializable(KEY_MAIN_DOC, mainDoc);
		outState.putInt(KEY_NOTIFICATION_KEY, pendingTaskId);
		outState.putBoolean(KEY_NOTIFICATION_LAUNCH, serviceRunning);
	}

	@Override
	public void onPause() {
		// Pausing switches off the progress indicator and stops tracking the render. pendingTaskId
		// is kept, so onActionResult can still cancel the notification.
		hideKeyboard();
		if (serviceRunning) {
			setProcessing(false);
			serviceRunning = false;
		}
		super.onPause();
	}

	/**
	 * Replaces mainDoc with a fresh copy fetched by id, then shows either the sent bar or the
	 * draft bar. If the query throws, the exception is printed and mainDoc keeps its previous
	 * value.
	 */
	private void reloadDoc() {
		try {
			mainDoc = dataBaseHelper.getMainDocDao().queryForId(mainDocId);
			// A restored edit keeps its own pages: removed ones stay out, the rest keep their new
			// positions until it is saved or cancelled.
			if (editMode)
				mainDoc.setDocsList(itemAdapter.getItems());
			itemAdapter.setItems(mainDoc.getDocsListList());
			listView.setDataList(itemAdapter.getItems());
			itemAdapter.notifyDataSetChanged();
			// A document that is no longer a draft always shows its status and the sent bar.
			if (mainDoc.getStatus() != DeliveryStatus.IN_DRAFT) {
				updateStatusViews();
				notSentBar.setVisibility(View.GONE);
				sentBar.setVisibility(View.VISIBLE);
			} else {
				// A draft shows the status area only once it has addressees.
				if (mainDoc.getAdressats().size() > 0) {
					updateStatusViews();
				} else {
					sendStatusLayout.setVisibility(View.GONE);
				}
				// In edit mode the edit bar takes the place of the draft bar.
				if (!editMode) {
					notSentBar.setVisibility(View.VISIBLE);
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the status text, the status icon and the recipients label from the document's
	 * DeliveryStatus, and makes the status area visible.
	 */
	private void updateStatusViews() {
		statusText.setText(getString(mainDoc.getStatus().getText()));
		statusText.setCompoundDrawablesWithIntrinsicBounds(mainDoc.getStatus().getPict(), 0, 0, 0);
		addresseeText.setText(PhotoUtils.getRecipientsLabel(mainDoc));
		sendStatusLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.m_add_photo:
			startCamera(mainDoc, true);
			break;

		case R.id.m_add_picture:
			pickImage();
			break;

		case R.id.m_add_pdf:
			pickPdf();
			break;

		case R.id.m_to_fax:
			SendToFaxDialog.newInstance(this, mainDoc.getDBId()).showDialog(getActivity().getSupportFragmentManager());
			break;

		case R.id.m_to_share:
			shareDoc();
			break;

		case R.id.m_to_edit:
			enterEditMode();
			break;

		case R.id.m_to_archive:
			moveDoc(MainDoc.DocumentPlace.IN_ARCHIVE);
			break;

		// moveDoc shows no toast for NONE, so the restore actions show their own toast here.
		case R.id.m_restore_archive:
			moveDoc(MainDoc.DocumentPlace.NONE);
			showToastResource(R.string.t_doc_from_arch);
			break;

		// Moving to the trash first asks for confirmation. onOperationConfirmed then calls
		// moveDoc.
		case R.id.m_to_trash:
			DocumentOperationDialog.newInstance(this, DocumentOperationDialog.DocumentOperation.MOVE_IN_TRASH_ONE)
					.showDialog(getFragmentManager());
			break;

		case R.id.m_restore_trash:
			moveDoc(MainDoc.DocumentPlace.NONE);
			showToastResource(R.string.t_doc_from_trash);
			break;

		case R.id.m_remove:
			removeDoc(true);
			break;

		case R.id.m_save:
			saveEdit();
			break;

		case R.id.m_cancel:
			cancelEdit();
			break;
		case R.id.m_information:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.m_information_value)));
			startActivity(browserIntent);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		final int vid = v.getId();
		switch (vid) {
		case R.id.bab_camera:
			startCamera(mainDoc, true);
			break;

		case R.id.bab_gallery:
			pickImage();
			break;

		case R.id.bab_pdf:
			pickPdf();
			break;

		case R.id.bab_edit_docs:
			enterEditMode();
			break;

		case R.id.bab_send:
			SendToFaxDialog.newInstance(this, mainDoc.getDBId()).showDialog(getActivity().getSupportFragmentManager());
			break;

		// In the trash, delete means permanent removal, which removeDoc(true) still confirms.
		// Anywhere else, delete moves the document to the trash after confirmation.
		case R.id.bbss_del:
			if (mainDoc.getDocPlace() == MainDoc.DocumentPlace.IN_TRASH)
				removeDoc(true);
			else
				DocumentOperationDialog.newInstance(this, DocumentOperationDialog.DocumentOperation.MOVE_IN_TRASH_ONE)
						.showDialog(getFragmentManager());

			break;

		// The archive button toggles: an archived document goes back to NONE, and any other
		// document goes into the archive.
		case R.id.bbss_archive:
			if (mainDoc.getDocPlace() == MainDoc.DocumentPlace.IN_ARCHIVE) {
				moveDoc(MainDoc.DocumentPlace.NONE);
				showToastResource(R.string.t_doc_from_arch);
			} else
				moveDoc(MainDoc.DocumentPlace.IN_ARCHIVE);
			break;

		case R.id.bbss_copy_doc:
			CopySendedDocDialog.newInstance(this, mainDoc).showDialog(getActivity().getSupportFragmentManager());
			break;

		// For a draft, tapping the status area opens the send dialog. Otherwise it lists the
		// recipients.
		case R.id.fdi_ll_status_send:
			if (mainDoc.getStatus() == DeliveryStatus.IN_DRAFT) {
				SendToFaxDialog.newInstance(this, mainDoc.getDBId())
						.showDialog(getActivity().getSupportFragmentManager());
			} else {
				AddresatDialog.newInstance(mainDoc.getAdressats()).showDialog(getFragmentManager());
			}
			break;

		case R.id.edit_doc_name:
			// If the name text is visible, tapping starts editing. If the edit field is visible,
			// tapping commits the name.
			toggleNameEdit(docNameText.getVisibility() == View.VISIBLE);
			break;

		case R.id.bbse_yes:
			saveEdit();
			break;

		case R.id.bbse_back:
			cancelEdit();
			break;

		case R.id.asd_iv_home:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	/**
	 * Works in two steps. With confirm true it only shows the dialog, and the confirmed
	 * REMOVE_TOTTALY_ONE operation calls back with confirm false to delete.
	 */
	private void removeDoc(boolean confirm) {
		if (confirm) {
			DocumentOperationDialog.newInstance(this, DocumentOperationDialog.DocumentOperation.REMOVE_TOTTALY_ONE)
					.showDialog(getFragmentManager());
		} else {
			setProcessing(true);
			// Deletion runs off the main thread. Afterwards the fragment pops itself, because its
			// document no longer exists.
			new Thread(new Runnable() {
				@Override
				public void run() {
					docStorage.deleteDoc(mainDoc);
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
	}

	/**
	 * Drops the queued deletions first, so the pages removed during editing keep their files and
	 * rows. It then renumbers the backup from 0, for example A, B, C becomes 0, 1, 2. The backup
	 * is written as the document's page list, and the adapter is reset to it on the main thread.
	 */
	private void cancelEdit() {
		setProcessing(true);
		deletedItems = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < docsBackup.size(); i++)
					docsBackup.get(i).setPosition(i);
				mainDoc.setDocsList(docsBackup);
				dataBaseHelper.updateMainDoc(mainDoc);
				handler.post(new Runnable() {
					@Override
					public void run() {
						itemAdapter.setItems(docsBackup);
						listView.setDataList(docsBackup);
						itemAdapter.notifyDataSetChanged();
						exitEditMode();
						setProcessing(false);
					}
				});
			}
		}).start();
	}

	/**
	 * docStorage.moveTo runs on the calling thread. The menu mode, the archive icon and the toast
	 * follow the target place, and saveRunnable then writes mainDoc in the background. Moving back
	 * to NONE shows no toast here.
	 */
	private void moveDoc(DocumentPlace place) {
		docStorage.moveTo(mainDoc, place);

		switch (place) {
		case IN_ARCHIVE:
			if (menuController != null) {
				menuController.setMode(MenuMode.DOC_ARCHIVE);
			}
			archiveButton.setImageResource(R.drawable.sel_archive_out);
			showToastResource(R.string.t_doc_to_arch);
			break;

		case IN_TRASH:
			if (menuController != null) {
				menuController.setMode(MenuMode.DOC_TRASH);
			}
			archiveButton.setImageResource(R.drawable.sel_archive);
			showToastResource(R.string.t_doc_to_trash);
			break;

		case NONE:
		default:
			if (menuController != null) {
				menuController.setMode(MenuMode.DOC_BASE);
			}
			archiveButton.setImageResource(R.drawable.sel_archive);
			break;

		}
		setProcessing(true);
		new Thread(saveRunnable).start();
	}

	/**
	 * The views leave edit mode at once. The background thread writes mainDoc with its current
	 * page list, then removes the files and rows of each deleted page.
	 */
	private void saveEdit() {
		hideKeyboard();
		setProcessing(true);
		setEditMode(false);
		editNameBar.setVisibility(View.GONE);
		notSentBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				dataBaseHelper.updateMainDoc(mainDoc);
				if (deletedItems != null && !deletedItems.isEmpty()) {
					try {
						for (ItemDoc doc : deletedItems) {
							doc.getImageFile().delete();
							// A page with a PDF title page loses only that file. Otherwise its
							// original picture file is deleted, if one exists.
							if (doc.getPdfTitlePagePath() != null)
								new File(doc.getPdfTitlePagePath()).delete();
							else if (doc.getOriginalStoragePath() != null)
								new File(doc.getOriginalStoragePath()).delete();
							dataBaseHelper.getItemDocDao().delete(doc);
						}
					} catch (SQLException ex) {
						ex.printStackTrace();
					}
					deletedItems = null;
				}
				editMode = false;

				// The menu and the archive button are views: they change on the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						switch (mainDoc.getDocPlace()) {
						case IN_TRASH:
							if (menuController != null) {
								menuController.setMode(MenuMode.DOC_TRASH);
							}
							archiveButton.setImageResource(R.drawable.sel_archive);
							break;
						case IN_ARCHIVE:
							if (menuController != null) {
								menuController.setMode(MenuMode.DOC_ARCHIVE);
							}
							archiveButton.setImageResource(R.drawable.sel_archive_out);
							break;
						case NONE:
						default:
							if (menuController != null) {
								menuController.setMode(MenuMode.DOC_BASE);
							}
							archiveButton.setImageResource(R.drawable.sel_archive);
							break;
						}
						setProcessing(false);
					}
				});
			}
		}).start();
	}

	private void pickImage() {
		// Request code 5544 sends the picked image to the gallery branch of onActivityResult.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 5544);
	}

	private void pickPdf() {
		Intent target = new Intent();
		target.setType("application/pdf");
		target.setAction(Intent.ACTION_GET_CONTENT);
		// Wrapped in a chooser. Request code 5542 sends the result to the PDF branch.
		startActivityForResult(Intent.createChooser(target, getString(R.string.pick_pdf)), 5542);
	}

	/**
	 * With true, copies the shown name into the field, puts the caret at the end and shows the
	 * keyboard. With false, commits the typed name to mainDoc, even if it is empty, and saves it
	 * through saveRunnable.
	 */
	private void toggleNameEdit(boolean edit) {
		if (edit) {
			String name = docNameText.getText().toString();
			docNameEdit.setText(name);
			docNameEdit.setSelection(name.length());
			editNameButton.setImageResource(R.drawable.sel_name_ok);
			docNameEdit.setVisibility(View.VISIBLE);
			docNameText.setVisibility(View.GONE);
			docNameEdit.requestFocus();
			showKeyboard();
		} else {
			String name = docNameEdit.getText().toString();
			docNameText.setText(name);
			mainDoc.setName(name);
			editNameButton.setImageResource(R.drawable.sel_name_edit);
			docNameText.setVisibility(View.VISIBLE);
			docNameEdit.setVisibility(View.GONE);
			setProcessing(true);
			new Thread(saveRunnable).start();
		}
	}

	private void exitEditMode() {
		// Only runs when the edit bar is visible, so calling it outside edit mode does nothing.
		if (editNameBar.getVisibility() == View.VISIBLE) {
			setEditMode(false);
			editNameBar.setVisibility(View.GONE);
			notSentBar.setVisibility(View.VISIBLE);
			editMode = false;
			switch (mainDoc.getDocPlace()) {
			case IN_TRASH:
				if (menuController != null) {
					menuController.setMode(MenuMode.DOC_TRASH);
				}
				archiveButton.setImageResource(R.drawable.sel_archive);
				break;
			case IN_ARCHIVE:
				if (menuController != null) {
					menuController.setMode(MenuMode.DOC_ARCHIVE);
				}
				archiveButton.setImageResource(R.drawable.sel_archive_out);
				break;
			case NONE:
			default:
				if (menuController != null) {
					menuController.setMode(MenuMode.DOC_BASE);
				}
				archiveButton.setImageResource(R.drawable.sel_archive);
				break;
			}
		}
	}

	/**
	 * A document without pages stays out of edit mode and shows a toast instead.
	 */
	private void enterEditMode() {
		if (mainDoc.getDocsList().size() == 0) {
			showToastResource(R.string.t_no_pages_to_edit);
		} else {
			// The snapshot is taken only on a real entry into edit mode. Re-entering after
			// recreation keeps the backup that onCreate restored.
			if (!editMode) {
				docsBackup = mainDoc.getDocsListList();
			}
			setEditMode(true);
			notSentBar.setVisibility(View.GONE);
			editNameBar.setVisibility(View.VISIBLE);
			editMode = true;
			if (menuController != null) {
				menuController.setMode(MenuMode.DOC_EDIT);
			}
		}
	}

	/**
	 * Changes only the adapter's editability and the dragging. Callers set the editMode field
	 * themselves.
	 */
	private void setEditMode(boolean edit) {
		itemAdapter.setEditable(edit);
		listView.setEnableDragging(edit);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (editMode) {
			showToastResource(R.string.t_get_out_editmode);
			return;
		}
		// Opens the tapped page in an ItemDocFragment and passes this fragment so the page view
		// can call back into it.
		replaceFragment(
				ItemDocFragment.newInstance(this, mainDoc.getDBId(), itemAdapter.getItems().get(position).getDBId()),
				this);
	}

	/**
	 * Adds one file Uri per page, taken from its storage name, so a three-page document shares
	 * three images. The extras also carry an app flag and the document's id.
	 */
	private void shareDoc() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(AppConstants.INTENT_FROM_APP_KEY, true);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_doc, mainDoc.getName()));
		shareIntent.putExtra(AppConstants.INTENT_DBID_KEY, mainDoc.getDBId());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (ItemDoc doc : mainDoc.getDocsListList()) {
			uris.add(Uri.fromFile(new File(doc.getStorageDocName())));
		}
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.i_share_doc)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed results skip every branch and go straight to the superclass.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 11111:
				// Rebuilds the list from the document's current pages.
				List<ItemDoc> items = mainDoc.getDocsListList();
				itemAdapter.setItems(items);
				listView.setDataList(items);
				itemAdapter.notifyDataSetChanged();
				break;

			case 5544:
				setProcessing(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String sourcePath;
						// Content URIs are resolved to a path. A path containing "http" is
						// downloaded to a temporary file first, and a path without a valid image
						// extension is rejected. Other schemes are read directly.
						if (data.getData().toString().startsWith("content")) {
							sourcePath = PhotoUtils.getPathFromIntent(data, getActivity());
							if (sourcePath != null && sourcePath.contains("http")) {
								sourcePath = PhotoUtils.downloadToTempFile(getActivity(), sourcePath);
							}
							if (!PhotoUtils.hasValidExtension(sourcePath, true)) {
								sourcePath = null;
							}
						} else {
							sourcePath = PhotoUtils.getImagePathFromIntent(data);
						}
						if (sourcePath == null) {
							postToastResource(R.string.t_error_reading_file);
						} else {
							// Two new file names in the app directory: a working copy and an
							// original. The source is copied to both.
							final String storagePath = PhotoUtils.getPhotoFaxDir(getActivity())
									+ PhotoUtils.generatePictureFileName();
							final String originalPath = PhotoUtils.getPhotoFaxDir(getActivity())
									+ PhotoUtils.generatePictureFileName();

							if (PhotoUtils.copyFileToDestinations(sourcePath, storagePath, originalPath)) {
								// The new page is not stored here. It goes to
								// ModifyPictureActivity together with the source path.
								final ItemDoc doc = createItemDoc(storagePath, originalPath, true);
								final String pathCopy = sourcePath;
								handler.post(new Runnable() {
									@Override
									public void run() {
										startActivity(ModifyPictureActivity.newIntent(getActivity(), mainDoc, doc,
												pathCopy, false, true, false));
										setProcessing(false);
									}
								});
							} else
								postToastResource(R.string.t_error_reading_file);
						}
					}
				}).start();

				break;

			case 5542:
				// The PDF path is resolved on the main thread. The render runs as a
				// PdfRenderRequest, and the progress indicator stays on until onActionResult or
				// onPause.
				String path = PhotoUtils.getPdfPathFromIntent(data, getActivity());
				if (path == null) {
					showToastResource(R.string.t_error_reading_file);
				} else {
					setProcessing(true);
					serviceRunning = true;
					pendingTaskId = new PdfRenderRequest(getActivity(), mainDoc, path, true, true).startRendering();
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callable from background threads. It switches off processing and shows the toast on the main
	 * thread.
	 */
	private void postToastResource(final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setProcessing(false);
				showToastResource(resId);
			}
		});
	}

	@Override
	protected void onActionResult(final Serializable result, String resultActuion) {
		super.onActionResult(result, resultActuion);
		// The render result carries the id of the document it rendered into. Only a match clears
		// the render state, cancels the notification and reloads the pages, but processing is
		// switched off either way.
		if (PdfRenderRequest.resultActionName.equals(resultActuion)) {
			PdfRenderRequest prr = (PdfRenderRequest) result;
			if (((Integer) prr.getResult()).intValue() == mainDoc.getDBId()) {
				serviceRunning = false;
				NotificationHelper.getInstance(getActivity()).cancel(pendingTaskId);
				reloadDoc();
				pendingTaskId = -1;
			}
			setProcessing(false);
		}
	}

	@Override
	protected void registerActions(IntentFilter filter) {
		super.registerActions(filter);
		filter.addAction(PdfRenderRequest.resultActionName);
	}

	/**
	 * The position equals the current page count, so the page goes last. For example, a document
	 * with 4 pages gets position 4. Pictures also record the path of their original copy.
	 */
	private ItemDoc createItemDoc(String path, String originalPath, boolean isPicture) {
		ItemDoc doc = new ItemDoc(path, mainDoc);
		doc.setPosition(mainDoc.getDocsList().size());
		if (isPicture) {
			doc.setType(Type.PICTURE);
			doc.setOriginalStoragePath(originalPath);
		} else {
			doc.setType(Type.PDF);
		}
		return doc;
	}

	/**
	 * Called from a page view. The page is only remembered here, and removal waits for the
	 * DELETE_ITEM confirmation.
	 */
	@Override
	public void onDeleteClicked(ItemDoc doc) {
		itemToDelete = doc;
		DocumentOperationDialog.newInstance(this, DocumentOperationDialog.DocumentOperation.DELETE_ITEM)
				.showDialog(getFragmentManager());
	}

	/**
	 * Returns true only when nothing is left to close. Back first cancels an edit, or leaves
	 * renaming without saving the typed name.
	 */
	@Override
	public boolean allowsBack() {
		boolean result = false;
		if (editMode) {
			cancelEdit();
		} else {
			if (docNameEdit.getVisibility() == View.VISIBLE) {
				editNameButton.setImageResource(R.drawable.sel_name_edit);
				docNameText.setVisibility(View.VISIBLE);
				docNameEdit.setVisibility(View.GONE);
			} else
				result = true;
		}
		return result;
	}

	@Override
	public void refresh() {

	}

	/**
	 * Reloads the document. Once it is sent, the menu is cleared and its controller dropped, so
	 * later mode switches skip it. The name view is refreshed from the reloaded copy.
	 */
	@Override
	public void onSendStateChanged(boolean send) {
		reloadDoc();
		if (send && menuController != null) {
			menuController.clearMenu();
			menuController = null;
		}
		docNameText.setText(mainDoc.getName());
	}

	/**
	 * In the background, fetches the document again and renumbers its pages from 0 to close any
	 * gaps, for example 0, 2, 3 becomes 0, 1, 2. It then writes the pages and the document, and
	 * refreshes the adapter on the main thread.
	 */
	@Override
	public void onUpdateRequired() {
		setProcessing(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mainDoc = dataBaseHelper.getMainDocDao().queryForId(mainDocId);
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				final List<ItemDoc> items = mainDoc.getDocsListList();
				for (int i = 0; i < items.size(); i++) {
					ItemDoc doc = items.get(i);
					doc.setPosition(i);
				}
				try {
					dataBaseHelper.updateItemDocs(items);
					dataBaseHelper.updateMainDoc(mainDoc);
				} catch (Exception e) {
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						itemAdapter.setItems(items);
						itemAdapter.notifyDataSetChanged();
						setProcessing(false);
					}
				});
			}
		}).start();
	}

	/**
	 * Called after a drag. setPosition returns whether the value changed. For example, moving the
	 * item at index 3 to index 1 changes indices 1 to 3, so three pages are written. With no
	 * change, processing stops at once and no thread starts.
	 */
	@Override
	public void saveItemPositions() {
		setProcessing(true);
		final List<ItemDoc> items = itemAdapter.getItems();
		final List<ItemDoc> changed = new ArrayList<ItemDoc>();
		// only items whose position actually changed are written back
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).setPosition(i)) {
				changed.add(items.get(i));
			}
		}
		if (changed.isEmpty()) {
			setProcessing(false);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					dataBaseHelper.updateItemDocs(changed);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						setProcessing(false);
					}
				});
			}
		}).start();
	}

	/**
	 * Done commits the name and hides the keyboard. Other actions return false, so the default
	 * handling goes on.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			toggleNameEdit(false);
			hideKeyboard();
			result = true;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Uses the window token of the name field to close the soft keyboard.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(docNameEdit.getWindowToken(), 0);
	}

	/**
	 * Asks for the keyboard implicitly, right after the name field has taken focus.
	 */
	private void showKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
				InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * Runs each action once the user confirms it in DocumentOperationDialog.
	 */
	@Override
	public void onOperationConfirmed(DocumentOperation operation) {
		switch (operation) {
		case MOVE_IN_TRASH_ONE:
			moveDoc(DocumentPlace.IN_TRASH);
			break;
		case REMOVE_TOTTALY_ONE:
			removeDoc(false);
			break;
		// The page leaves the document's list and joins deletedItems, and pages after it are
		// renumbered from its old position. For example, deleting position 1 of 4 gives the next
		// two pages positions 1 and 2. Nothing reaches the database until saveEdit.
		case DELETE_ITEM:
			if (itemToDelete == null) {
				showToastResource(R.string.t_error_working_file);
			} else {
				itemsChanged = true;
				if (deletedItems == null)
					deletedItems = new ArrayList<ItemDoc>();
				deletedItems.add(itemToDelete);
				int pos = itemToDelete.getPosition();
				mainDoc.getDocsList().remove(itemToDelete);
				List<ItemDoc> items = mainDoc.getDocsListList();
				for (int i = pos; i < items.size(); i++)
					items.get(i).setPosition(i);
				itemAdapter.setItems(items);
				listView.setDataList(items);
				itemAdapter.notifyDataSetChanged();
				itemToDelete = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by moveDoc and toggleNameEdit, which switch processing on before starting it. It
	 * writes mainDoc and then switches processing off on the main thread.
	 */
	private Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			dataBaseHelper.updateMainDoc(mainDoc);
			handler.post(new Runnable() {
				@Override
				public void run() {
					setProcessing(false);
				}
			});
		}
	};

	private void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Looks up the string resource and shows it as a short toast.
	 */
	private void showToastResource(int resId) {
		showToast(getString(resId));
	}
}
