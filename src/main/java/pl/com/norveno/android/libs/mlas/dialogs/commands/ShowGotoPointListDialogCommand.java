/*
 * Opens the goto-point list as a fragment under its tag. Any copy already attached is removed in
 * the same transaction, so at most one is present afterwards.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.gotopoint.GotoPointListDialog;

/**
 * Shows the list of goto points, in place of one already shown.
 */
public class ShowGotoPointListDialogCommand {
	private final FragmentManager fragmentManager;

	public ShowGotoPointListDialogCommand(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void executeCommand() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment shown = fragmentManager.findFragmentByTag(GotoPointListDialog.TAG);
		if (shown != null) {
			// Removing and adding in one transaction stops two copies from stacking up after
			// repeated calls.
			transaction.remove(shown);
		}
		transaction.add(new GotoPointListDialog(), GotoPointListDialog.TAG);
		// Allowed even after the activity has saved its state; the change may then be lost if the
		// activity is later restored.
		transaction.commitAllowingStateLoss();
	}
}
