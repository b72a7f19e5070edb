/*
 * Builds a warning alert that shows one fixed message in the shared info layout, with that
 * layout's "do not show again" checkbox hidden and a single OK button. Building the dialog also
 * stores true under "gpsInternalApiDoNotShowHelpDialog" in GpsProperties, so the flag is set once
 * the dialog is created, before the user acknowledges it.
 */
package pl.com.norveno.android.libs.gps.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class AccuracyWarningDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		GpsProperties.getInstance().putPreference("gpsInternalApiDoNotShowHelpDialog", true);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.common_info_not_show_again, null);

		CheckBox bdoNotShowThisAgain = (CheckBox) view.findViewById(R.id.common_info_not_show_again_doNotShowThisAgain);
		// The checkbox is hidden because the flag above has already been written, so the user has
		// no choice left to make.
		bdoNotShowThisAgain.setVisibility(View.GONE);

		TextView helpMessage = (TextView) view.findViewById(R.id.common_info_not_show_again_helpMessage);
		helpMessage.setText(R.string.internalGPSapiWarning);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_warning)
				.setView(view)
				.setNeutralButton(R.string.ok, null);

		return builder.create();
	}

}
