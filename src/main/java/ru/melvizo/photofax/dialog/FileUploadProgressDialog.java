/*
 * Shows upload progress in a dialog sized to the full display that cannot be cancelled, then a
 * cost with send and cancel buttons. The caller feeds updateProgress and, once a cost is known,
 * showCost. If showCost comes before onCreateView has built the views, the cost waits in
 * pendingCost and onCreateView shows it. Button taps reach the target fragment as UploadListener
 * calls.
 */
package ru.melvizo.photofax.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.melvizo.photofax.R;
import ru.melvizo.photofax.system.PhotoUtils;

public class FileUploadProgressDialog extends BaseDialog implements View.OnClickListener {

	private static final String					TAG				= FileUploadProgressDialog.class.getName();
	private static final String					ARG_END_KEY		= TAG + "EXTRA_END";

	/**
	 * -123 is the marker that no cost is waiting: onCreateView compares against it and showCost
	 * sets it back afterwards.
	 */
	private double								pendingCost		= -123;

	private ProgressBar							progressBar;
	private View								confirmView;
	private TextView							costView;
	private TextView							statusView;
	private long								totalBytes;

	private int									screenWidth, screenHeight;

	public static FileUploadProgressDialog newInstance(Fragment target, long totalBytes) {
		Bundle args = new Bundle();
		args.putLong(ARG_END_KEY, totalBytes);
		FileUploadProgressDialog dialog = new FileUploadProgressDialog();
		dialog.setTargetFragment(target, 0);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			totalBytes = getArguments().getLong(ARG_END_KEY);
		}

		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		View root = inflater.inflate(R.layout.dialog_file_upload_progress, null);
		root.setMinimumWidth(screenWidth);
		root.setMinimumHeight(screenHeight);

		progressBar = (ProgressBar) root.findViewById(R.id.dfup_pb);
		confirmView = root.findViewById(R.id.dfup_rl_confirm);
		costView = (TextView) root.findViewById(R.id.dfup_tv_cost);
		statusView = (TextView) root.findViewById(R.id.dfup_tv_status);
		// The starting maximum comes from the factory argument, and each updateProgress call
		// replaces it; the long is narrowed to int here.
		progressBar.setMax((int) totalBytes);

		PhotoUtils.setClickListenerForIds(root, this, R.id.dfup_btn_send, R.id.dfup_btn_cancel);

		if (pendingCost != -123) {
			showCost(pendingCost);
		}

		return root;
	}

	/**
	 * Sets max and position from the given byte counts. When the two match, the bar turns
	 * indeterminate until showCost switches that off: total 500 with current 500 ends
	 * indeterminate, while 200 of 500 shows 40 percent. Before the views exist the call does
	 * nothing.
	 */
	public void updateProgress(long total, long current) {
		int max = (int) total, progress = (int) current;
		if (progressBar != null) {
			progressBar.setMax(max);
			progressBar.setProgress(progress);
			if (max == progress) {
				progressBar.setProgress(max);
				progressBar.setIndeterminate(true);
			}
		}
	}

	/**
	 * If the views do not exist yet, the cost is kept for onCreateView to show; otherwise the done
	 * status, the formatted cost and the confirm panel appear.
	 */
	public void showCost(double cost) {
		if (progressBar == null) {
			pendingCost = cost;
		}
		else {
			progressBar.setIndeterminate(false);
			statusView.setText(R.string.dfup_status_done);
			costView.setText(getString(R.string.dfup_cost, cost));
			confirmView.setVisibility(View.VISIBLE);
			pendingCost = -123;
		}
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
				case R.id.dfup_btn_send:
					((UploadListener) getTargetFragment()).onUploadConfirmed();
					break;

				// Cancel, or any id other than send, reports a cancellation with onServer true; a
				// null target, or one that is not an UploadListener, ends in the empty catch.
				default:
					((UploadListener) getTargetFragment()).onUploadCancelled(true);
					break;
			}
		}
		catch (Exception e) {

		}
	}

	public interface UploadListener {

		public void onUploadConfirmed();

		public void onUploadCancelled(boolean onServer);
	}

}
