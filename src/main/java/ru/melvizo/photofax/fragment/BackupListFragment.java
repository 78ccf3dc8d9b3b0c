/*
 * Shows backup files as a list, newest first, and restores the one the user taps after a
 * confirmation dialog. The file array comes from the factory's arguments or, after recreation,
 * from the saved state; onCreate sorts it and fills the adapter in the same order, so a list
 * position is also an index into files. The restore runs on a worker thread and reports back
 * through a Handler on the main thread.
 */
package ru.melvizo.photofax.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.controller.BackupManager;
import ru.melvizo.photofax.dialog.MessageDialog;

public class BackupListFragment extends BaseAppFragment implements AdapterView.OnItemClickListener, MessageDialog.ResultListener {
	private static final String TAG = BackupListFragment.class.getName();
	private static final String EXTRA_FILES_KEY = TAG + "EXTRA_FILES";

	public static BackupListFragment newInstance(File[] files) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_FILES_KEY, files);
		BackupListFragment res = new BackupListFragment();
		res.setArguments(bundle);
		return res;
	}

	private File[] files;
	private ArrayAdapter<String> adapter;
	private Handler handler;
	private BackupManager backupManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init data
		handler = new Handler();
		backupManager = new BackupManager(getActivity(), dataBaseHelper);
		// Saved state wins over arguments so the sorted array survives recreation; a null array,
		// as when listing the backup directory failed, becomes empty.
		files = (File[]) (savedInstanceState != null ? savedInstanceState
				.getSerializable(EXTRA_FILES_KEY) : getArguments()
				.getSerializable(EXTRA_FILES_KEY));
		if (files == null)
			files = new File[0]; // preventing nullPointerException

		List<File> list = new ArrayList<File>(files.length);
		for (File f : files)
			list.add(f);
		Collections.sort(list, dateComparator);
		// init adapter
		adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_view);
		// Writing the sorted list back into files keeps files[i] and adapter item i the same file,
		// which onConfirmed depends on.
		for (int i = 0; i < files.length; i++) {
			files[i] = list.get(i);
			adapter.add(files[i].getName());
		}
	}

	// Сравнение времени создание файлов 	
	private Comparator<File> dateComparator = new Comparator<File>() {
		@Override
		public int compare(File lhs, File rhs) {
			String f1 = stripFileName(lhs.getName());
			String f2 = stripFileName(rhs.getName());
			try {
				Date d1 = BackupManager.BACKUP_NAME_FORMAT.parse(f1);
				Date d2 = BackupManager.BACKUP_NAME_FORMAT.parse(f2);
				if (d1.after(d2))
					return -1;
				if (d1.before(d2))
					return 1;
			} catch (ParseException e) {
			}
			return 0;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setupActionBar();
		View view = inflater.inflate(R.layout.fragment_backup_list, null);
		// найдем список
		ListView lv = (ListView) view.findViewById(R.id.fs_list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		return view;
	}

	private void setupActionBar() {
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(Html
				.fromHtml("<font color='#FFFFFF'>"
						+ getResources().getString(R.string.app_name)
						+ "</font>"));
		actionBar.setIcon(R.drawable.ic_launcher);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_FILES_KEY, files);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, View v, int pos,
			long id) {
		// The clicked position travels as the dialog parameter and comes back as param in
		// onConfirmed.
		MessageDialog
				.newInstance(this, R.string.d_restore_from_backup, pos)
				.showDialog(getFragmentManager());
	}

	@Override
	public void onConfirmed(final int param) {
		setProcessing(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread; files is only replaced in onCreate, so param still
				// names the file the user picked.
				final boolean res = backupManager.restoreBackup(files[param]);
				handler.post(new Runnable() {
					@Override
					public void run() {
						setProcessing(false);
						// The screen may have gone (turned or left) while the restore ran.
						if (getActivity() == null)
							return;
						Toast.makeText(
								getActivity(),
								getString(
										res ? R.string.t_backup_made
												: R.string.t_backup_error,
										files[param].getName()),
								Toast.LENGTH_SHORT).show();
						// After a restore, successful or not, the app returns to MainActivity with
						// the flags passed here.
						startActivity(MainActivity.newIntent(getActivity(),
								null, false, true));
					}
				});
			}
		}).start();
	}

	private String stripFileName(String fname) {
		return fname.replaceAll("Backup", "")
				.replaceAll(".pfbu", "");
	}
}
