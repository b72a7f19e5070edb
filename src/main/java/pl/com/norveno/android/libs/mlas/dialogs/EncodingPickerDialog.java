/*
 * Offers every charset name the runtime reports, and passes the one tapped to the host activity.
 * Tapping a name first records it through EncodingLastChoicePersister, then calls the handler;
 * Cancel just closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.nio.charset.Charset;

import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Lists the character encodings that the device supports; the host activity implements
 * {@link OnEncodingPickedHandler}. A pick is stored as the last choice before the callback runs.
 */
public class EncodingPickerDialog extends DialogFragment {

    private OnEncodingPickedHandler onEncodingPickedHandler;

    public interface OnEncodingPickedHandler {
        void onEncodingPicked(String encoding);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onEncodingPickedHandler = (OnEncodingPickedHandler) activity;
        } catch (ClassCastException e) {
            // Rethrows the cast failure with the name of the missing interface, so the error shows
            // what the host lacks.
            throw new ClassCastException(activity.toString() + " must implement "
                    + OnEncodingPickedHandler.class.getSimpleName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // availableCharsets is a sorted map keyed by canonical name, so the list comes out in name
        // order, and the array index matches the tapped row.
        final String[] encodings = Charset.availableCharsets().keySet().toArray(new String[0]);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_pick_encoding)
                .setItems(encodings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EncodingLastChoicePersister.setLastPickedCode(getActivity(), encodings[which]);
                        // Receives the canonical name, which Charset.forName accepts.
                        onEncodingPickedHandler.onEncodingPicked(encodings[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
