/*
 * Builds a focusable popup menu whose content depends on whether the stored preferences hold a
 * balance. With one, it shows the login name, the balance with two decimals (5.5 shows as 5.50)
 * and the auto-sync state, and wires every action; without one, it offers only login. Each click
 * is routed in onClick to the matching SettingsActions callback, and then the popup dismisses
 * itself. Auto-sync changes are reported as the new value, toggled from the stored preference
 * rather than from the checkbox's own state.
 */
package ru.melvizo.photofax.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DecimalFormat;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.PhotoFaxApplication;
import ru.melvizo.photofax.system.PhotoUtils;

public class SettingsPopup extends PopupWindow implements View.OnClickListener {


	private CheckBox autoSyncBox;
	private AppPreferences settings;
	private SettingsActions listener;

	/**
	 * Sets no content, settings or listener; only the two-argument constructor builds the menu.
	 */
	public SettingsPopup(Context context) {
		super(context);
	}

	public SettingsPopup(Context context, SettingsActions listener) {
		super(context);
		settings = ((PhotoFaxApplication)context.getApplicationContext()).getSettings();
		this.listener = listener;

		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);

		View view = LayoutInflater.from(context).inflate(R.layout.popup_settings, null);
		autoSyncBox = (CheckBox) view.findViewById(R.id.s_chb_autosync);
		
			View autoSyncRow = view.findViewById(R.id.s_ll);
	

		// -12345.67 stands for a missing balance
		if (settings != null && settings.getBalance() != -12345.67) {
			((TextView) view.findViewById(R.id.s_username))
					.setText(settings.getLogin());
			((TextView) view.findViewById(R.id.s_balance)).setText(context
					.getString(
							R.string.s_balance,
							new DecimalFormat("0.00").format(settings
									.getBalance())));
			autoSyncBox.setChecked(settings.isAutoSync());
			autoSyncRow.setOnClickListener(this);
			PhotoUtils.setClickListenerForIds(view, this, R.id.s_logout,
					R.id.s_sync, R.id.s_settings, R.id.s_login,
					R.id.s_chb_autosync, R.id.s_ll);

		} else {
			// Logged-out layout: name, balance, auto-sync row, sync and logout are hidden, and
			// only login remains visible.
			view.findViewById(R.id.s_username).setVisibility(View.GONE);
			view.findViewById(R.id.s_balance).setVisibility(View.GONE);
			View slogin = view.findViewById(R.id.s_login);
			View ssync = view.findViewById(R.id.s_sync);
			View slogout = view.findViewById(R.id.s_logout);
			
			autoSyncRow.setVisibility(View.GONE);
			
			slogin.setVisibility(View.VISIBLE);
			ssync.setVisibility(View.GONE);
			slogout.setVisibility(View.GONE);
			
			slogin.setOnClickListener(this);
			ssync.setOnClickListener(this);
			slogout.setOnClickListener(this);
			
			PhotoUtils.setClickListenerForIds(view, this, R.id.s_logout,
					 R.id.s_settings, R.id.s_chb_autosync, R.id.s_ll);
		}
		
		autoSyncBox.setOnClickListener(this);

		setContentView(view);
	}

	@Override
	public void onClick(View v) {

		// The checkbox is found only when the clicked view is the box itself or contains it. It is
		// first reset to the stored preference so the toggle below starts from that value: for
		// example, a stored true gives a reported false, whatever the click itself did to the box.
		CheckBox autoSyncCheckBox = (CheckBox) v.findViewById(R.id.s_chb_autosync);
		if (autoSyncCheckBox != null) {
			autoSyncCheckBox.setChecked(settings.isAutoSync());
		}

		switch (v.getId()) {
		case R.id.s_login:
			listener.onLogin();
			break;

		case R.id.s_logout:
			listener.onLogout();
			break;

		case R.id.s_settings:
			listener.onOpenSettings();
			break;

		case R.id.s_sync:
			// Sync without a stored login falls back to the login callback.
			if (settings == null || settings.getLogin() == null) {
				listener.onLogin();
				break;
			}
			listener.onSync();
			break;

		case R.id.s_chb_autosync:
			if (autoSyncCheckBox.isChecked()) {
				autoSyncCheckBox.setChecked(false);
			} else {
				autoSyncCheckBox.setChecked(true);
			}
			autoSyncBox.setChecked(autoSyncCheckBox.isChecked());
			listener.onAutoSyncChanged(autoSyncCheckBox.isChecked());
			break;
		case R.id.s_ll:
			if (autoSyncBox.isChecked()) {
				autoSyncBox.setChecked(false);
			} else {
				autoSyncBox.setChecked(true);
			}
			listener.onAutoSyncChanged(autoSyncBox.isChecked());
			break;
		}
		dismiss();
	}

	public interface SettingsActions {

		void onLogin();

		void onLogout();

		void onOpenSettings();

		void onSync();

		void onAutoSyncChanged(boolean isChecked);
	}

}
