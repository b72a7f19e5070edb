/*
 * Loads one entry per forest range from les_pol and shows it in a spinner, both as the closed view
 * and in the drop-down list. fillWithData replaces the records and notifies the spinner; the
 * BaseAdapter methods then read that same list by position.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;

/**
 * The forest ranges of les_pol (adr_les cut to its first 10 characters) for the range spinner.
 */
public class ForestRangeDataAdapter extends BaseAdapter {

    private static final String TAG = ForestRangeDataAdapter.class.getSimpleName();

    /**
     * Filled only by fillWithData; it stays empty until that call and after a failed query.
     */
    private final List<ForestRangeRecord> records = new ArrayList<ForestRangeRecord>();

    public void fillWithData() {
        // Cleared first, so a repeated fill replaces the entries instead of adding to them.
        records.clear();
        try {
            // Rows are grouped by the 10-character range prefix. MIN(nzw_les) picks one name per
            // range, the smallest among its rows, and the ranges come out in address order.
            Stmt stmt = AMLDatabase.getInstance().prepare(
                    "SELECT SUBSTR(adr_les, 1, 10), MIN(nzw_les) FROM les_pol GROUP BY SUBSTR(adr_les, 1, 10) ORDER BY 1");
            try {
                while (stmt.step()) {
                    records.add(new ForestRangeRecord(stmt.column_string(0), stmt.column_string(1)));
                }
            } finally {
                stmt.close();
            }
        } catch (dorvoza.Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.d(TAG, "forest ranges: " + records.size());
        // Runs on the error path as well, so the spinner always reflects the list, even an empty
        // one.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, since records carry no key of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View bindView(int layoutId, int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is. Both platform layouts have a TextView at the root, so
        // the cast holds for either.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        view.setText(records.get(position).toString());
        return view;
    }
}
