/*
 * Lists the default styles of one layer as radio buttons and remembers which one is picked. The
 * constructor inflates the layout and starts a background task that queries the layer's
 * DefaultStyle rows, ordered by description. The task builds one RadioButton per row with the
 * style as its tag and notes the button that matches the preselected style. onPostExecute adds the
 * buttons to the group and checks that one, and later clicks replace selectedStyle through the
 * tag. getSelectedStyle returns null until a style is preselected or clicked.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerStyleDefaultSelector extends LinearLayout implements View.OnClickListener {

	private static final String TAG = LayerStyleUnsupportedLayout.class.getSimpleName();

	private DefaultStyle selectedStyle;

	private RadioGroup radioGroup;

	private final MetaDatabaseHelper dbHelper;

	private DefaultStyle preselectedDefaultStyle;

	public LayerStyleDefaultSelector(Context context, String layerName, DefaultStyle preSelectedDefaultStyleName,
			MetaDatabaseHelper dbHelper) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.layer_style_selector, this);
		radioGroup = (RadioGroup) findViewById(R.id.style_radio_group);
		this.dbHelper = dbHelper;
		this.preselectedDefaultStyle = preSelectedDefaultStyleName;
		// Loading runs asynchronously, so the group stays empty and getSelectedStyle returns null
		// until onPostExecute runs.
		new LoadDefaultStylesTask().execute(layerName);
	}

	private class LoadDefaultStylesTask extends AsyncTask<String, Void, List<View>> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground has finished.
		 */
		private RadioButton radioItemToSelect;

		@Override
		protected List<View> doInBackground(String... params) {
			List<View> result = null;
			List<DefaultStyle> defaultStyles;
			try {
				defaultStyles = dbHelper.getDaoFor(DefaultStyle.class).queryBuilder()
						.orderBy("description", true).where()
						.eq("layer_name", params[0]).query();

				Map selectedMap = dbHelper.getDaoFor(Map.class).queryForId(
						AppProperties.getInstance().getSelectedMapId());

				LayoutInflater inflater = LayoutInflater.from(getContext());
				result = new ArrayList<View>(defaultStyles.size());
				for (DefaultStyle style : defaultStyles) {
					RadioButton radioItem = (RadioButton) inflater.inflate(R.layout.radio_button_list_item, null);
					radioItem.setText(style.getDescription());
					radioItem.setTag(style);
					radioItem.setOnClickListener(LayerStyleDefaultSelector.this);
					// Below API 17 the left padding grows by 20 dp converted to pixels, e.g. at
					// density 2.0 it is 20*2+0.5 = 40.5, truncated to 40 px.
					if (Build.VERSION.SDK_INT < 17) {
						final float scale = getResources().getDisplayMetrics().density;
						radioItem.setPadding(radioItem.getPaddingLeft() + (int) (20.0f * scale + 0.5f),
								radioItem.getPaddingTop(), radioItem.getPaddingRight(),
								radioItem.getPaddingBottom());
					}
					// The style whose description equals the selected map's name gets a white
					// background.
					if (selectedMap != null && style.getDescription().equals(selectedMap.getName())) {
						radioItem.setBackgroundColor(Color.WHITE);
					}
					// Matched by id, not by reference, because the preselected object comes from a
					// separate query.
					if (preselectedDefaultStyle != null && preselectedDefaultStyle.getId() == style.getId()) {
						radioItemToSelect = radioItem;
					}
					result.add(radioItem);

				}
			} catch (SQLException e) {
				Log.e(TAG, "Error getting default styles" + e.getMessage());
				// A null result makes onPostExecute add no buttons.
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<View> result) {
			if (result != null) {
				for (View viewItem : result) {
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
							RadioGroup.LayoutParams.WRAP_CONTENT);
					radioGroup.addView(viewItem, params);
				}
				if (radioItemToSelect != null) {
					// selectedStyle is set as well, so ok can save the preselected style without
					// any click.
					radioGroup.check(radioItemToSelect.getId());
					selectedStyle = (DefaultStyle) radioItemToSelect.getTag();
				}
			}
		}
	}

	public DefaultStyle getSelectedStyle() {
		return selectedStyle;
	}

	public void onClick(View v) {
		// Only views tagged with a DefaultStyle change the selection.
		DefaultStyle style = (DefaultStyle) v.getTag();
		if (style != null) {
			selectedStyle = style;
		}

	}
}
