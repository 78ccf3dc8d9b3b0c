/*
 * Shows the user's fax documents as a list that can be filtered, searched and multi-selected, and
 * creates new documents from the camera, the gallery, a PDF or an empty draft. Each load runs
 * docLoader on a worker thread and posts the result to the main thread through handler. There, the
 * adapter gets the new list and updateListTask or refreshViewTask redraws the title, the empty
 * view, the spinner and the pull-to-refresh state. A sync (from pull-to-refresh, the timer, the
 * settings popup or refresh) starts service requests for fax statuses and the balance. Their
 * answers arrive as broadcast actions in onActionResult, which merges the updated documents into
 * the list. The selection state switches between the bottom bar and its click area and sets the
 * menu mode.
 */
package ru.melvizo.photofax.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.activity.ModifyPictureActivity;
import ru.melvizo.photofax.adapter.MainDocAdapter;
import ru.melvizo.photofax.controller.DocumentListManager;
import ru.melvizo.photofax.controller.MenuController;
import ru.melvizo.photofax.controller.NotificationHelper;
import ru.melvizo.photofax.dialog.CopySendedDocDialog;
import ru.melvizo.photofax.dialog.DocsFilterPopup;
import ru.melvizo.photofax.dialog.DocumentOperationDialog;
import ru.melvizo.photofax.dialog.MergeDocumentDialog;
import ru.melvizo.photofax.dialog.SearchPopup;
import ru.melvizo.photofax.dialog.SettingsPopup;
import ru.melvizo.photofax.model.FilterType;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.service.PdfRenderRequest;
import ru.melvizo.photofax.soaprequest.BalanceRequest;
import ru.melvizo.photofax.soaprequest.FaxListStatusRequest;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.PhotoUtils;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class DocumentListFragment extends BaseAppFragment implements View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, MainDocAdapter.SelectionListener, MainActivity.FragmentBackHandler, DocumentOperationDialog.OperationListener, DocsFilterPopup.FilterListener, CopySendedDocDialog.CopyListener, MergeDocumentDialog.MergeListener, SearchPopup.SearchListener, SettingsPopup.SettingsActions, OnRefreshListener {
	/**
	 * The class name is used as a prefix so these saved-state keys cannot clash with keys other
	 * classes put in the same Bundle.
	 */
	private final static String className = DocumentListFragment.class.getName();
	private final static String EXTRA_DOCUMENT_TYPE = className + "EXTRA_DOCUMENT_TYPE";
	private final static String EXTRA_NOTIFICATION_KEY = className + "EXTRA_NOTIFICATION_KEY";
	private final static String EXTRA_NOTIFICATION_LAUNCH = className + "EXTRA_NOTIFICATION_LAUNCH";
	
	private Menu optionsMenu;
	private MenuInflater menuInflater;
	private MenuController menuController;
	/**
	 * Three states coordinate onCreate and onCreateOptionsMenu. Null means neither has run. True
	 * means the menu arrived first and was stored. False means onCreate ran first, so the menu
	 * controller is built as soon as the menu comes.
	 */
	private Boolean menuCreated;

	/**
	 * Holds the current filter or search and answers counts for it, so updateTitle and
	 * updateEmptyView read their numbers from here rather than from the adapter.
	 */
	private DocumentListManager docLoader;
	private MainDocAdapter adapter;

	private TextView titleView;
	private ListView listView;
	private View emptyView;
	private View bottomBar;
	private View bottomBarClickArea;
	private ImageView archiveButton;
	private PullToRefreshLayout pullToRefresh;

	private DocsFilterPopup documentPopup;
	private SettingsPopup cabinetPopup;
	private SearchPopup searchPopup;
	/**
	 * Non-null only while auto sync is running; onStop and onAutoSyncChanged cancel it and set it
	 * back to null.
	 */
	private Timer autoSyncTimer;

	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs where views and
	 * the adapter may be touched.
	 */
	private Handler handler;

	/**
	 * Null means search results are shown: updateTitle, updateEmptyView and onSelectionEmpty all
	 * treat null as search mode.
	 */
	private FilterType listFilter;

	/**
	 * The thread of the first reload. syncFaxStatus joins it, so pending fax ids are read only
	 * after that load has finished, and then clears it.
	 */
	private Thread syncThread;
	/**
	 * Id returned by PdfRenderRequest.startRendering, used to cancel its notification when the
	 * render result arrives; 0 means no render is pending.
	 */
	private int pendingRequestId;
	private boolean pdfRenderPending;
    /**
     * Set when a sync found no pending faxes, so the balance answer alone has to finish the sync
     * by running finishSyncTask.
     */
    private boolean balanceRequested;
    /**
     * Reset at the start of each fax sync and set when a balance arrives; the error branch of
     * onActionResult uses it to decide whether the sync still needs finishing.
     */
    private boolean balanceLoaded;

	/**
	 * Applies the filter on a worker thread; the adapter takes the list, and the UI update runs,
	 * on the main thread, where the ListView reads the adapter.
	 */
	private Runnable loadDocsTask = new Runnable() {
		@Override
		public void run() {
			final List<MainDoc> docs = docLoader.setFilter(listFilter);
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.setDocs(docs);
					// The full rebind in updateListTask is used here because the filter changed
					// and the whole list is different.
					updateListTask.run();
				}
			});
		}
	};
	
    /**
     * Loads the current filter's documents on a worker thread, then merges them into the adapter
     * and refreshes the view on the main thread.
     */
    private Runnable finishSyncTask = new Runnable() {
        @Override
        public void run() {
            // The load is padded to at least one second: if loadFilter takes 300 ms, diff is 300
            // and the thread sleeps 700 ms; an interrupt only ends the wait early.
            long time = System.currentTimeMillis();
            final List<MainDoc> docs = docLoader.loadFilter(listFilter);
            // The left operand reads the old time before the assignment stores the new one, so the
            // difference is negative and Math.abs makes it the elapsed milliseconds.
            long diff = Math.abs(time - (time = System.currentTimeMillis()));
            if (diff < 1000) {
                try {Thread.sleep(1000 - diff);} catch (InterruptedException e) {}
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // mergeFrom folds the fresh documents into the existing list instead of
                    // replacing it, so the rows and the selection stay in place during a sync.
                    adapter.mergeFrom(docs);
                    refreshViewTask.run();
                }
            });
        }
    };
    
	/**
	 * Full reload that replaces the adapter's contents; used for the first load and after any
	 * create, move, delete, copy, merge or PDF render.
	 */
	private Runnable reloadTask = new Runnable() {
		@Override
		public void run() {
			final List<MainDoc> docs = docLoader.loadFilter(listFilter);
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.replaceDocs(docs);
					refreshViewTask.run();
				}
			});
		}
	};

	/**
	 * Same merge as finishSyncTask but without the minimum delay; started only after fax statuses
	 * were applied and changed something.
	 */
	private Runnable fetchFaxListTask = new Runnable() {
		@Override
		public void run() {
			final List<MainDoc> docs = docLoader.loadFilter(listFilter);
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.mergeFrom(docs);
					refreshViewTask.run();
				}
			});
		}
	};

	/**
	 * Main-thread redraw after a filter change: the adapter is detached and attached again so the
	 * ListView drops its old rows before notifying.
	 */
	private Runnable updateListTask = new Runnable() {
		@Override
		public void run() {
			updateTitle();
			listView.setAdapter(null);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			setProcessing(false);
			finishRefresh();
		}
	};
	
	/**
	 * Lighter redraw that keeps the adapter bound and only notifies it, used after merges and full
	 * reloads.
	 */
	private Runnable refreshViewTask = new Runnable() {
        @Override
        public void run() {
            updateTitle();
            adapter.notifyDataSetChanged();
            updateEmptyView();
            setProcessing(false);
            finishRefresh();
        }
    };
    
	public static DocumentListFragment newInstance() {
		return new DocumentListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A search is never saved (listFilter is null then), so a fragment recreated during a
		// search comes back showing ALL.
		if (savedInstanceState != null) {
			pendingRequestId = savedInstanceState.getInt(EXTRA_NOTIFICATION_KEY, 0);
			pdfRenderPending = savedInstanceState.getBoolean(EXTRA_NOTIFICATION_LAUNCH, false);
			int filterType = savedInstanceState.getInt(EXTRA_DOCUMENT_TYPE, FilterType.ALL.ordinal());
			listFilter = FilterType.values()[filterType];
		} else {
			listFilter = FilterType.ALL;
		}
		
		// These objects must exist before onCreateView starts the first reloadTask, which uses
		// docLoader, handler and adapter.
		docLoader = new DocumentListManager(dataBaseHelper, getActivity());
		handler = new Handler();
		adapter = new MainDocAdapter(getActivity(), this);
		documentPopup = new DocsFilterPopup(getActivity(), this);
		searchPopup = new SearchPopup(getActivity(), this);
		// Dismissing the search popup calls onDismiss, which hides the soft keyboard the query
		// field opened.
		searchPopup.setOnDismissListener(this);
		cabinetPopup = new SettingsPopup(getActivity(), this);
		
		// the options menu was handed over before onCreate
		if (menuCreated != null) {
			createOptionsMenuState(optionsMenu, menuInflater);
		} else {
			// False tells onCreateOptionsMenu that onCreate already ran, so it builds the menu
			// controller at once.
			menuCreated = false;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createActionBar();

		View v = inflater.inflate(R.layout.fragment_doc_list, null);
		listView = (ListView) v.findViewById(R.id.dl_list);
		emptyView = v.findViewById(R.id.dl_empty_docs);
		bottomBar = v.findViewById(R.id.bottom_bar);
		bottomBarClickArea = v.findViewById(R.id.bottom_bar_click);
		archiveButton = (ImageView) v.findViewById(R.id.bab_archive);
		pullToRefresh = (PullToRefreshLayout) v.findViewById(R.id.pull_to_refresh);
		// Pull-to-refresh is only wired up for a logged-in user; without it the layout is still
		// shown and finishRefresh swallows the failure.
		if (mSettings.getLogin() != null) {
            ActionBarPullToRefresh.from(getActivity())
            .allChildrenArePullable()
            .listener(this)
            .setup(pullToRefresh);
		}
		
		listView.setAdapter(adapter);
		
		// No document is selected yet, so the normal bottom bar is shown and the selection click
		// area stays hidden until onSelectionEmpty reports a selection.
		bottomBarClickArea.setVisibility(View.GONE);
		archiveButton.setImageResource(R.drawable.sel_archive);
		archiveButton.setOnClickListener(this);

		listView.setOnItemClickListener(this);

		// Each listed id is routed to onClick, including the first-scan button of the empty view.
		setClickListeners(v, 
				R.id.dl_first_scan,
				R.id.bab_camera, R.id.bab_gallery, R.id.bab_pdf, R.id.bab_plus, R.id.bab_del, R.id.bab_merge, R.id.bab_share, R.id.bab_duplicate);

		// The timer is started on every view creation; onStop cancels it.
		if (mSettings.isAutoSync()) {
			startAutoSync();
		}

		// The spinner stays on until reloadTask's posted refreshViewTask turns it off.
		setProcessing(true);
		
		// Kept in syncThread so a sync started right away waits for this first load.
		syncThread = new Thread(reloadTask);
		syncThread.start();
		
		return v;
	}

	@SuppressLint("NewApi")
    private void createActionBar() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_main, null);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		titleView = (TextView) view.findViewById(R.id.ab_document);
		
        // The menu divider is shown on API 11 to 13 always and on API 14 and later only when the
        // device has no hardware menu key; on API 10 and below it stays hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || !ViewConfiguration.get(getActivity()).hasPermanentMenuKey())) {
            view.findViewById(R.id.ab_menu_div).setVisibility(View.VISIBLE);
        }
        
		titleView.setOnClickListener(this);
		view.findViewById(R.id.ab_cabinet).setOnClickListener(this);
		view.findViewById(R.id.ab_search).setOnClickListener(this);
	}

	@Override
	public void refresh() {
		// Only an auto-sync user gets a sync on refresh; otherwise the list is left as it is.
		if (mSettings.isAutoSync()) {
			onSync();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// The menu came before onCreate: it is stored, and onCreate builds the controller later
		// from optionsMenu and menuInflater.
		if (menuCreated == null) {
			menuCreated = true;
			optionsMenu = menu;
			menuInflater = inflater;
		} else {
			createOptionsMenuState(menu, inflater);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// In search mode there is no filter to save, so onCreate falls back to ALL.
		if (listFilter != null) {
			bundle.putInt(EXTRA_DOCUMENT_TYPE, listFilter.ordinal());				
		}
		bundle.putInt(EXTRA_NOTIFICATION_KEY, pendingRequestId);
		bundle.putBoolean(EXTRA_NOTIFICATION_LAUNCH, pdfRenderPending);
	}
	
	@Override
	public void onPause() {
	    // An unfinished PDF render does not keep the spinner running past pause; pendingRequestId
	    // is kept so the render's notification can still be cancelled when its result arrives.
	    if (pdfRenderPending) {
	        setProcessing(false);
            pdfRenderPending = false;	        
	    }
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops the periodic sync while the fragment is not visible.
		if (autoSyncTimer != null) {
			autoSyncTimer.cancel();
			autoSyncTimer = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.m_to_merge:
			mergeDocs();
			break;
			
		case R.id.m_restore_archive:
		// Both restore actions move the selection back to NONE without asking; moving to trash and
		// removing ask for confirmation first.
		case R.id.m_restore_trash:
			moveDocs(MainDoc.DocumentPlace.NONE, false);
			break;
			
		case R.id.m_to_duplicate:
			duplicateDocs();
			break;
			
		case R.id.m_to_archive:
			moveDocs(MainDoc.DocumentPlace.IN_ARCHIVE, false);
			break;
			
		case R.id.m_to_share:
			shareDocs();
			break;
			
		case R.id.m_to_trash:
			moveDocs(MainDoc.DocumentPlace.IN_TRASH, true);
			break;
			
		case R.id.m_remove:
			removeDocs(true);
			break;
			
		case R.id.m_new_item_photo:
			newPhotoDocument();
			break;
			
		case R.id.m_new_item_picture:
			pickImage();
			break;
			
		case R.id.m_new_item_pdf:
			pickPdf();
			break;
			
		case R.id.m_new_item_empty:
			newEmptyDocument();
			break;
			
		case R.id.m_to_login:
			onLogin();
			break;
			
		case R.id.m_settings:
			onOpenSettings();
			break;
			
			case R.id.m_information:
			// Opens the address held in the string resource with whatever app handles ACTION_VIEW.
			Intent i= new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.m_information_value)));
			startActivity(i);
		break;

		default:
			// Ids not handled here go to the superclass; handled ones return true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ab_document: 
			// Counts are read again each time the filter popup opens, so they reflect the latest
			// moves and deletes.
			documentPopup.updateCounts(docLoader.getCounts());
		    documentPopup.showAsDropDown(v);
		    break;
		    
		case R.id.ab_search: 
			searchPopup.showAsDropDown(v);
		    break;
		    
		case R.id.ab_cabinet: 
			cabinetPopup.showAsDropDown(v);
		    break;
		    
		case R.id.bab_merge:
			mergeDocs();
			break;
        
		case R.id.bab_del:
		    // In the trash the delete button removes documents for good; anywhere else it moves
		    // them to the trash. Both paths confirm first.
		    if (listFilter == FilterType.TRASH) {
		    	removeDocs(true);
		    } else {
		    	moveDocs(MainDoc.DocumentPlace.IN_TRASH, true);
		    }
			break;
			
		case R.id.bab_duplicate:
			duplicateDocs();
			break;
			
		case R.id.bab_share:
			shareDocs();
			break;

		case R.id.bab_archive:
			// The archive button toggles: in the archive it moves documents out to NONE, elsewhere
			// it archives them.
			if (listFilter == FilterType.ARCHIVE) {
				moveDocs(MainDoc.DocumentPlace.NONE, false);
			} else {
				moveDocs(MainDoc.DocumentPlace.IN_ARCHIVE, false);
			}
			break;

		case R.id.bab_camera:
		case R.id.dl_first_scan:
			newPhotoDocument();
			break;
			
		case R.id.bab_plus:
			newEmptyDocument();
			break;
			
		case R.id.bab_gallery:
			pickImage();
			break;
			
		case R.id.bab_pdf:
			pickPdf();
			break;
			
		default: super.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes adapter.getDocs(), so the list the ListView shows must be the adapter's
		// current list.
		replaceFragment(MainDocFragment.newInstance(adapter.getDocs().get(position)), this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed pickers are ignored, and such results are not passed to the
		// superclass either.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			
			// Request code of pickImage; the work runs on a thread because the image may have to
			// be downloaded and is always copied.
			case 5544: 
				setProcessing(true);

				new Thread(new Runnable() {						
					@Override
					public void run() {
						String realPathOfImage = null;
						// Content URIs are resolved to a path, downloaded first if the path is a
						// web address, and dropped if the extension is not accepted; other URIs
						// are read straight from the intent.
						if (data.getData().toString().startsWith("content")) {
							realPathOfImage = PhotoUtils.getPathFromIntent(data, getActivity());
							if (realPathOfImage != null && realPathOfImage.contains("http")) {
								realPathOfImage = PhotoUtils.downloadToTempFile(getActivity(), realPathOfImage);
							}
							if (!PhotoUtils.hasValidExtension(realPathOfImage, true)) {
								realPathOfImage = null;
							}
						} else {
							realPathOfImage = PhotoUtils.getImagePathFromIntent(data);
						}

						if (realPathOfImage != null) {
							String photoFaxDir = PhotoUtils.getPhotoFaxDir(getActivity());
							// Two fresh names: the picture is copied to both, one becoming the
							// item's storage file and the other its original copy.
							String storageName = photoFaxDir + PhotoUtils.generatePictureFileName();
							String originalName = photoFaxDir + PhotoUtils.generatePictureFileName();

							if (PhotoUtils.copyFileToDestinations(realPathOfImage, storageName, originalName)) {
								// The document is written to the database on this worker thread,
								// named after the source file without its extension.
								final MainDoc doc = createDocument(storageName, originalName, realPathOfImage, ItemDoc.Type.PICTURE);
								final String imagePath = realPathOfImage;
								
								// The editor is started and the spinner stopped on the main
								// thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										startActivity(ModifyPictureActivity.newIntent(getActivity(), doc, doc.getFirstItemDoc(), imagePath, false, false, false));
										setProcessing(false);
									}
								});
							} else {
								// Both failure branches end the same way, through reportError,
								// since this code runs off the main thread.
								reportError(R.string.t_error_reading_file);								
							}
						} else {
							reportError(R.string.t_error_reading_file);
						}
					}
				}).start();

				break;
			// Request code of pickPdf. Rendering is done by PdfRenderRequest, and the spinner
			// stays on until its result action reaches onActionResult.
			case 5542:
				String path = PhotoUtils.getPdfPathFromIntent(data, getActivity());
				if (path != null) {
					setProcessing(true);
					pdfRenderPending = true;
					PdfRenderRequest request = new PdfRenderRequest(getActivity(), new MainDoc(), path, true, true);
					pendingRequestId = request.startRendering();
				} else {
					showToastRes(R.string.t_error_reading_file);
				}
				break;
				
			default: super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Can be called from any thread: the spinner and toast changes are posted to the main thread.
	 */
	private void reportError(final int resId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setProcessing(false);
				showToastRes(resId);
			}
		});
	}

	@Override
	protected void onActionResult(final Serializable result, String action) {
		// Statuses are applied off the main thread. The list is reloaded only when
		// applyFaxStatuses reports a change, and that reload is started from the main thread
		// through handler.
		if (action.equals("com.ashberrysoft.photofax.ACTION_GET_FAX_LIST_STATUS")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (docLoader.applyFaxStatuses(((FaxListStatusRequest)result).getResult())) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								new Thread(fetchFaxListTask).start();
							}
						});
					}
				}
			}).start();

		} else if (action.equals("com.ashberrysoft.photofax.ACTION_GET_BALANCE")) {
            mApp.getSettings().setBalance(((BalanceRequest)result).getResult());
            // the popup shows the balance it was built with: built again to show the new one
            cabinetPopup = new SettingsPopup(getActivity(), this);
            balanceLoaded = true;
            // A sync with no pending faxes ends here: finishSyncTask merges the list and stops the
            // spinner and pull-to-refresh. Otherwise only the spinner is stopped.
            if (balanceRequested) {
                balanceRequested = false;
                new Thread(finishSyncTask).start();
            } else {
                setProcessing(false);
            }

		} else if (action.equals(PdfRenderRequest.resultActionName)) {
			// The rendered PDF became a new document, so the whole list is reloaded and the
			// render's notification is cancelled.
			new Thread(reloadTask).start();
			pdfRenderPending = false;
			
			NotificationHelper.getInstance(getActivity()).cancel(pendingRequestId);
			pendingRequestId = 0;

        } else if (action.equals("com.ashberrysoft.photofax.ACTION_ERROR")) {
            // If the error came while the balance was still awaited in this sync, finishSyncTask
            // still runs so the spinner and pull-to-refresh do not hang.
            if (balanceRequested || !balanceLoaded) {
                balanceRequested = false;
                new Thread(finishSyncTask).start();
            } else {
                setProcessing(false);
            }
                
        } else {
			setProcessing(false);
			super.onActionResult(result, action);
			
		}
	}

	@Override
	protected void registerActions(IntentFilter filter) {
		// Each action registered here has its own branch in onActionResult.
		filter.addAction("com.ashberrysoft.photofax.ACTION_GET_FAX_LIST_STATUS");
		filter.addAction("com.ashberrysoft.photofax.ACTION_GET_BALANCE");
		filter.addAction(PdfRenderRequest.resultActionName);
		filter.addAction("com.ashberrysoft.photofax.ACTION_ERROR");
	}

	@Override
	public void onSearchSubmitted(String query) {
		// A null query is ignored. A result clears listFilter to mark search mode. The empty view
		// is hidden only when something was found; an empty result leaves visibility unchanged.
		if (query != null) {
			List<MainDoc> list = docLoader.search(query);
			if (list.size() > 0) {
				pullToRefresh.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			listFilter = null;
			titleView.setText(getString(R.string.d_search, query, list.size()));
			adapter.replaceDocs(list);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSelectionEmpty(boolean isEmpty) {
		// No selection: the normal bottom bar comes back and the menu returns to its base or login
		// mode.
		if (isEmpty) {
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarClickArea.setVisibility(View.GONE);
			if (menuController != null) {
				menuController.setMode(mSettings.getLogin() != null ? MenuController.MenuMode.LIST_BASE : MenuController.MenuMode.LIST_LOGIN);
			}
		} else {
			bottomBarClickArea.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.GONE);
			
			if (menuController != null) {
				// Search results get the same selection menu as ordinary filters; only the archive
				// and trash filters differ.
				if (listFilter == null) {
					menuController.setMode(MenuController.MenuMode.LIST_SELECTED);
					archiveButton.setImageResource(R.drawable.sel_archive);
				} else {
					switch (listFilter) {
					case ARCHIVE: 
						menuController.setMode(MenuController.MenuMode.LIST_ARCHIVE);
						archiveButton.setImageResource(R.drawable.sel_archive_out);
						break;
						
					case TRASH: 
						menuController.setMode(MenuController.MenuMode.LIST_TRASH);
						archiveButton.setImageResource(R.drawable.sel_archive);
						break;
						
					default:
						menuController.setMode(MenuController.MenuMode.LIST_SELECTED);
						archiveButton.setImageResource(R.drawable.sel_archive);
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean allowsBack() {
		// Back leaves the screen only when nothing is selected; otherwise it clears the selection
		// and is consumed.
		if (bottomBar.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			adapter.clearChecked();
			return false;
		}
	}

	@Override
	public void onOperationConfirmed(DocumentOperationDialog.DocumentOperation operation) {
		// Confirmed operations call back with confirm false, so the dialog is not shown again.
		switch (operation) {
		case MOVE_IN_TRASH_FEW: moveDocs(MainDoc.DocumentPlace.IN_TRASH, false); break;
		case REMOVE_TOTTALY_FEW: removeDocs(false); break;
		default: break;
		}
	}

	@Override
	public void onOpenSettings() {
		replaceFragment(SettingsFragment.newInstance(), this);
	}

	@Override
	public void onLogout() {
		mSettings.clearCredentials();
		replaceFragment(MainFragment.newInstance(), null);
	}

	@Override
	public void onLogin() {
		try {
			// popBackStack is asynchronous, so the count does not shrink during the loop and one
			// pop is issued per entry; any exception is ignored.
			for (int i=0; i<getFragmentManager().getBackStackEntryCount(); i++)
				getFragmentManager().popBackStack();
		} catch (Exception e) {}
		// empty stack and replace MainFragment
		replaceFragment(MainFragment.newInstance(), null);
	}

	@Override
	public void onAutoSyncChanged(boolean selected) {
		// The setting is saved first, then the timer is started or cancelled to match.
		mSettings.setAutoSync(selected);

		if (selected) {
			startAutoSync();
		} else if (autoSyncTimer != null) {
			autoSyncTimer.cancel();
			autoSyncTimer = null;
		}
	}

	@Override
	public void onSync() {
		// Both requests run in parallel; their answers come back through onActionResult.
		syncFaxStatus();
		fetchBalance();
	}

	@Override
	public void onCopyFinished() {
		// Copy and merge dialogs change the database, so the list is fully reloaded.
		setProcessing(true);
		new Thread(reloadTask).start();
	}

	@Override
	public void onDocumentMerged() {
		setProcessing(true);
		new Thread(reloadTask).start();
	}

	@Override
	public void onDismiss() {
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void onRefreshStarted(View view) {
		// Pull-to-refresh runs the same sync as the timer and the settings popup.
		onSync();
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	private void showToastRes(int msg) {
		showToast(getString(msg));
	}

	private void updateTitle() {
		// Exceptions are swallowed, so a title update that fails, for example because the fragment
		// is no longer attached, does not abort the redraw.
		try {
			String caption;
			
			if (listFilter == null) {
				caption = getString(R.string.d_search, docLoader.getSearchQuery(), docLoader.countFor(listFilter));
			} else {
				// A filter whose count is 3 shows its label followed by " (3)".
				caption = String.format("%s (%s)", getString(listFilter.getLabelRes()), docLoader.countFor(listFilter));
			}

			titleView.setText(caption);
		} catch (Exception e) {}
	}

	private void finishRefresh() {
		try {
			// Fails when pull-to-refresh was never set up because no user is logged in; the
			// failure is ignored.
			pullToRefresh.setRefreshComplete();
		} catch (Exception e) {}
	}
	
	private void updateEmptyView() {
		// Search mode never shows the empty view; it only hides it when there are results.
		if (listFilter == null) {
			if (docLoader.countFor(listFilter) > 0) {
				pullToRefresh.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}						
		} else {
			switch (listFilter) {
			// Archive and trash always show the list, even when empty; the first-scan empty view
			// appears only for the other filters.
			case ARCHIVE: 
			case TRASH:
				pullToRefresh.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				break;
				
			default:
				if (docLoader.countFor(listFilter) > 0) {
					pullToRefresh.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
					pullToRefresh.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	private void startAutoSync() {
		autoSyncTimer = new Timer("ru.example.photofax.AutoSyncTimer");
		// First run after 300000 ms (five minutes), then every five minutes.
		autoSyncTimer.schedule(new TimerTask() {							
			@Override
			public void run() {
				// Runs on the timer thread; onSync only starts a worker thread and service
				// requests, so no view is touched here.
				onSync();
			}
		}, 300000L, 300000L);
	}

	@Override
	public void onFilterSelected(FilterType filter) {
		// Changing the filter resets the menu and the archive icon to their unselected state
		// before the new list loads.
		setProcessing(true);
		listFilter = filter;
		if (menuController != null) {
			menuController.setMode(mSettings.getLogin() != null ? MenuController.MenuMode.LIST_BASE : MenuController.MenuMode.LIST_LOGIN);
			archiveButton.setImageResource(R.drawable.sel_archive);
		}
		new Thread(loadDocsTask).start();
	}

	private void createOptionsMenuState(Menu menu, MenuInflater inflater) {
		// The mode depends on whether a login is stored: base mode when logged in, login mode
		// otherwise.
		menuController = new MenuController(menu, inflater, 
				mSettings.getLogin() != null
				? MenuController.MenuMode.LIST_BASE : MenuController.MenuMode.LIST_LOGIN);
	}

	private void newEmptyDocument() {
		MainDoc doc = new MainDoc();
		// The empty document is saved before it is opened, so it already has a database record.
		dataBaseHelper.updateMainDoc(doc);
		replaceFragment(MainDocFragment.newInstance(doc), this);
	}

	private void pickPdf() {
		Intent intent = new Intent();
        intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The result comes back to onActivityResult under request code 5542.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_pdf)), 5542);
	}

	private void newPhotoDocument() {
		MainDoc doc = new MainDoc();
		startCamera(doc, false);		
	}

	private void pickImage() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 5544);
	}

	private void moveDocs(final MainDoc.DocumentPlace place, boolean confirm) {
		// Only the trash move passes confirm true, which is why the dialog always asks about
		// moving to the trash; confirming calls back with confirm false.
		if (confirm) {
			DocumentOperationDialog.newInstance(this, DocumentOperationDialog.DocumentOperation.MOVE_IN_TRASH_FEW).showDialog(getFragmentManager());
		} else {
			setProcessing(true);
			new Thread(new Runnable() {						
				@Override
				public void run() {
					// The checked documents are read on the worker thread. A failed move only
					// stops the spinner; a successful one reloads the list, which also stops it.
					if (!docLoader.moveAllTo(adapter.getCheckedDocs(), place)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								setProcessing(false);
							}
						});
					} else {
						handler.post(new Runnable() {							
							@Override
							public void run() {
								new Thread(reloadTask).start();
							}
						});
					}
				}
			}).start();
		}
	}

	private void removeDocs(boolean confirm) {
		if (confirm) {
			DocumentOperationDialog.newInstance(this, DocumentOperationDialog.DocumentOperation.REMOVE_TOTTALY_FEW).showDialog(getFragmentManager());
		} else {
			setProcessing(true);
			new Thread(new Runnable() {						
				@Override
				public void run() {
					// The result of deleteAll is not checked; the list is reloaded either way.
					docLoader.deleteAll(adapter.getCheckedDocs());
					handler.post(new Runnable() {									
						@Override
						public void run() {
							new Thread(reloadTask).start();
						}
					});
				}
			}).start();
		}
	}

	private void syncFaxStatus() {
		if (mSettings.getLogin() != null) {
			new Thread(new Runnable() {						
				@Override
				public void run() {
					// Waits for the first reload so getPendingFaxIds reads a loaded list;
					// syncThread is cleared afterwards, so later syncs do not wait.
					if (syncThread != null) {
						try {
							syncThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					int[] ids = docLoader.getPendingFaxIds();
					balanceLoaded = false;
					// With pending faxes, the status answer refreshes the list. Without them,
					// balanceRequested makes the balance answer finish the sync.
					if (ids.length > 0) {
					    balanceRequested = false;
						new FaxListStatusRequest(getActivity(), 
							    mSettings.getLogin(), 
							    mSettings.getPassword(), ids).startAtService();
					} else {
                        balanceRequested = true;
					}
					syncThread = null;
				}
			}).start();
		}			
	}

	private void fetchBalance() {
		if (mSettings.getLogin() != null) {
		    new BalanceRequest(getActivity(), mSettings.getLogin(), mSettings.getPassword()).startAtService();
		}
	}

	private void duplicateDocs() {
		CopySendedDocDialog.newInstance(this, adapter.getCheckedDocs()).showDialog(getActivity().getSupportFragmentManager());
	}

	private void mergeDocs() {
		List<MainDoc> docsList = adapter.getCheckedDocs();
		// Merging needs at least two checked documents, and all of them must be drafts; one
		// non-draft aborts with a toast.
		if (docsList.size() >= 2) {
			for (MainDoc doc: docsList) {
				if (doc.getStatus() == MainDoc.DeliveryStatus.IN_DRAFT) {
					continue;
				}
				showToastRes(R.string.t_cant_merge_sended_docs);
				return;
			}
			MergeDocumentDialog.newInstance(this, docsList).showDialog(getFragmentManager());
		} else {
			showToastRes(R.string.t_select_more_than_one_doc);
		}
	}

	private void shareDocs() {
		List<MainDoc> docsList = adapter.getCheckedDocs();
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		String names = "";
		// Every item file of every checked document is attached. Names are joined with ", ", and
		// no separator follows the last one.
		for (int i=0; i<docsList.size(); i++) {
			for (ItemDoc item: docsList.get(i).getDocsListList()) {
				imageUris.add(Uri.fromFile(new File(item.getStorageDocName())));
			}
			names += getString(R.string.format_share_document, docsList.get(i).getName()) + (docsList.size() - 1 == i ? "" : ", ");
		}

		Intent shareIntent;
		// A single draft is shared with its own name in the subject and its database id; any other
		// selection gets a subject listing every name.
		if (docsList.size() == 1 && docsList.get(0).getStatus() == MainDoc.DeliveryStatus.IN_DRAFT) {
			shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);			
			shareIntent.putExtra(AppConstants.INTENT_FROM_APP_KEY, true);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.share_doc, docsList.get(0).getName()));
			shareIntent.putExtra(AppConstants.INTENT_DBID_KEY, docsList.get(0).getDBId());
		} else {
			shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putExtra(AppConstants.INTENT_FROM_APP_KEY, true);
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.share_docs, names));
		}
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

		getActivity().startActivity(Intent.createChooser(shareIntent, getString(R.string.i_share_doc)));
	}

	/**
	 * Builds a one-item document. When filename is given, its name without the extension becomes
	 * the document name, and the document is saved before it is returned.
	 */
	private MainDoc createDocument(String storagePath, String originalPath, String filename, ItemDoc.Type type) {
		MainDoc doc = new MainDoc();
		ItemDoc item = new ItemDoc(storagePath, doc);
		item.setOriginalStoragePath(originalPath);
		item.setType(type);
		doc.addItemDoc(item);
		if (filename != null) {
			doc.setName(PhotoUtils.getFileNameWithoutExtension(filename));
		}
		dataBaseHelper.updateMainDoc(doc);
		return doc;
	}
}
