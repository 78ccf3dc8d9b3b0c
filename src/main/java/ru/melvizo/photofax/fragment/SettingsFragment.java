/*
 * Settings screen showing the stored signature, app version and build date, with actions to edit
 * the signature, create a backup, browse backups, open the site and write to support. The
 * signature dialog reports back through onTsidUpdated; backup creation runs on a worker thread and
 * posts its result through a Handler; browsing lists .pfbu files in the backup directory and hands
 * them to BackupListFragment.
 */
package ru.melvizo.photofax.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.controller.BackupManager;
import ru.melvizo.photofax.dialog.TsidDialog;
import ru.melvizo.photofax.system.AppConstants;
import ru.melvizo.photofax.system.PhotoUtils;

public class SettingsFragment extends BaseAppFragment implements TsidDialog.TsidListener {
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}
	
	private TextView signatureView;
	private Handler handler;
	private BackupManager backupManager;
	private String signature;
	private File[] backupFiles;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		backupManager = new BackupManager(getActivity(), dataBaseHelper);
		// The signature falls back to the empty string when unset, so the view never shows null.
		if (mApp.getSettings().getSignature() != null && !"".equals(mApp.getSettings().getSignature()))
			signature = mApp.getSettings().getSignature();
		else 
			signature = "";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setupActionBar();
		View view = inflater.inflate(R.layout.fragment_settings, null);
		signatureView = (TextView) view.findViewById(R.id.dms_tv_signature);
		signatureView.setText(signature);
		
		//Получем версию приложения из билда 
		try {
			// Reads versionName from the package info; on a lookup failure the field keeps its
			// layout text.
			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			if (versionName != null)
				((TextView) view.findViewById(R.id.app_version_value)).setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//Дата сборки
		((TextView) view.findViewById(R.id.build_date_value)).setText(AppConstants.DISPLAY_DATE_FORMAT.format(AppConstants.REFERENCE_DATE.getTime()));
		
		setClickListeners(view, R.id.fs_bckup_create, R.id.fs_bckup_find, R.id.support, R.id.site);
		signatureView.setOnClickListener(this);
		
		
		
		return view;
	}
	
	private void setupActionBar() {
		actionBar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + 
	            getString(R.string.app_name) + "</font>"));
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setDisplayShowHomeEnabled(true);
    	actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.dms_tv_signature:
			TsidDialog frag = TsidDialog.newInstance();
			// The target fragment lets TsidDialog call onTsidUpdated on this fragment; 111 is its
			// request code.
			frag.setTargetFragment(this, 111);
			frag.show(getFragmentManager(), TsidDialog.class.getSimpleName());
			break;
		case R.id.fs_bckup_create:
			setProcessing(true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the main thread; a null name is treated as a failed backup.
					final String fname = backupManager.createBackup();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Progress is cleared before the activity check, so it is undone even
							// if the screen is gone.
							setProcessing(false);
							// The screen may have gone (turned or left) while the backup ran.
							if (getActivity() == null)
								return;
							if ( fname != null )
								Toast.makeText(getActivity(), getString(R.string.t_make_backup, fname), Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getActivity(), R.string.t_error_save_file, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).start();
			break;
		case R.id.fs_bckup_find:
			// listFiles returns null if the directory is missing or unreadable; BackupListFragment
			// turns null into an empty list.
			backupFiles = new File(PhotoUtils.getBackupDir(getActivity())).listFiles(new BackupFileFilter());
			replaceFragment(BackupListFragment.newInstance(backupFiles), this);
			break;
		case R.id.site:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.site_app_value)));
			startActivity(intent);
			break;
		case R.id.support:
			Intent i = new Intent(Intent.ACTION_SEND);
			// EXTRA_EMAIL takes an array of addresses; the support address comes from resources.
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.mail_support_value)});
			startActivity(i);
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public void onTsidUpdated(String tsid) {
		// Updates only this screen's field and view; nothing here writes the settings.
		signature = tsid;
		signatureView.setText(signature);
	}
	
	private class BackupFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// Matches .pfbu anywhere in the name, not only as the extension.
			return filename.contains(".pfbu");
		}
	}

}
