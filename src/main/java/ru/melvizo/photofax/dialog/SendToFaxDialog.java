/*
 * Lets the user pick up to twenty fax recipients and a subject for one stored document, saves them
 * to the local database, and submits the document to the fax service as a fax or a draft. onCreate
 * loads the document by its database id, onCreateView fills the recipient rows, and the buttons go
 * through submitFax, which saves the recipients and starts a SubmitFaxRequest behind a
 * FileUploadProgressDialog. Results come back as local broadcasts to statusReceiver, which is
 * registered only between onResume and onPause, and as rows in the SubmitFax content provider that
 * loadLastResult replays on resume. Confirming the upload sends the fax and then a status request
 * by fax_id, whose broadcast updates recipient statuses and closes the dialog. The dialog must be
 * shown through showDialog, because both show overloads throw.
 */
package ru.melvizo.photofax.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.BaseActivity;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.activity.ShareFaxActivity;
import ru.melvizo.photofax.content_provider.FaxContract;
import ru.melvizo.photofax.dao.Addresat;
import ru.melvizo.photofax.dao.ItemDoc;
import ru.melvizo.photofax.dao.MainDoc;
import ru.melvizo.photofax.fragment.MainFragment;
import ru.melvizo.photofax.model.FaxReport;
import ru.melvizo.photofax.model.ServicePlan;
import ru.melvizo.photofax.soap.ServiceException;
import ru.melvizo.photofax.soaprequest.DeleteFaxRequest;
import ru.melvizo.photofax.soaprequest.FaxListStatusRequest;
import ru.melvizo.photofax.soaprequest.SendFaxRequest;
import ru.melvizo.photofax.soaprequest.SubmitFaxRequest;
import ru.melvizo.photofax.soaprequest.SubmitFaxRequest.SubmitMode;
import ru.melvizo.photofax.system.DataBaseHelper;
import ru.melvizo.photofax.view.RecipientView;

public class SendToFaxDialog extends BaseDialog implements
        View.OnClickListener, TextView.OnEditorActionListener, FileUploadProgressDialog.UploadListener,
        RecipientView.RecipientListener {

    private static final String TAG = SendToFaxDialog.class.getName();

    /**
     * Bundle keys share one prefix, and onCreate reads the id, progress flag and position keys
     * from either the arguments or the saved state, so both writers must use these same keys.
     */
    private static final String EXTRA_LIST = TAG + "EXTRA_LIST";
    /**
     * showDialog looks up this tag so that only one instance is added to a fragment manager.
     */
    private static final String DIALOG_TAG = TAG + "DIALOG_TAG";
    private static final String EXTRA_MAIN_DOC_DB_ID = TAG + "EXTRA_MAIN_DOC_DB_ID";
    private static final String EXTRA_FAX_THEME = TAG + "EXTRA_FAX_THEME";
    private static final String EXTRA_IS_IN_PROGRESS = TAG + "EXTRA_IS_IN_PROGRESS";
    private static final String EXTRA_CURRENT_ITEM_POS = TAG + "EXTRA_CURRENT_ITEM_POS";

    private EditText themeEdit;
    /**
     * One view per entry of RECIPIENT_IDS; the array index equals the position each view reports
     * back through RecipientListener.
     */
    private RecipientView[] recipientViews;
    private MainDoc mainDoc;
    private DataBaseHelper dbHelper;

    /**
     * Rebuilt by every saveRecipients call; submitFax reads its length right after calling
     * saveRecipients, so it always reflects the current rows.
     */
    private String[] faxNumbers;
    /**
     * Storage names sent with SubmitFaxRequest; an empty array blocks submission with a no-pages
     * toast.
     */
    private String[] docNames;
    /**
     * Stays -1 until a fax-mode result supplies the plan id; the send, delete and status requests
     * all pass this value.
     */
    private int fax_id = -1;
    private FileUploadProgressDialog progressDialog;
    /**
     * Zero means no cost is known yet; onResume and the error branch of statusReceiver test it
     * against zero.
     */
    private double faxCost;
    /**
     * Overwritten in onCreate from the bundle (false when absent); set true by showProgress and
     * false after an error result, and saved so a recreated dialog can reopen the progress dialog
     * in loadLastResult.
     */
    private boolean sending = true;
    /**
     * Index of the recipient row last acted on; the contacts picker result is written into this
     * row.
     */
    private int currentRecipient;
    /**
     * Set only in onCreateView when no login is stored; submitFax then skips the service request
     * and returns to the main screen.
     */
    private boolean notAuthorized;
    /**
     * Created in onCreate on the main thread, so the background thread in submitFax can post UI
     * work back through it.
     */
    private Handler handler;

    private FaxSendListener listener;

    /**
     * Status given to each recipient when saveRecipients stores it.
     */
    private static final MainDoc.DeliveryStatus INITIAL_STATUS = MainDoc.DeliveryStatus.WAITING_FOR_DELIVERING;
    private int pageCount;

    /**
     * Twenty row ids, so the form can never hold more than twenty recipients, the same limit
     * submitFax checks.
     */
    private static final int[] RECIPIENT_IDS = {R.id.recipient_00, R.id.recipient_01,
            R.id.recipient_02, R.id.recipient_03, R.id.recipient_04, R.id.recipient_05,
            R.id.recipient_06, R.id.recipient_07, R.id.recipient_08, R.id.recipient_09,
            R.id.recipient_10, R.id.recipient_11, R.id.recipient_12, R.id.recipient_13,
            R.id.recipient_14, R.id.recipient_15, R.id.recipient_16, R.id.recipient_17,
            R.id.recipient_18, R.id.recipient_19};
    /**
     * Read once in onCreate and used as the inflated view's minimum size, so the dialog fills the
     * screen.
     */
    private int screenWidth;
    private int screenHeight;


    /**
     * Only the database id travels in the arguments; the target fragment, when given, must
     * implement FaxSendListener because onCreate casts it.
     */
    public static SendToFaxDialog newInstance(Fragment f, int mainDocDbId) {
        final SendToFaxDialog instance = new SendToFaxDialog();

        final Bundle args = new Bundle();
        args.putInt(EXTRA_MAIN_DOC_DB_ID, mainDocDbId);
        instance.setTargetFragment(f, 0);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        final Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // Saved state takes precedence over the arguments; onSaveInstanceState writes the same id
        // key, so the document is found after recreation too.
        final Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        final int mainDocDbId = args.getInt(EXTRA_MAIN_DOC_DB_ID);
        sending = args.getBoolean(EXTRA_IS_IN_PROGRESS, false);
        currentRecipient = args.getInt(EXTRA_CURRENT_ITEM_POS, 0);

        try {
            dbHelper = OpenHelperManager.getHelper(getActivity(), DataBaseHelper.class);
            mainDoc = dbHelper.getMainDocDao().queryForId(mainDocDbId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        loadDocNames(mainDoc);

        // Checked against the 30-page limit in submitFax.
        pageCount = mainDoc.getPagesCount();

        // A target fragment that is not a FaxSendListener makes this cast throw.
        if (getTargetFragment() != null) {
            listener = (FaxSendListener) getTargetFragment();
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);


        final View view = inflater.inflate(R.layout.dialog_send_to_fax, null);
        view.setMinimumWidth(screenWidth);
        view.setMinimumHeight(screenHeight);
        themeEdit = (EditText) view.findViewById(R.id.fax_theme);

        // After recreation the rows come from the saved list, so unsaved edits survive; otherwise
        // the document's stored recipients are used.
        List<Addresat> recipients = savedInstanceState != null ? (List<Addresat>) savedInstanceState
                .getSerializable(EXTRA_LIST) : mainDoc.getAdressatsList();


        // Each row gets its position and this listener; rows for existing recipients are shown,
        // and currentRecipient ends on the last filled index.
        recipientViews = new RecipientView[RECIPIENT_IDS.length];
        for (int i = 0; i < RECIPIENT_IDS.length; i++) {
            recipientViews[i] = (RecipientView) view.findViewById(RECIPIENT_IDS[i]);
            recipientViews[i].setPosition(i);
            recipientViews[i].setCustomListener(this);

            if (i < recipients.size()) {
                recipientViews[i].setAddresat(recipients.get(i));
                recipientViews[i].setVisibility(View.VISIBLE);
                currentRecipient = i;
            }

        }
        // Opens the next input row: with three recipients currentRecipient is 2, so row 3 is shown
        // and focused and row 2 switches to remove mode; with none, row at currentRecipient is
        // focused if empty.
        onAddClicked(currentRecipient);

        themeEdit.setText(savedInstanceState != null ? savedInstanceState
                .getString(EXTRA_FAX_THEME) : mainDoc.getName());
        themeEdit.setOnEditorActionListener(this);
        setClickListeners(view, R.id.to_fax, R.id.to_draft, R.id.to_continue);

        if (settings.getLogin() == null)
            notAuthorized = true;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setOnDismissListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while paused are missed, so loadLastResult replays the last stored
        // submit result right after registering.
        registerStatusReceiver();
        loadLastResult();

        // Re-shows a cost learned earlier on the progress dialog that loadLastResult has just
        // reopened.
        if (faxCost != 0) {
            progressDialog.showCost(faxCost);
        }
    }

    /**
     * Columns 1 to 5 of the last SubmitFax row are read as plan id, amount as text, SubmitMode
     * ordinal, result code and error message, and replayed through onFaxResult; with no rows but a
     * send in progress, only the progress dialog is reopened.
     */
    private void loadLastResult() {
        final Cursor cursor = getActivity().getContentResolver().query(
                FaxContract.SubmitFax.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToLast()) {
                onFaxResult(
                        new ServicePlan(cursor.getInt(1), Double.parseDouble(cursor
                                .getString(2)), SubmitMode.values()[cursor.getInt(3)]),
                        cursor.getInt(4), cursor.getString(5));
            } else if (sending) {
                showProgress();
            }
            cursor.close();
        }
    }

    @Override
    public void onPause() {
        // The progress dialog is dropped on pause and rebuilt on resume by loadLastResult or
        // onFaxResult.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        unregisterStatusReceiver();
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the gathered recipients, including text typed but not yet saved, so onCreateView
        // can restore the rows.
        outState.putSerializable(EXTRA_LIST, (Serializable) gatherRecipients());
        outState.putSerializable(EXTRA_MAIN_DOC_DB_ID, mainDoc.getDBId());
        outState.putString(EXTRA_FAX_THEME, themeEdit.getText().toString());
        outState.putBoolean(EXTRA_IS_IN_PROGRESS, sending);
        outState.putInt(EXTRA_CURRENT_ITEM_POS, currentRecipient);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.to_fax:
                submitFax(SubmitMode.TO_FAX);
                break;
            case R.id.to_draft:
                submitFax(SubmitMode.TO_DRAFT);
                break;
            case R.id.to_continue:
                // Saves the recipients and subject locally without contacting the service, then
                // reminds the user and closes.
                saveRecipients();
                saveDraft();
                showToastRes(R.string.t_docum_send_remind);
                dismiss();
                break;

        }
    }

    @Override
    public void onAddClicked(int position) {
        currentRecipient = position;

        if (recipientViews[currentRecipient].isEmpty()) {
            recipientViews[currentRecipient].focusEditText();
        } else {
            if (currentRecipient + 1 < recipientViews.length) {
                recipientViews[currentRecipient + 1].setVisibility(View.VISIBLE);
                recipientViews[currentRecipient + 1].focusEditText();
                recipientViews[currentRecipient + 1].setRemove(false);
            } else {
                recipientViews[currentRecipient].focusEditText();
                hideKeyboard();
            }

            recipientViews[currentRecipient].setRemove(true);
        }
    }

    @Override
    public void onRemoveClicked(int position) {
        currentRecipient = position;
        recipientViews[currentRecipient].setAddresat(null);

        List<Addresat> recipients = gatherRecipients();
        for (int i = 0; i < recipientViews.length; i++) {

            if (i < recipients.size()) {
                recipientViews[i].setAddresat(recipients.get(i));
                recipientViews[i].setVisibility(View.VISIBLE);
                currentRecipient = i;
            } else if (i == recipients.size()) {
                if (recipientViews[i].isEmpty()) {
                    onAddClicked(currentRecipient);
                } else if (recipientViews[i].isRemove()) {
                    recipientViews[i].setAddresat(null);

                    onAddClicked(currentRecipient);
                } else {
                    recipientViews[i].setVisibility(View.GONE);
                    recipientViews[i].setAddresat(null);
                    recipientViews[i - 1].setRemove(false);
                }
            } else {
                recipientViews[i].setAddresat(null);
                recipientViews[i].setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onContactsClicked(int position) {
        // Remembers which row asked, because onActivityResult fills currentRecipient; request code
        // 1 is the one checked there.
        currentRecipient = position;
        Intent phoneIntent = new Intent(Intent.ACTION_PICK,
                Uri.parse("content://contacts"));
        phoneIntent
                .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(phoneIntent, 1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Only a successful pick is handled; the picked phone entry supplies number and
                // display name for the remembered row, and onAddClicked then opens the following
                // row.
                if (resultCode == Activity.RESULT_OK) {
                    // Get the URI and query the content provider for the phone
                    // number
                    Uri contactUri = data.getData();
                    String[] projection = new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Contacts.DISPLAY_NAME};
                    Cursor cursor = getActivity().getContentResolver().query(
                            contactUri, projection, null, null, null);

                    // Retrieve the phone number from the NUMBER column
                    cursor.moveToFirst();
                    Addresat addresat = new Addresat();
                    int column = cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String number = cursor.getString(column);
                    addresat.setNumber(number);

                    column = cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    String name = cursor.getString(column);
                    addresat.setName(name);
                    cursor.close();

                    recipientViews[currentRecipient].setAddresat(addresat);

                    onAddClicked(currentRecipient);

                }
                break;
        }

    }

    /*
     * Подготавливает массив имен файлов в хранилище
     */
    private void loadDocNames(final MainDoc mainDoc) {
        // One name per item, in the collection's iteration order.
        final Collection<ItemDoc> docs = mainDoc.getDocsListList();
        docNames = new String[docs.size()];
        int i = 0;
        for (final ItemDoc doc : docs) {
            docNames[i] = doc.getStorageDocName();
            i++;
        }
    }

    /*
     * Возращает список получателей
     */
    private List<Addresat> gatherRecipients() {
        // Only visible rows that are not empty are collected.
        List<Addresat> list = new ArrayList<Addresat>();
        Addresat addresat = null;

        for (RecipientView view : recipientViews) {
            if (view.getVisibility() == View.VISIBLE && !view.isEmpty()) {
                if (view.getAddresat() != null) {
                    String number = view.getEditTextString();
                    // When the typed text no longer matches the row's recipient, the recipient is
                    // replaced by a new one built from the text, so editing a picked contact keeps
                    // the edited number.
                    if (!view.getAddresat().toString().equals(number)) {
                        view.setAddresat(new Addresat(number, true));
                    }
                    addresat = view.getAddresat();

                    list.add(addresat);
                } else {
                    // Rows with text but no recipient object get one built from their text.
                    list.add(view.getAddresatNumberFromText());
                }
            }
        }
        return list;
    }

    // методы проверки и удаления дубликатов номеров
    public List<Addresat> dedupeRecipients(List<Addresat> list) {

        HashSet<Addresat> set = new HashSet<Addresat>();
        List<Addresat> arraylist = new ArrayList<Addresat>();

        // Убираем (,),-,пробел и заменяем начальную 8 на +7

        for (int i = 0; i < list.size(); i++) {
            // Numbers are rewritten in place on the given objects, so the caller's list sees the
            // normalized values. Example: "8 (495) 123-45-67" becomes "+74951234567".
            StringBuffer sb = new StringBuffer();

            for (int j = 0; j < list.get(i).getNumber().length(); j++) {

                if (list.get(i).getNumber().charAt(j) != '-' && list.get(i)
                        .getNumber().charAt(j) != '('
                        && list.get(i).getNumber().charAt(j) != ')'
                        && list.get(i).getNumber().charAt(j) != ' ') {

                    // Only a '8' at index 0 is replaced; in " 8495..." the leading space is
                    // dropped but the 8 at index 1 is kept.
                    if (j == 0 && list.get(i).getNumber().charAt(j) == '8')

                        sb.append("+7");
                    else
                        sb.append(list.get(i).getNumber().charAt(j));
                }

            }

            String strFinal = new String(sb);
            list.get(i).setNumber(strFinal);
            set.add(list.get(i));
        }


        // Keeps the first entry for each normalized number and preserves order; "+74951234567"
        // followed by "84951234567" keeps only the first. An empty list returns an empty list.
        if (list.size() > 0) {
            arraylist.add(list.get(0));

            for (int i = 0; i < list.size(); i++) {
                boolean found = false;
                for (int j = 0; j < arraylist.size(); j++) {
                    if (list.get(i).getNumber().equals(arraylist.get(j)
                            .getNumber())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    arraylist.add(list.get(i));
                }
            }
        }
        return arraylist;

    }

    /*
     * Сохраняет получателей в БД
     */
    private void saveRecipients() {

        // Normalizing and deduplicating before counting means the limit and empty checks in
        // submitFax see distinct numbers.
        List<Addresat> list = dedupeRecipients(gatherRecipients());
        faxNumbers = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {

            // Each number is taken from toString, which gatherRecipients also compares with the
            // row text.
            faxNumbers[i] = list.get(i).toString();
            list.get(i).setMainDoc(mainDoc);
            list.get(i).setSendDate(mainDoc.getDate());
            list.get(i).setStatus(INITIAL_STATUS);

        }

        // The old recipients are removed before the new list is attached, so the stored document
        // holds exactly this list.
        dbHelper.removeAddresats(mainDoc.getAdressats());
        mainDoc.setAdressats(list);
        dbHelper.updateMainDoc(mainDoc);

    }

    /*
     * Проверяет ограничения (не более 30 страниц и 20 адресатов) и отправляет
     * документ на факс или в черновики
     */
    private void submitFax(SubmitMode mode) {
        saveRecipients();
        if (!notAuthorized) {
            // Draft mode may go out with no numbers; fax mode needs at least one. Failures are
            // reported in this order: no pages, no recipients, over 20 recipients, over 30 pages,
            // so 0 pages with 25 numbers only shows the no-pages toast.
            if (pageCount <= 30 && faxNumbers.length <= 20 && docNames.length > 0
                    && (mode == SubmitMode.TO_FAX && faxNumbers.length > 0 || mode == SubmitMode.TO_DRAFT)) {
                startFaxTask(mode);
            } else if (docNames.length == 0) {
                showToastRes(R.string.t_no_pages_to_send);
            } else if (faxNumbers.length == 0 && mode == SubmitMode.TO_FAX) {
                showToastRes(R.string.t_no_addresats);
            } else {
                if (faxNumbers.length > 20)
                    showToastRes(R.string.t_20_addresats);
                else if (pageCount > 30)
                    showToastRes(R.string.t_30_pages);
            }
        }
        // Если не сохранен логин и пароль переотправляет на главное окно, ставит документ в черновики
        else {
            showToastRes(R.string.t_not_authorized);
            setWaiting(true, getClass().getSimpleName());

            // The database write runs off the main thread; navigation is posted back through
            // handler because it touches fragments and activities.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    dbHelper.updateMainDoc(mainDoc);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Возвращается на главный экран
                            if (!getActivity().getClass().equals(ShareFaxActivity.class)) {
                                // popBackStack is asynchronous, so the entry count read in the
                                // condition stays the same and one pop is queued per entry before
                                // MainFragment replaces the content.
                                for (int i = 0; i < getFragmentManager()
                                        .getBackStackEntryCount(); i++) {
                                    getFragmentManager().popBackStack();
                                }
                                replaceFragment(MainFragment.newInstance(), null);
                            } else {
                                // Launched from the share activity, the main activity is started
                                // with FLAG_ACTIVITY_CLEAR_TOP and the share activity finishes.
                                Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(mainActivity);
                                getActivity().finish();
                            }
                            setWaiting(false, this.getClass().getSimpleName());
                            dismiss();

                        }
                    });

                }
            }).start();

        }

    }

    private void startFaxTask(SubmitMode mode) {
        // The progress dialog opens before the request starts; the result comes back as an
        // ACTION_SUBMIT_FAX broadcast or a stored SubmitFax row.
        showProgress();
        new SubmitFaxRequest(getActivity(), settings.getLogin(), settings.getPassword(),
                mode, themeEdit.getText().toString(), faxNumbers, docNames)
                .startAtService();
    }

    private void showProgress() {
        sending = true;
        // The total byte size of all page images sizes the upload progress; a file whose length
        // cannot be read is skipped.
        long fileSize = 0;
        for (final ItemDoc doc : mainDoc.getDocsList()) {
            try {
                fileSize += doc.getImageFile().length();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // An existing progress dialog is reused, so repeated calls do not build a second one.
        if (progressDialog == null) {
            progressDialog = FileUploadProgressDialog.newInstance(this,
                    fileSize);
        }
        progressDialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * A code of 1 is the error path and never reads plan. Error and draft results delete the
     * stored SubmitFax rows so loadLastResult will not replay them. A fax result keeps fax_id for
     * the later send, delete and status requests. It also keeps the cost in faxCost so
     * onResume can show it again.
     */
    private void onFaxResult(ServicePlan plan, int code, String errorMessage) {

        if (code == 1) {

            ((BaseActivity) getActivity()).showError(errorMessage);

            getActivity().getContentResolver().delete(FaxContract.SubmitFax.CONTENT_URI,
                    null, null);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Clearing the flag stops loadLastResult from reopening the progress dialog later.
            sending = false;
        } else if (plan.getMode() == SubmitMode.TO_DRAFT) {
            getActivity().getContentResolver().delete(FaxContract.SubmitFax.CONTENT_URI,
                    null, null);
            saveDraft();
            showToast("Документ загружен в черновики RuFax.ru");
            closeDialog();
        } else {
            fax_id = plan.getId();
            // The cost is stored only when a progress dialog can show it; if none is visible and
            // no send is in progress, the result is left without showing a cost.
            if (progressDialog != null && progressDialog.isVisible()) {
                progressDialog.showCost(plan.getAmount());
                faxCost = plan.getAmount();
            } else if (sending) {
                showProgress();
                progressDialog.showCost(plan.getAmount());
                faxCost = plan.getAmount();
            }
        }
    }

    /*
     * Сохраняет тему письма и документ в БД
     */
    private void saveDraft() {
        saveTheme();
        dbHelper.updateMainDoc(mainDoc);
        if (listener != null) {
            // Tells the target fragment that the document is not in a sent state.
            listener.onSendStateChanged(false);
        }
    }

    private void closeDialog() {
        // The progress dialog is dismissed first so it does not stay on screen after this dialog
        // closes.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        onDismiss(getDialog());
        dismiss();
    }

    /**
     * One receiver handles all four service actions and dispatches on the intent action.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            final Serializable data = intent
                    .getSerializableExtra("com.v2soft.AndLib.dataproviders.TASK");

            if (intent.getAction().equals(
                    "com.ashberrysoft.photofax.ACTION_SUBMIT_FAX")) {

                // This path always passes code 0, so the error branch of onFaxResult is reached
                // only from rows replayed by loadLastResult.
                onFaxResult(((SubmitFaxRequest) data).getResult(), 0, "");


            } else if (intent.getAction().equals(
                    "com.ashberrysoft.photofax.ACTION_TRANSPORT_DATA")) {

                // Синхронизируем прогресс-бар с передачей байт на сервер
                long total = intent.getLongExtra("com.ashberrysoft.photofax.EXTRA_TRANSDATA_TOTAL_BYTES", 10);
                long current = intent.getLongExtra("com.ashberrysoft.photofax.EXTRA_TRANSDATA_TOTAL_TRANSFERED", 3);

                // Progress is updated only while the progress dialog is on screen.
                if (progressDialog != null && progressDialog.isVisible()) {
                    progressDialog.updateProgress(total, current);
                }

            } else if (intent.getAction().equals(
                    "com.ashberrysoft.photofax.ACTION_GET_FAX_LIST_STATUS")) {
                // fax_id is written to the document before reports are matched on getFaxId(). Only
                // the first matching report updates the recipients. Delivery status is persisted
                // and reported only when this send's response is success "true" with status "ok",
                // but the dialog closes either way.
                mainDoc.setId(fax_id);
                final List<FaxReport> status = ((FaxListStatusRequest) data)
                        .getResult();

                for (FaxReport faxReport : status) {
                    if (faxReport.getFaxId() == mainDoc.getFaxId()) {
                        mainDoc.updateAdressatsStatus(faxReport.getRecipients());
                        break;
                    }
                }

                // onUploadConfirmed sets the server profile to null before sending, so a value
                // from an earlier call cannot pass this check unless it is stored again.
                if (settings.getServerProfile() != null && settings.getServerProfile().getSecond().equals("true")
                        && settings.getServerProfile().getFirst().equals("ok")) {
                    mainDoc.updateDeliveryStatus();
                    dbHelper.updateMainDoc(mainDoc);
                    if (listener != null) {
                        listener.onSendStateChanged(true);
                    }
                    showToastRes(R.string.t_docum_sended);
                }

                setWaiting(false, getClass().getSimpleName());
                closeDialog();

            } else if (intent.getAction().equals("com.ashberrysoft.photofax.ACTION_ERROR")) {

                // Отслеживает оповещение вида "Нет доступа к серверу..." при отсутствии соединения

                if (intent.getExtras().containsKey(
                        "com.v2soft.AndLib.dataproviders.EXCEPTION")) {
                    ServiceException e = (ServiceException) intent.getExtras()
                            .getSerializable("com.v2soft.AndLib.dataproviders.EXCEPTION");

                    // Connection failures are recognized only by exact message text. When a cost
                    // is already known (faxCost != 0), the progress dialog stays open so the
                    // user can still confirm or cancel. Any other error dismisses it.
                    if (e.getMessage().equals("Нет доступа к серверу. Проверьте настройки интернета")
                            || e.getMessage().equals("Connection to http://ws.rufax.ru refused")) {
                        setWaiting(false, getClass().getSimpleName());
                        if (faxCost != 0)
                            return;
                    }
                }

                // Other errors, and connection errors before any cost is known, drop the progress
                // dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            }
        }
    };

    private void registerStatusReceiver() {
        // The four actions go through LocalBroadcastManager, so only broadcasts sent inside this
        // process arrive.
        if (statusReceiver != null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter
                    .addAction("com.ashberrysoft.photofax.ACTION_SUBMIT_FAX");
            intentFilter
                    .addAction("com.ashberrysoft.photofax.ACTION_TRANSPORT_DATA");
            intentFilter
                    .addAction("com.ashberrysoft.photofax.ACTION_GET_FAX_LIST_STATUS");
            intentFilter.addAction("com.ashberrysoft.photofax.ACTION_ERROR");
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(statusReceiver, intentFilter);
        }
    }

    private void unregisterStatusReceiver() {
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(statusReceiver);
        }
    }

    private void showToastRes(final int res) {
        showToast(getString(res));
    }

    private void showToast(final String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host activity must implement SendDialogHost; otherwise the cast fails, the exception
        // is printed and dismissal still goes on.
        try {
            ((SendDialogHost) getActivity()).onDialogClosed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDismiss(dialog);

    }

    /*
     * Обрабатывает подтверждение диалога прогресса отправки
     */
    @Override
    public void onUploadConfirmed() {
        // The subject is written to the document only in memory here; the status broadcast later
        // stores the document. The stored SubmitFax rows are deleted after the send request so
        // resume does not replay the cost, and the status request with the same fax_id brings the
        // final result.
        setWaiting(true, this.getClass().getSimpleName());
        saveTheme();
        settings.setServerProfile(null);
        new SendFaxRequest(getActivity(), settings.getLogin(), settings.getPassword(),
                fax_id).startAtService();
        getActivity().getContentResolver().delete(FaxContract.SubmitFax.CONTENT_URI, null,
                null);
        new FaxListStatusRequest(getActivity(), settings.getLogin(), settings.getPassword(),
                fax_id).startAtService();
        setWaiting(false, this.getClass().getSimpleName());
    }

    @Override
    public void onUploadCancelled(boolean cancel) {
        // The fax is deleted on the service in both cases; only a cancel value of true also closes
        // the dialog and shows the cancel toast.
        new DeleteFaxRequest(getActivity(), settings.getLogin(), settings.getPassword(),
                fax_id).startAtService();
        if (cancel) {
            closeDialog();
            showToastRes(R.string.t_docum_send_cancel);
        }
        setWaiting(false, this.getClass().getSimpleName());
    }

    private void saveTheme() {
        final String theme = themeEdit.getText().toString();
        // An empty subject keeps the document's existing name.
        if (!"".equals(theme)) {
            mainDoc.setName(theme);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Next on the subject field moves focus to the current recipient row; any other action
        // returns false so the default handling applies.
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                recipientViews[currentRecipient].focusEditText();
                result = true;
                break;
        }
        return result;
    }

    /* Прячет клавиатуру */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The subject field's window token identifies the dialog window whose keyboard is hidden.
        inputManager.hideSoftInputFromWindow(themeEdit.getWindowToken(), 0);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Both show overloads throw so every caller goes through showDialog and its duplicate
        // check.
        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        throw new NoSuchMethodError("Call this custom method: showDialog(FragmentManager manager)");
    }

    public void showDialog(FragmentManager manager) {
        // super.show skips the throwing override, and the tag lookup prevents stacking a second
        // copy.
        if (manager.findFragmentByTag(DIALOG_TAG) == null)
            super.show(manager, DIALOG_TAG);
    }

    /*****************************
     * Public interface
     */
    public interface FaxSendListener {
        /**
         * Called with true after the delivery status is saved, and with false after a draft or
         * continue save.
         */
        public void onSendStateChanged(boolean sending);
    }

    /*****************************
     * Notification interface
     */
    public interface SendDialogHost {
        /**
         * Called from onDismiss each time this dialog is dismissed.
         */
        public void onDialogClosed();
    }

}
