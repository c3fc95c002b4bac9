/*
 * Shows update download progress and follows it through EventBus while the dialog is started. In
 * forced mode the dialog cannot be cancelled and its background and cancel buttons are hidden.
 * Otherwise the user can send the download to the background, which posts a show-notification
 * event, or cancel it. Progress events move the bar and the status text, and a finish or fail
 * state closes the dialog.
 */
package yusi.update;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import yusi.R;

public class UpdateDownloadAlertDialog extends AlertDialog implements View.OnClickListener
{
	TextView mBackground;
	TextView mCancel;
	ProgressBar mProgress;
	TextView mStatus;

	private boolean mForce;

	public UpdateDownloadAlertDialog(Context context, Bundle args) {
		super(context, R.style.Theme_AppCompat_Dialog);

		// The args must not be null; a missing "force" key reads as false.
		mForce = args.getBoolean("force");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_download);

		setCancelable(!mForce);
		setCanceledOnTouchOutside(false);

		mBackground = (TextView) findViewById(R.id.background);
		mCancel = (TextView) findViewById(R.id.cancel);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mStatus = (TextView) findViewById(R.id.status);

		mBackground.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		if (mForce) {
			mCancel.setVisibility(View.GONE);
			mBackground.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop means progress events are delivered
		// only while the dialog is showing.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackground)
		{
			dismiss();
			EventBus.getDefault().post(new UpdateEvent.UpdateShowNotifyEvent(true));
		}
		else if (v == mCancel)
		{
			dismiss();
			EventBus.getDefault().post(new UpdateEvent.UpdateCancelEvent());
		}
	}

	/**
	 * EventBus finds this handler by its onEventMainThread name and calls it on the main thread.
	 */
	public void onEventMainThread(UpdateEvent.UpdateProgressEvent event)
	{
		mProgress.setProgress(event.progress);
		// The progress number is put into the update_status format string.
		mStatus.setText(getContext().getString(R.string.update_status, event.progress));

		// Finish and Fail events are built without a progress value, so the bar is set to 0 just
		// before the dialog closes.
		if (event.state == UpdateEvent.DownloadState.Finish) {
			dismiss();
		} else if (event.state == UpdateEvent.DownloadState.Fail) {
			dismiss();
			Toast.makeText(getContext(), R.string.update_download_fail, Toast.LENGTH_SHORT).show();
		}
	}

}
