/*
 * Offers to install an already downloaded update package and shows its version name and
 * description. Confirming posts an install event carrying the file name. Cancelling a forced
 * update asks UpdateManager to close the remembered activity.
 */
package yusi.update;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import yusi.R;

public class UpdateInstallAlertDialog extends AlertDialog implements View.OnClickListener
{
	TextView mMessage;
	TextView mOk;
	TextView mCancel;

	private boolean mForce;
	private String mVersionName;
	private String mVersionDesc;
	private String mFileName;

	public UpdateInstallAlertDialog(Context context, Bundle args) {
		super(context, R.style.Theme_AppCompat_Dialog);

		// Expects the keys force, version_name, version_desc and file_name; a missing string key
		// is stored as null.
		mForce = args.getBoolean("force");
		mVersionName = args.getString("version_name");
		mVersionDesc = args.getString("version_desc");
		mFileName = args.getString("file_name");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_install);

		// A forced dialog ignores the back button, and no dialog closes on an outside touch, so a
		// choice must be made with a button.
		setCancelable(!mForce);
		setCanceledOnTouchOutside(false);

		mMessage = (TextView) findViewById(R.id.message);
		mOk = (TextView) findViewById(R.id.ok);
		mCancel = (TextView) findViewById(R.id.cancel);

		// Plain concatenation, so a missing version name or description appears as the text null.
		mMessage.setText(getContext().getString(R.string.update_message_last_apk)
				+ mVersionName + getContext().getString(R.string.update_content) + mVersionDesc);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mOk)
		{
			dismiss();
			EventBus.getDefault().post(new UpdateEvent.UpdateInstallLastEvent(mFileName));
		}
		else if (v == mCancel)
		{
			dismiss();
			if (mForce) {
				// kill closes the activity only when the last check was passive; otherwise
				// cancelling just dismisses the dialog.
				UpdateManager.getInstance().kill();
			}
		}
	}

}
