/*
 * Shows an indeterminate ProgressDialog whose message can change while it is up and that survives
 * recreation of the fragment. setProgressInfo stores the text and pushes it onto the dialog once
 * one exists. onCreateDialog builds the dialog from the stored text, falling back to the saved
 * bundle, and onSaveInstanceState writes that text out.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * An indeterminate progress dialog with a message, shown while work runs in the background.
 */
public class ProgressInfoDialogFragment extends DialogFragment {

	public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();

	private static final String KEY_PROGRESS_INFO = "progressInfo";

	private String progressInfo = null;

	public void setProgressInfo(String progressInfo) {
		this.progressInfo = progressInfo;
		Dialog dialog = getDialog();
		// Before onCreateDialog has run there is no dialog; the text is only stored and gets
		// applied when the dialog is built.
		if (dialog instanceof ProgressDialog) {
			((ProgressDialog) dialog).setMessage(progressInfo);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A message set on the new instance before the dialog is built wins over the saved one.
		if (savedInstanceState != null && progressInfo == null) {
			progressInfo = savedInstanceState.getString(KEY_PROGRESS_INFO);
		}
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(progressInfo);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PROGRESS_INFO, progressInfo);
	}
}
