/*
 * Start screen that switches between a logo, a login form and a registration form within one
 * layout. Login and registration start requests at a service and block the UI; their outcomes
 * return as local broadcasts handled in onActionResult, which saves balance and credentials and
 * opens the document list, prefills the login form after registration, or clears saved credentials
 * on error. The keyboard's Next and Done actions drive the login form.
 */
package ru.melvizo.photofax.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.v2soft.AndLib.exceptions.InputFormException;

import java.io.Serializable;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.soaprequest.BalanceRequest;
import ru.melvizo.photofax.soaprequest.SubmitRegistrationRequest;
import ru.melvizo.photofax.system.PhotoUtils;

public class MainFragment extends BaseAppFragment implements TextView.OnEditorActionListener {
	

	public static MainFragment newInstance() {
		return new MainFragment();
	}

	/**
	 * Views of the one layout that onClick and onActionResult show, hide and read.
	 */
	private View logoView;
	private LinearLayout enterLayout, regLayout;
	private EditText loginEdit, passEdit, regLoginEdit, regPassEdit, regConfirmEdit, regEmailEdit;
	private CheckBox agreeCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, null);
		// вытаскиваем наши кнопки
		view.setBackgroundColor(Color.WHITE);

		logoView = view.findViewById(R.id.mainBigLogo);

		enterLayout = (LinearLayout) view.findViewById(R.id.llEnterLayout);
		regLayout = (LinearLayout) view.findViewById(R.id.llRegLayout);

		loginEdit = (EditText) view.findViewById(R.id.etEnterLogin);
		passEdit = (EditText) view.findViewById(R.id.etEnterPass);

		loginEdit.setOnEditorActionListener(this);
		passEdit.setOnEditorActionListener(this);

		regLoginEdit = (EditText) view.findViewById(R.id.etRegLogin);
		regPassEdit = (EditText) view.findViewById(R.id.etRegPass);
		regConfirmEdit = (EditText) view.findViewById(R.id.etRegConfPass);
		regEmailEdit = (EditText) view.findViewById(R.id.etRegEmail);

		agreeCheckBox = (CheckBox) view.findViewById(R.id.chbAgree);

		// All six views share onClick; btnEnter has no case there and so reaches the default login
		// branch.
		PhotoUtils.setClickListenerForIds(view, this, R.id.llMainEnter,
				R.id.llMainReg, R.id.llMainToWork, R.id.btnEnter, R.id.btnReg,
				R.id.tvLink);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// при необходимости, мы открываем фрагмент, и просто настраиваем
		// actionBar
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">"
					+ getResources().getString(R.string.app_name) + "</font>"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard when leaving, such as after a login opens the document list.
		hideKeyboard();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llMainEnter:
			// Prefills the saved login and password when a login is stored; otherwise the form
			// starts blank.
			if (mApp.getSettings().getLogin() != null)
				showEnterForm(mApp.getSettings().getLogin(), mApp.getSettings().getPassword());
			else
				showEnterForm("", "");
			break;
		case R.id.llMainReg:
			// Registration hides the logo and login form so only one form shows.
			logoView.setVisibility(View.GONE);
			enterLayout.setVisibility(View.GONE);
			regLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.llMainToWork:
			// Passing this adds a back-stack entry, unlike the switch after a login.
			replaceFragment(DocumentListFragment.newInstance(), this);
			break;
		case R.id.tvLink:
			Uri uri = Uri.parse("http://fax-offer.example/contract_offer");
		    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), "Browser"));
		    break;
		// Checks run in the order agreement, email, login, both passwords, passwords equal; only
		// the first failing check shows its toast, and nothing is sent.
		case R.id.btnReg:
			//Если чекбос подтверждения правил отмечен 
			if (agreeCheckBox.isChecked()) {
				//Если поле почты не пустое 
				if (!regEmailEdit.getText().toString().equals("")) {
					//Если поле с логином не пустое
					if (!regLoginEdit.getText().toString().equals("")) {
						//Если поля с паролями не пустые 
						if (!regPassEdit.getText().toString().equals("") && !regConfirmEdit.getText().toString().equals("")) {
							//Если пароли совпадают, можно регистрироваться 
							if (regPassEdit.getText().toString().equals(regConfirmEdit.getText().toString())) {
								// Progress stays blocking until a registration or error broadcast
								// clears it in onActionResult.
								setBlockingProcess(true, null);
								new SubmitRegistrationRequest(getActivity(), regLoginEdit.getText().toString(), regPassEdit.getText().toString(), regEmailEdit.getText().toString()).startAtService();
							}
							else {
								Toast.makeText(getActivity(), R.string.t_registation_failpass, Toast.LENGTH_SHORT).show();
							}
						}
						else {
							Toast.makeText(getActivity(), R.string.t_registation_emptypass, Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(getActivity(), R.string.t_registation_emptylogin, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getActivity(), R.string.t_registation_emptymail, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				Toast.makeText(getActivity(), R.string.t_registation_fail_agree, Toast.LENGTH_SHORT).show();
			}
			break;
		// Login branch, reached by btnEnter and by the keyboard's Done action, which passes a new
		// View with no id. A blank login or password shows that field's message instead of
		// sending.
		default:
			try {
				InputFormException.assertBlankEditText(loginEdit,
						R.string.t_login_loginempty);
				InputFormException.assertBlankEditText(passEdit,
						R.string.t_login_passempty);
				setBlockingProcess(true, null);
				// The login is checked by requesting the balance; success arrives as
				// ACTION_GET_BALANCE.
				new BalanceRequest(getActivity(), loginEdit.getText()
						.toString(), passEdit.getText().toString())
						.startAtService();
			} catch (InputFormException e) {
				showError(e.getMessageResource());
			}
			break;
		}
	}

	// в зависимости от того, в какой форме вошли, сразу подставляем логин s пас
	private void showEnterForm(String login, String pass) {
		logoView.setVisibility(View.GONE);
		enterLayout.setVisibility(View.VISIBLE);
		regLayout.setVisibility(View.GONE);
		// A null leaves that field's text as it is, while an empty string clears it.
		if (login != null)
			loginEdit.setText(login);
		if (pass != null)
			passEdit.setText(pass);
	}

	@Override
	protected void registerActions(IntentFilter filter) {
		super.registerActions(filter);
		//Действия для регистрации 
		filter.addAction("com.ashberrysoft.photofax.ACTION_SUBMIT_REGISTRATION");
		filter.addAction("com.ashberrysoft.photofax.ACTION_GET_BALANCE");
		filter.addAction("com.ashberrysoft.photofax.ACTION_ERROR");
	}

	@Override
	protected void onActionResult(Serializable result, String action) {
		super.onActionResult(result, action);
		// Credentials are saved from the edit fields as they read when the answer arrives, and the
		// list replaces this screen with no back-stack entry.
		if (action.equals("com.ashberrysoft.photofax.ACTION_GET_BALANCE")) {
			setBlockingProcess(false, null);
			// Сохраняем баланс
			mApp.getSettings().setBalance(
					((BalanceRequest) result).getResult());
			// Сохранение логина и пароля
			mApp.getSettings().setCredentials(loginEdit.getText().toString(),
					passEdit.getText().toString());
			hideKeyboard();
			replaceFragment(DocumentListFragment.newInstance(), null);
		} else if (action.equals("com.ashberrysoft.photofax.ACTION_SUBMIT_REGISTRATION")) {
			//Убиарем диалоговое окно 
			setBlockingProcess(false, null);
			//Говорим об успехе в регистрации 
			Toast.makeText(getActivity(),  R.string.t_registation_succes, Toast.LENGTH_SHORT).show();
			//А так же переходим на данные для авторизации и автоматом туда записываем данные для логина и пароля 
			showEnterForm(regLoginEdit.getText().toString(), regPassEdit.getText().toString());
		} else if (action.equals("com.ashberrysoft.photofax.ACTION_ERROR")) {
			// Any error clears stored credentials, so the next opening of the login form starts
			// blank.
			setBlockingProcess(false, null);
			//Почистим кэш на осякой пожарный 
			mApp.getSettings().clearCredentials();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Any view's window token works here; the login layout's is used.
		imm.hideSoftInputFromWindow(enterLayout.getWindowToken(), 0);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Next moves focus to the password field, whichever field fired it.
		boolean handled = false;
		switch (actionId) {
		case EditorInfo.IME_ACTION_NEXT:
			passEdit.requestFocus();
			handled = true;
			break;
		case EditorInfo.IME_ACTION_DONE:
			// Done submits the login through onClick's default branch.
			onClick(new View(getActivity()));
			handled = true;
			break;
		}

		return handled;
	}

}
