/*
 * Shows a warning dialog whose text is the string resource whose id is stored under
 * "importDialogMsgKey"; OK just closes it.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Tells why a data import failed: the message whose string resource the argument
 * "importDialogMsgKey" names.
 */
public class ImportErrorDialogFragment extends DialogFragment {

    public static final String TAG = ImportErrorDialogFragment.class.getSimpleName();

    /**
     * Callers must put the message as an int resource id under this exact key.
     */
    private static final String MSG_KEY = "importDialogMsgKey";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_import_title)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(getArguments().getInt(MSG_KEY))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
