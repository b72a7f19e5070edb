/*
 * Shows the distinct non-null values of a table column as a multiple-choice list, with the values
 * chosen before already ticked. Ticks update a working copy of the chosen list. On OK, that list
 * and its comma-joined text go to AttributesFilter; Cancel leaves the filter unchanged.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilter;

/**
 * Lists the distinct values of one column of a vector layer's table to pick from. The picked values
 * go back to AttributesFilter (setEditTextValueFromList) as the column's filter. Arguments: the
 * table (ATTRIBUTE_TABLE_NAME), the column (ATTRIBUTE_COLUMN_NAME) and the values picked so far
 * (ATTRIBUTE_LIST_SELECTED_ITEMS).
 */
public class AttributeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String tableName = getArguments().getString(AttributesFilter.ATTRIBUTE_TABLE_NAME);
        final String columnName = getArguments().getString(AttributesFilter.ATTRIBUTE_COLUMN_NAME);
        // Works on a copy, so ticks made before Cancel never change the argument list.
        final ArrayList<String> selected = new ArrayList<String>(
                getArguments().getStringArrayList(AttributesFilter.ATTRIBUTE_LIST_SELECTED_ITEMS));

        final ArrayList<String> values = new ArrayList<String>();
        for (String value : AMLDatabase.getInstance().getAttributesForColumn(columnName, tableName)) {
            // an empty field is no value to filter by
            if (value != null) values.add(value);
        }
        boolean[] checked = new boolean[values.size()];
        for (int i = 0; i < checked.length; i++) {
            // A value is pre-ticked when the earlier choice holds exactly the same string.
            checked[i] = selected.contains(values.get(i));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.attribute_values_title, columnName))
                .setMultiChoiceItems(values.toArray(new String[values.size()]), checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Removing first and then re-adding on a tick keeps each value in
                                // the list at most once, and moves a re-ticked value to the end.
                                selected.remove(values.get(which));
                                if (isChecked) selected.add(values.get(which));
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent result = new Intent();
                        result.putStringArrayListExtra(AttributesFilter.ATTRIBUTE_LIST_SELECTED_ITEMS, selected);
                        // The text form is the values in tick order: ticking "B" then "A" gives
                        // "B, A". The full list travels in the result intent.
                        AttributesFilter.setEditTextValueFromList(columnName, TextUtils.join(", ", selected), result);
                    }
                }).create();
    }
}
