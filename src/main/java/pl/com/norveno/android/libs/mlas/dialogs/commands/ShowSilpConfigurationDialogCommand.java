/*
 * Opens the SILP connection settings dialog under its tag, first removing any copy that is already
 * attached, so the call can be repeated safely.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;

/**
 * Shows the SILP connection settings, in place of one already shown.
 */
public class ShowSilpConfigurationDialogCommand {
	private final FragmentManager fragmentManager;

	public ShowSilpConfigurationDialogCommand(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void executeCommand() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment shown = fragmentManager.findFragmentByTag(SilpConnectionDialog.TAG);
		// Looked up by the same tag used for the add below, so a copy from an earlier call is
		// always found.
		if (shown != null) {
			transaction.remove(shown);
		}
		transaction.add(new SilpConnectionDialog(), SilpConnectionDialog.TAG);
		// Commits without the saved-state check, at the cost of losing the change if the activity
		// is restored from saved state.
		transaction.commitAllowingStateLoss();
	}
}
