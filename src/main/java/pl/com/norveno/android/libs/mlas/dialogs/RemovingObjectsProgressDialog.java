package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * The progress shown while the objects of a measurement layer are removed; it can't be cancelled.
 */
public class RemovingObjectsProgressDialog extends DialogFragment {

    public static final String TAG = RemovingObjectsProgressDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.data_dialog_removing_objects));
        return dialog;
    }
}
