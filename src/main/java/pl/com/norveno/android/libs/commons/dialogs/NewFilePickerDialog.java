/*
 * A dialog fragment that lists one folder at a time, starting at external storage or at the folder
 * saved with the instance state. It keeps File objects in files, parallel to the labels in the
 * adapter, so a tapped position maps back to its file. Tapping a folder or the parent entry
 * relists the dialog in place; tapping a file passes it to the attached activity and closes the
 * dialog. onCreateDialog builds the adapter before the first listing.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Browses the device's folders and hands the picked file to the host activity, which implements
 * {@link NewOnFilePickedListener}. The argument "filterExtensions" limits the files listed to the
 * given extensions; folders are always listed.
 */
public class NewFilePickerDialog extends DialogFragment {

	private static final String TAG = NewFilePickerDialog.class.getSimpleName();

	public static final String FILTER_EXTENSIONS_PARAM = "filterExtensions";

	private static final String CURRENT_DIR_PARAM = "currentDir";

	private static final String PARENT_DIR_ITEM = "..";

	private NewOnFilePickedListener onFilePickedListener;

	private String[] filterExtensions;

	private File currentDir;

	private final List<File> files = new ArrayList<File>();

	private ArrayAdapter<String> adapter;

	public interface NewOnFilePickedListener {
		void onFilePicked(File pickedFile);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is checked at attach time, so a host activity without the interface fails
			// early with a message that names it.
			onFilePickedListener = (NewOnFilePickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement "
					+ NewOnFilePickedListener.class.getSimpleName());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Without arguments or without the key, filterExtensions stays null and every file is
		// listed.
		filterExtensions = args == null ? null : args.getStringArray(FILTER_EXTENSIONS_PARAM);
		// After a rotation or a restore, the last folder reopens instead of the storage root.
		if (savedInstanceState != null && savedInstanceState.getString(CURRENT_DIR_PARAM) != null) {
			currentDir = new File(savedInstanceState.getString(CURRENT_DIR_PARAM));
		} else {
			currentDir = Environment.getExternalStorageDirectory();
		}

		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes files, which openDir fills in the same order as the adapter's
				// labels.
				File picked = files.get(position);
				if (picked.isDirectory()) {
					openDir(picked);
				} else {
					Log.d(TAG, "Picked " + picked);
					onFilePickedListener.onFilePicked(picked);
					dismiss();
				}
			}
		});

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(currentDir.getAbsolutePath())
				.setView(list)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		// getDialog() is still null while the dialog is being created, so the new dialog is passed
		// in for setting the title.
		openDir(currentDir, dialog);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CURRENT_DIR_PARAM, currentDir.getAbsolutePath());
	}

	private void openDir(File dir) {
		openDir(dir, getDialog());
	}

	/**
	 * Lists the parent entry, the folders and the files that pass the filter, each group by name.
	 */
	private void openDir(File dir, Dialog dialog) {
		// files and adapter are cleared and refilled together; changing one without the other
		// would make a tap pick the wrong file.
		currentDir = dir;
		files.clear();
		adapter.clear();
		if (dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			adapter.add(PARENT_DIR_ITEM);
		}
		List<File> dirs = new ArrayList<File>();
		List<File> matching = new ArrayList<File>();
		// listFiles gives null for an unreadable folder, which is then shown with only the parent
		// entry.
		File[] content = dir.listFiles();
		if (content != null) {
			for (File f : content) {
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (hasFilteredExtension(f)) {
					matching.add(f);
				}
			}
		}
		Collections.sort(dirs);
		Collections.sort(matching);
		for (File f : dirs) {
			files.add(f);
			adapter.add(f.getName() + "/");
		}
		for (File f : matching) {
			files.add(f);
			adapter.add(f.getName());
		}
		adapter.notifyDataSetChanged();
		if (dialog != null) {
			dialog.setTitle(dir.getAbsolutePath());
		}
	}

	private boolean hasFilteredExtension(File file) {
		if (filterExtensions == null) {
			return true;
		}
		String name = file.getName().toLowerCase(Locale.ENGLISH);
		int dot = name.lastIndexOf('.');
		// Compares the lowercased text after the last dot with the list as given, so "map.SHP"
		// matches only an entry "shp", and a file without a dot never passes a filter.
		return dot >= 0 && Arrays.asList(filterExtensions).contains(name.substring(dot + 1));
	}
}
