package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.app.Activity;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import dorvoza.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * The compartments of a forest range, as their fixed-width part of adr_les in oddz_pol (characters
 * 12-17), after an empty entry that stands for the whole range.
 */
public class CompartmentAdressAdapter extends ArrayAdapter<String> {

    private static final String TAG = CompartmentAdressAdapter.class.getSimpleName();

    public CompartmentAdressAdapter(Activity activity) {
        super(activity, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void fillDataWithForestRange(String forestRangeAdress) {
        fill(this, StringUtils.isNullOrEmpty(forestRangeAdress) ? null
                : "SELECT DISTINCT SUBSTR(adr_les, 12, 6) FROM oddz_pol WHERE SUBSTR(adr_les, 1, 10) = ? ORDER BY 1",
                forestRangeAdress);
    }

    /**
     * Refills the adapter with the values of a one-column query with one parameter (none for a null
     * query), led by an empty entry when there are any.
     */
    static void fill(ArrayAdapter<String> adapter, String sql, String arg) {
        List<String> values = new ArrayList<String>();
        if (sql != null) {
            try {
                Stmt stmt = AMLDatabase.getInstance().prepare(sql);
                try {
                    stmt.bind(1, arg);
                    while (stmt.step()) {
                        values.add(stmt.column_string(0));
                    }
                } finally {
                    stmt.close();
                }
            } catch (dorvoza.Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        if (!values.isEmpty()) {
            values.add(0, StringUtils.EMPTY);
        }
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(values);
        adapter.notifyDataSetChanged();
    }
}
