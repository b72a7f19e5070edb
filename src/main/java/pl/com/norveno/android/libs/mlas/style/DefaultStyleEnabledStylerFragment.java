/*
 * Runs a layer-style screen inside a LayerStyleActivity by swapping a home view and a
 * default-style picker within one FrameLayout. onCreateView reads the vector type, style id and
 * layer name from the arguments or from saved state. It loads the Style row and its first rule,
 * looks for a DefaultStyle with the same name, and counts the layer's defaults to decide whether a
 * picker is needed. Clicks then apply a default by copying its name and SLD XML onto the Style row
 * and asking the activity to recreate the fragment, switch between the two views, or open the rule
 * editor. currentView records which view is showing and is saved, so the picker survives
 * recreation.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldHelper;

public class DefaultStyleEnabledStylerFragment extends Fragment implements View.OnClickListener {

	public static final String LAYER_VECTOR_TYPE_PARAM = "layerVectorType";

	public static final String STYLE_ID_PARAM = "styleId";

	public static final String LAYER_NAME_PARAM = "layerName";

	private LayerVector.LayerVectorType vectorType;

	private static final FrameLayout.LayoutParams DEFAULT_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private static final String TAG = DefaultStyleEnabledStylerFragment.class.getSimpleName();

	/**
	 * Written only into saved state, to reopen the picker after recreation.
	 */
	private static final String STYLE_SELECTOR_SHOWN_PARAM = "styleSelectorShown";

	private static final String HAS_SINGLE_DEFAULT_STYLE_PARAM = "hasSingleDefaultStyle";

	private LayerStyleActivity activity;

	private Style style;

	private ViewGroup mainContainer;

	private LayerStyleDefaultSelector defaultStyleSelectorView;

	private LayerStyleUnsupportedLayout homeView;

	/**
	 * Holds either homeView or defaultStyleSelectorView; ok, cancel and state saving compare it by
	 * reference to decide what to do.
	 */
	private View currentView;

	private Rule editedRule;

	/**
	 * True when some DefaultStyle has the style's name; the edit button then works from a newly
	 * created style rather than the current rules.
	 */
	private boolean isCurrentStyleDefault;

	/**
	 * True when the layer has fewer than two defaults; then no picker is built and the select
	 * button applies the first default directly.
	 */
	private boolean hasSingleDefaultStyle;

	private int styleId;

	private String layerName;

	/**
	 * Fails with IllegalStateException when the host is not a LayerStyleActivity, since every
	 * database and navigation call goes through it.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = (LayerStyleActivity) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " must be attached to LayerStyleActivity");
		}

	}

	public void onSaveInstanceState(Bundle outState) {
		// Written under the same keys onCreateView reads, so a recreated fragment restores from
		// this bundle instead of the arguments.
		outState.putString(LAYER_VECTOR_TYPE_PARAM, vectorType.toString());
		outState.putInt(STYLE_ID_PARAM, styleId);
		outState.putString(LAYER_NAME_PARAM, layerName);
		outState.putBoolean(STYLE_SELECTOR_SHOWN_PARAM, currentView == defaultStyleSelectorView);
		outState.putBoolean(HAS_SINGLE_DEFAULT_STYLE_PARAM, hasSingleDefaultStyle);
		super.onSaveInstanceState(outState);
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = null;
		// Arguments are read only on first creation; after that the saved bundle stands in for
		// them under the same keys.
		if (savedInstanceState == null) {
			args = getArguments();
		} else {
			args = savedInstanceState;
		}
		mainContainer = new FrameLayout(activity);

		DefaultStyle currentDefaultStyle = null;
		vectorType = LayerVector.LayerVectorType.valueOf(args.getString(LAYER_VECTOR_TYPE_PARAM));

		layerName = args.getString(LAYER_NAME_PARAM);
		styleId = args.getInt(STYLE_ID_PARAM);
		try {
			// query style for layer

			style = activity.getHelper().getDaoFor(Style.class).queryForId(styleId);

			List<Rule> rulesFromStyle = activity.getRulesFromStyle(style);
			// Only the first rule is used; with no rules, editedRule stays null.
			if (rulesFromStyle != null && !rulesFromStyle.isEmpty()) {
				editedRule = rulesFromStyle.get(0);
			}

			currentDefaultStyle = getDefaultStyle(style.getName(), activity.getHelper());

			// The count query runs only on first creation; later the saved result is reused.
			if (savedInstanceState == null) {
				hasSingleDefaultStyle = hasSingleDefaultStyle(layerName, activity.getHelper());
			} else {
				hasSingleDefaultStyle = savedInstanceState.getBoolean(HAS_SINGLE_DEFAULT_STYLE_PARAM, false);
			}

		} catch (SQLException e) {
			// The SQLException is rethrown unchecked, so a database failure stops view creation.
			throw new IllegalStateException("Cannot access the database");
		}

		homeView = new LayerStyleUnsupportedLayout(activity, vectorType, editedRule);
		homeView.setLayerName(layerName);
		// With no matching default, the style is shown by its own name and the reset button is
		// relabelled for editing.
		if (currentDefaultStyle == null) {
			homeView.setStyleName(style.getName(), false);
			((TextView) homeView.findViewById(R.id.reset_style)).setText(getString(R.string.edit_style_btn));
		} else {
			homeView.setStyleName(currentDefaultStyle.getDescription(), true);
		}
		currentView = homeView;

		// setup home view
		homeView.findViewById(R.id.select_default_style).setOnClickListener(this);
		homeView.findViewById(R.id.reset_style).setOnClickListener(this);
		if (!hasSingleDefaultStyle) {
			defaultStyleSelectorView = new LayerStyleDefaultSelector(activity, layerName, currentDefaultStyle,
					activity.getHelper());
		} else {
			((Button) homeView.findViewById(R.id.select_default_style)).setText(R.string.set_default_style_btn);
		}
		// This is worked out after the views are set up but before any click can read it.
		isCurrentStyleDefault = currentDefaultStyle != null;

		// Restores the picker only if it was showing when state was saved; otherwise the home view
		// is shown.
		if (savedInstanceState != null && savedInstanceState.getBoolean(STYLE_SELECTOR_SHOWN_PARAM, false)) {
			mainContainer.addView(defaultStyleSelectorView, DEFAULT_LAYOUT_PARAMS);
			currentView = defaultStyleSelectorView;
			getActivity().setTitle(R.string.default_style);
		} else {

			mainContainer.addView(homeView, DEFAULT_LAYOUT_PARAMS);
			getActivity().setTitle(R.string.styler_title);
		}

		return mainContainer;
	}

	/**
	 * Returns the first DefaultStyle whose name column equals name, or null when no row matches.
	 */
	private DefaultStyle getDefaultStyle(String name, MetaDatabaseHelper helper) throws SQLException {
		DefaultStyle result = null;
		List<DefaultStyle> defaults = helper.getDaoFor(DefaultStyle.class).queryForEq("name", name);
		if (defaults != null && !defaults.isEmpty()) {
			result = defaults.get(0);
		}
		return result;
	}

	/**
	 * Applies the first DefaultStyle stored for layerName; does nothing when none exists and only
	 * logs a database error.
	 */
	private void saveFirstDefaultStyle() {
		DefaultStyle forLayer;
		try {

			Dao<DefaultStyle, Integer> defaultStyleDao = activity.getHelper().getDaoFor(DefaultStyle.class);
			forLayer = defaultStyleDao.queryBuilder().where().eq("layer_name", layerName).queryForFirst();
			if (forLayer != null) {
				saveDefaultStyle(forLayer);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot access database, not setting default style");
		}
	}

	/**
	 * A count of 0 or 1 returns true and a count of 2 returns false, e.g. 2 > 1 is true but 2 > 2
	 * is false.
	 */
	private boolean hasSingleDefaultStyle(String layerName, MetaDatabaseHelper metaDatabaseHelper) throws SQLException {
		QueryBuilder<DefaultStyle, Integer> countQuery = metaDatabaseHelper.getDaoFor(DefaultStyle.class)
				.queryBuilder();
		countQuery.where().eq("layer_name", layerName);
		long count = countQuery.countOf();
		return 2 > count;
	}

	/**
	 * Overwrites the current Style row's name and SLD XML with the chosen default's, so on
	 * recreation getDefaultStyle finds it by name and the home view shows it as a default; a
	 * failed update is only logged.
	 */
	private void saveDefaultStyle(DefaultStyle selectedStyle) {
		try {
			style.setName(selectedStyle.getName());
			style.setSldXml(selectedStyle.getSldXml());
			activity.getHelper().getDaoFor(Style.class).update(style);
		} catch (SQLException e) {
			Log.e(TAG, "Error while saving style: " + e.getMessage());
		}

	}

	/**
	 * From the picker, goes back to the home view and restores its title; from the home view,
	 * closes the activity.
	 */
	public void cancel() {
		if (currentView == defaultStyleSelectorView) { // back to home view
			mainContainer.removeView(defaultStyleSelectorView);
			mainContainer.addView(homeView, DEFAULT_LAYOUT_PARAMS);
			currentView = homeView;
			getActivity().setTitle(R.string.styler_title);
		} else {
			activity.finish();
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			// A style is saved only when the picker is showing and a radio item is selected; with
			// no selection, ok does nothing.
			if (currentView == defaultStyleSelectorView) { // save style
				DefaultStyle selectedStyle = defaultStyleSelectorView.getSelectedStyle();
				if (selectedStyle != null) {
					saveDefaultStyle(selectedStyle);
					activity.setResult(Activity.RESULT_OK);
					// Recreating the fragment rebuilds both views from the updated Style row.
					activity.recreateFragment();
				}
			} else {
				activity.finish();
			}
		} else if (v.getId() == R.id.cancel) {
			cancel();
		} else if (v.getId() == R.id.select_default_style) { // select default
																									// style
			if (hasSingleDefaultStyle) {
				saveFirstDefaultStyle();
				activity.setResult(Activity.RESULT_OK);
				activity.recreateFragment();
			} else {
				mainContainer.removeView(homeView);
				mainContainer.addView(defaultStyleSelectorView, DEFAULT_LAYOUT_PARAMS);
				currentView = defaultStyleSelectorView;
				getActivity().setTitle(R.string.default_style);
			}

		} else if (v.getId() == R.id.reset_style) { // edit
																			// style
			if (!isCurrentStyleDefault) {
				List<Rule> rulesFromStyle = activity.getRulesFromStyle(style);
				if (rulesFromStyle != null && !rulesFromStyle.isEmpty()) {
					activity.showStylerEditor(rulesFromStyle.get(0));
				}
			} else {
				try {
					Style createStyleForLayer = SldHelper.createStyleForLayer(activity, vectorType,
							activity.getHelper());
					List<Rule> rulesFromStyle = activity.getRulesFromStyle(createStyleForLayer);
					activity.showStylerEditor(rulesFromStyle.get(0));
				} catch (IOException e) {
					Log.e(TAG, "Cannot create style: " + e.getMessage());
				} catch (SQLException e) {
					Log.e(TAG, "Cannot create style: " + e.getMessage());
				}

			}
		}

	}

}
