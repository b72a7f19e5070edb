package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The attribute table of a vector layer: one row per record of the table named in
 * {@value #ATTR_TABLE_NAME}, narrowed by the filter of AttributesFilter. Picking a row ends with
 * {@link #RESULT_ZOOM_TO_EXTENT} and the record's extent in {@value #ZOOM_EXTENT}.
 */
public class AttributeTableActivity extends OrmLiteBaseActivity<MetaDatabaseHelper>
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = AttributeTableActivity.class.getSimpleName();
	public static final String ATTR_TABLE_TITLE = "attr_table_title";
	public static final String ATTR_TABLE_NAME = "attr_table_name";
	public static final int RESULT_ZOOM_TO_EXTENT = -44;
	public static final String ZOOM_EXTENT = "zoomExtent";

	private String tableName;
	private HashMap<String, AttributesFilterValues> filterValues = new HashMap<String, AttributesFilterValues>();
	private ArrayAdapter<AttributeTableItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attribute_table);
		setTitle(getIntent().getStringExtra(ATTR_TABLE_TITLE));
		tableName = getIntent().getStringExtra(ATTR_TABLE_NAME);
		if (savedInstanceState != null) {
			filterValues = (HashMap<String, AttributesFilterValues>) savedInstanceState.getSerializable(AttributesFilter.ATTRIBUTE_FILTER_VALUES);
		}
		findViewById(R.id.attribute_table_filter).setOnClickListener(this);
		adapter = new ArrayAdapter<AttributeTableItem>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// an empty value (NULL) shows as nothing
				List<String> values = new ArrayList<String>();
				for (String value : getItem(position).getValues()) {
					values.add(value == null ? StringUtils.EMPTY : value);
				}
				row.setText(TextUtils.join(" | ", values));
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.attribute_table_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		loadItems();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(AttributesFilter.ATTRIBUTE_FILTER_VALUES, filterValues);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Lists the records that pass the filter: a column with picked values must hold one of them, a
	 * number column compares with its operator, a text column contains the typed text.
	 */
	private void loadItems() {
		adapter.clear();
		try {
			List<String> columns = new ArrayList<String>();
			// the header names the columns shown, as the rows give their values
			List<String> shownNames = new ArrayList<String>();
			for (LayerVectorAttribute attribute : QueryHelper.getAttributesForVectorLayer(getHelper(), tableName)) {
				columns.add(attribute.getColumnName());
				if (attribute.isVisible()) shownNames.add(attribute.getName());
			}
			((TextView) findViewById(R.id.attribute_table_header)).setText(TextUtils.join(" | ", shownNames));
			List<String> operators = Arrays.asList(getResources().getStringArray(R.array.forestinfo_search_operators));
			StringBuilder where = new StringBuilder();
			List<String> args = new ArrayList<String>();
			for (Map.Entry<String, AttributesFilterValues> entry : filterValues.entrySet()) {
				AttributesFilterValues filter = entry.getValue();
				// only the layer's own columns are put into the query
				if (!columns.contains(entry.getKey())) continue;
				String condition;
				if (filter.values != null && !filter.values.isEmpty()) {
					condition = " IN (" + TextUtils.join(",", Collections.nCopies(filter.values.size(), "?")) + ")";
					args.addAll(filter.values);
				} else if (!TextUtils.isEmpty(filter.value)) {
					if (operators.contains(filter.sign)) {
						condition = " " + filter.sign + " ?";
						args.add(filter.value);
					} else {
						condition = " LIKE ?";
						args.add("%" + filter.value + "%");
					}
				} else {
					continue;
				}
				where.append(where.length() == 0 ? " WHERE " : " AND ").append(entry.getKey()).append(condition);
			}
			adapter.addAll(AMLDatabase.getInstance().getFilteredAttributeTableItems(getHelper(), tableName, null, 0,
					where.toString(), args.toArray(new String[args.size()])));
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read attributes of " + tableName + ": " + e.getMessage());
		} catch (dorvoza.Exception e) {
			Log.e(TAG, "Cannot read records of " + tableName + ": " + e.getMessage());
		}
		((TextView) findViewById(R.id.attribute_table_count)).setText(getString(R.string.attribute_table_count, adapter.getCount()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.attribute_table_filter) {
			Intent filterIntent = new Intent(this, AttributesFilter.class);
			filterIntent.putExtra(AttributesFilter.ATTRIBUTE_TABLE_NAME, tableName);
			filterIntent.putExtra(AttributesFilter.ATTRIBUTE_FILTER_VALUES, filterValues);
			startActivityForResult(filterIntent, AttributesFilter.FILTER_ATTRIBUTES);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AttributesFilter.FILTER_ATTRIBUTES && resultCode == RESULT_FIRST_USER) {
			filterValues = (HashMap<String, AttributesFilterValues>) data.getSerializableExtra(AttributesFilter.ATTRIBUTE_FILTER_VALUES);
			loadItems();
		}
	}

	/**
	 * Zooms the map to the picked record, in the current map's reference system.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AttributeTableItem item = adapter.getItem(position);
		MapExtent extent = AMLDatabase.getInstance().getGeometryExtent(tableName, item.getRowId(),
				QueryHelper.getVectorLayerSrid(getHelper(), tableName), AppProperties.getInstance().getSelectedMapCrs());
		if (extent == null || extent.isInvalid()) {
			Toast.makeText(this, R.string.attribute_table_no_geometry, Toast.LENGTH_SHORT).show();
		} else {
			Intent result = new Intent();
			result.putExtra(ZOOM_EXTENT, extent);
			setResult(RESULT_ZOOM_TO_EXTENT, result);
			finish();
		}
	}
}
