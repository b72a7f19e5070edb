/*
 * Collects connection settings for the import server (address, port, login, two base numbers and a
 * password), fills the form from AppProperties and starts SilpImportActivity. The Connect button's
 * listener is set in an OnShowListener, so failed validation keeps the dialog open. A click runs
 * prepareAddress and validateForm while building the SilpConfiguration, stores it in preferences,
 * checks that the password is not empty, and only then adds the password to the config and passes
 * the config as the "silpConfig" extra. The password is set only on the config sent to the
 * activity, never in preferences.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.com.norveno.android.amldata.silp.SilpConfiguration;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpConnectionDialog extends DialogFragment {
   private static final boolean DEBUG = false;
   public static final String TAG = SilpConnectionDialog.class.getSimpleName();
   /**
    * These prefixes serve both to detect whether an address has a scheme and to choose the default
    * port.
    */
   private static final String HTTPS_PREFIX = "https://";
   private static final String HTTP_PREFIX = "http://";

   private EditText addressEdit;
   private EditText portEdit;
   private EditText loginEdit;
   private EditText nrRdlpEdit;
   private EditText passEdit;
   private EditText nrInspectorate;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.silp_config_dialog, null);

      addressEdit = (EditText) view.findViewById(R.id.silp_config_address);
      portEdit = (EditText) view.findViewById(R.id.silp_config_port);

      loginEdit = (EditText) view.findViewById(R.id.silp_config_login);
      passEdit = (EditText) view.findViewById(R.id.silp_config_pass);

      nrRdlpEdit = (EditText) view.findViewById(R.id.silp_config_base_nr_rdlp);
      nrRdlpEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

      nrInspectorate = (EditText) view.findViewById(R.id.silp_config_base_nr_inspectorate);

      final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.silp_config_dialog_silp_title)
               .setView(view).setPositiveButton(R.string.connect, null).setNegativeButton(R.string.cancel, null).create();

      // The builder got a null positive listener; replacing the button's click listener here stops
      // the automatic dismiss, so invalid input leaves the form open.
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(final DialogInterface dialog) {
            Button connectButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            connectButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  SilpConfiguration silpConfig = getSilpConfigFromForm();

                  // Preferences are written before the password check, so the settings are kept
                  // even when the password is empty.
                  if (putSilpConfigToPrefs(silpConfig) && isPassCorrect()) {
                     silpConfig.setPass(passEdit.getText().toString());
                     dialog.dismiss();

                     Intent intent = new Intent(getActivity(), SilpImportActivity.class);
                     intent.putExtra("silpConfig", silpConfig);
                     startActivity(intent);
                  }
               }
            });
         }
      });

      // The form fields already exist because the view was inflated above, so saved settings can
      // be loaded before the dialog is shown.
      loadSilpConfigToForm(getSilpConfigFromPrefs());

      dialog.setCanceledOnTouchOutside(false);
      return dialog;
   }

   private boolean isPassCorrect() {
      if (StringUtils.isNullOrEmpty(passEdit.getText().toString())) {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setIcon(R.drawable.ic_action_warning).setTitle(R.string.dialog_title_error)
                  .setMessage(R.string.silp_config_dialog_pass_warning_message).setNeutralButton(R.string.ok, null).show();
         return false;
      }
      return true;
   }

   private SilpConfiguration getSilpConfigFromForm() {
      // prepareAddress may rewrite the address field, so it runs before validation reads it.
      prepareAddress();
      if (validateForm()) {
         if (StringUtils.isNullOrEmpty(nrInspectorate.getText().toString())) {
         }
         return new SilpConfiguration(addressEdit.getText().toString(), getPortFromForm(), loginEdit.getText().toString(), nrRdlpEdit.getText()
                  .toString(), Integer.valueOf(nrInspectorate.getText().toString()));
      } else {
         showInvalidFormMessage();
         return null;
      }
   }

   private void prepareAddress() {

      String addressContent = addressEdit.getText().toString();
      String portContent = portEdit.getText().toString();

      // an empty address stays empty, so that validateForm refuses it
      if (!StringUtils.isNullOrEmpty(addressContent) && !addressContent.contains(HTTPS_PREFIX) && !addressContent.contains(HTTP_PREFIX)) {
         if (!StringUtils.isNullOrEmpty(portContent) && !portContent.equals("443")) {
            addressEdit.setText(HTTP_PREFIX + addressContent);
         } else {
            addressEdit.setText(HTTPS_PREFIX + addressContent);
         }
      }
   }

   private int getPortFromForm() {
      // An empty port falls back to 443 for an https address and 80 otherwise.
      return StringUtils.isNullOrEmpty(portEdit.getText().toString()) ? (addressEdit.getText().toString().contains(HTTPS_PREFIX) ? 443 : 80) : Integer
               .valueOf(portEdit.getText().toString());
   }

   private void loadSilpConfigToForm(SilpConfiguration config) {
      if (config != null) {
         addressEdit.setText(config.getAddress());
         // A stored port of -1 means unset and shows as an empty field.
         portEdit.setText(String.valueOf(config.getPort() == -1 ? "" : config.getPort()));
         loginEdit.setText(config.getLogin());
         // Both numbers are zero-padded to two digits, so 5 shows as "05", and the -1 marker shows
         // as empty.
         nrRdlpEdit.setText(String.valueOf("-1".equals(config.getDbNrRdlp()) ? "" : String.format("%02d", Integer.valueOf(config.getDbNrRdlp()))));
         nrInspectorate.setText(String.valueOf(config.getDbNrInspectorate() == -1 ? "" : String.format("%02d", config.getDbNrInspectorate())));

         // A valid prefilled form moves focus to the password, which is never loaded from
         // preferences.
         if (validateForm()) {
            passEdit.requestFocus();
         }
      }
   }

   private void showInvalidFormMessage() {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning)
               .setMessage(getText(R.string.silp_config_dialog_invalid_form_message)).setTitle(R.string.dialog_title_error)
               .setNeutralButton(R.string.ok, null);

      builder.create();
      builder.show();
   }

   private boolean validateForm() {
      String addressContent = addressEdit.getText().toString();
      // Requires an address with a scheme plus both base numbers; login and port are not checked.
      return (!(StringUtils.isNullOrEmpty(addressContent)) && (addressContent.contains(HTTP_PREFIX) || addressContent.contains(HTTPS_PREFIX))
               && !StringUtils.isNullOrEmpty(nrRdlpEdit.getText().toString()) && !StringUtils.isNullOrEmpty(nrInspectorate.getText().toString()));
   }

   private SilpConfiguration getSilpConfigFromPrefs() {
      AppProperties prefs = AppProperties.getInstance();
      // Returns null when no address is stored, leaving the form blank; a stored database name
      // selects the constructor that takes the name instead of the two numbers.
      return (StringUtils.isNullOrEmpty(prefs.getSilpAddress()) ? null : ((StringUtils.isNullOrEmpty(prefs.getSilpDbName()) ? new SilpConfiguration(
               prefs.getSilpAddress(), prefs.getSilpPort(), prefs.getSilpLogin(), prefs.getSilpRdlp(),
               Integer.valueOf(prefs.getSilpInspectorate())) : new SilpConfiguration(prefs.getSilpAddress(), prefs.getSilpPort(), prefs.getSilpLogin(),
               prefs.getSilpDbName()))));
   }

   private boolean putSilpConfigToPrefs(SilpConfiguration config) {
      if (config == null) {
         return false;
      } else {
         AppProperties prefs = AppProperties.getInstance();

         prefs.setSilpAddress(config.getAddress());
         prefs.setSilpPort(config.getPort());
         prefs.setSilpLogin(config.getLogin());
         prefs.setSilpRdlp(config.getDbNrRdlp());
         // A null inspectorate is stored as -1, the same marker loadSilpConfigToForm treats as
         // empty.
         prefs.setSilpInspectorate(config.getDbNrInspectorate() == null ? -1 : config.getDbNrInspectorate());
         return true;
      }
   }

}
