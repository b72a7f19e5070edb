/*
 * Shows an editor for the style of one map layer, identified by the MAP_LAYER_ID extra. A
 * background task loads the map layer, its style, the vector type and whether default styles exist
 * for the layer name. It then puts either a DefaultStyleEnabledStylerFragment or, when the SLD
 * passes StyleSldValidator, a StylerFragment into content_container under one shared tag. The
 * fragments call backFromStylerFragment and showStylerEditor to switch between the two views or to
 * finish, and ok and cancel clicks are forwarded to whichever fragment holds the tag. The layer
 * fields are saved and restored, so a recreated activity reuses the restored fragment instead of
 * loading again.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.DefaultStyleEnabledStylerFragment;
import pl.com.norveno.android.libs.mlas.style.StyleSldValidator;
import pl.com.norveno.android.libs.mlas.style.StylerFragment;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

public class LayerStyleActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements View.OnClickListener {

    public static final int LAYER_STYLE_ACTIVITY_REQUEST = 848235;

    public static final String STYLE_PARAM = "styleToEdit";
    public static final String MAP_LAYER_ID = "mapLayerId";
    
    private static final String STYLE_ID_PARAM = "styleId";
    
    private static final String LAYER_HAS_DEFAULT_STYLES_PARAM = "layerHasDefaultStyles";
    
    private static final String FRAGMENT_TAG = "currentFragment";
    
    private static final String LAYER_NAME_PARAM = "layerName";
    private static final String LAYER_TYPE_PARAM = "layerType";
    private static final String TAG = LayerStyleActivity.class.getSimpleName();

    private boolean layerHasDefaultStyles = false;
    
    private int mapLayerId;

    /**
     * Set in onDestroy and checked on the UI thread just before each fragment transaction, so a
     * load that finishes after destruction shows nothing.
     */
    private boolean destroyed = false;

    /**
	 * Checks whether the SLD of the style can be edited with the Styler.
	 * 
	 * @param currentStyle
	 */
	private boolean isStyleSupportedByStyler(Style currentStyle) {
		// The result is false both when the validator rejects the SLD and when it throws
		// IOException. In either case the load task shows no fragment.
		boolean parseResult = false;

		try {
			if (StyleSldValidator.styleSupportedByStyler(this,
					currentStyle.getSldXml())) {
				parseResult = true;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		return parseResult;
	}

    /**
     * Check if default styles are defined for the layer
     * @param currentLayer
     * @throws SQLException
     */
    private boolean layerHasDefaultStyles(Layer currentLayer) throws SQLException  {
    	boolean result = false;
    	// Counts DefaultStyle rows whose layer_name column equals the layer's name, so the match
    	// is by name, not id. Any count above zero gives true.
    	if (0 < getHelper().getDaoFor(DefaultStyle.class).queryBuilder().where().eq("layer_name", currentLayer.getName()).countOf()) {
    		result = true;
    	}
    	return result;
    }

    /**
     * show view for a layer that has default styles
     * @param vectorType
     */
    private void showDefaultStyleEnabledView(final LayerVector.LayerVectorType vectorType, final String name, final Integer styleId) {
    	// This is called from the background task, so the work is posted to the UI thread.
    	// destroyed is read inside the runnable, on the UI thread. The progress indicator is
    	// hidden and whatever fragment holds FRAGMENT_TAG is replaced.
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	        Bundle params = new Bundle();
    	        params.putInt(STYLE_ID_PARAM, styleId);
    	        params.putString("layerVectorType", vectorType.toString());
    	        params.putString(LAYER_NAME_PARAM, name);
    	        if (destroyed) {
    	            return;
    	        }
    	        Fragment fragment = new DefaultStyleEnabledStylerFragment();
    	        fragment.setArguments(params);
    	        findViewById(R.id.styler_progress).setVisibility(View.GONE);
                getFragmentManager().beginTransaction()
                .replace(R.id.content_container, fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    		}
    	});
	}
        
    private void showStylerView(final LayerVector.LayerVectorType vectorType, final Integer styleId) {
    	// No rule is passed, so the fragment receives no generatedRule argument.
    	showStylerView(vectorType, styleId, null);
    }
    
    /**
     * Show visual styler
     * @param vectorType
     * @param styleId
     * @param editedRule
     */
    private void showStylerView(final LayerVector.LayerVectorType vectorType, final Integer styleId, final Rule editedRule) {
    	runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	        // and load proper fragment
    	        final Bundle params = new Bundle();
    	        params.putString("layerVectorType", vectorType.toString());
    	        params.putInt(STYLE_ID_PARAM, styleId);
    	        // A rule is present only when coming from the default-style view through
    	        // showStylerEditor.
    	        if (editedRule != null) {
    	        	params.putParcelable("generatedRule", editedRule);
    	        }
                if (destroyed) {
                    return;
                }
                Fragment fragment = new StylerFragment();
                fragment.setArguments(params);
                findViewById(R.id.styler_progress).setVisibility(View.GONE);
                getFragmentManager().beginTransaction()
                .replace(R.id.content_container, fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    		}
    	});
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layer_style);
        
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        
        // On a fresh start, or a restore with no fragment to bring back, layer info is loaded in
        // the background. Otherwise the fields come from the bundle and the FragmentManager brings
        // back the fragment, so no task runs.
        if (savedInstanceState == null || getFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            Intent intent = getIntent();
            // Defaults to -1 when the caller gave no map layer id.
            mapLayerId = intent.getIntExtra(MAP_LAYER_ID, -1);
			new LoadLayerInfoTask().execute(mapLayerId);
        } else {
        	styleId = savedInstanceState.getInt(STYLE_ID_PARAM);
        	layerName = savedInstanceState.getString(LAYER_NAME_PARAM);
        	mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID);
        	layerType = LayerVector.LayerVectorType.valueOf(savedInstanceState.getString(LAYER_TYPE_PARAM));
        	layerHasDefaultStyles = savedInstanceState.getBoolean(LAYER_HAS_DEFAULT_STYLES_PARAM);
        	findViewById(R.id.styler_progress).setVisibility(View.GONE);
        }
    }
    
    @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
        // If state is saved before the task finishes, styleId is 0 and layerName is null. A
        // restore in that case finds no fragment, so onCreate loads again instead of reading these
        // values.
        savedInstanceState.putInt(STYLE_ID_PARAM, styleId);
        savedInstanceState.putInt(MAP_LAYER_ID, mapLayerId);
        if (layerType != null) {
            savedInstanceState.putString(LAYER_TYPE_PARAM, layerType.toString());
        }
        savedInstanceState.putString(LAYER_NAME_PARAM, layerName);
        savedInstanceState.putBoolean(LAYER_HAS_DEFAULT_STYLES_PARAM, layerHasDefaultStyles);
        super.onSaveInstanceState(savedInstanceState);
	}

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
    
    /**
     * Parses the style's SLD XML, encoded as UTF-8 bytes, with SldParser, which fills the list
     * passed to it. The method returns null on a read or parse error, and also if closing the
     * stream fails, so callers must handle null.
     */
    public List<Rule> getRulesFromStyle(Style currentStyle) {
		// list of rules from sld
		List<Rule> rules;
        InputStream input = null;
        try {
            input = new ByteArrayInputStream(currentStyle.getSldXml().getBytes("UTF-8"));
            SldParser parser = new SldParser();
            rules = new ArrayList<Rule>();
            parser.parserStyle(this, input, currentStyle.getName(), rules, getResources().getDisplayMetrics());
        } catch (IOException e) {
            Log.e(TAG, "Error while reading style " + currentStyle.getName() + ": " + e.getMessage());
            rules = null;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error while parsing style " + currentStyle.getName() + ": " + e.getMessage());
            rules = null;
        } finally {
            try {
				if (input != null) {
					input.close();
					input = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "Error while reading style " + currentStyle.getName() + ": " + e.getMessage());
				rules = null;
			}
        }
        return rules;
	}

	/**
	 * Puts a fresh instance of the same fragment type back into the container, using the current
	 * fields. Nothing happens if no fragment is attached.
	 */
	public void recreateFragment() {
		Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null) {
			if (fragment instanceof DefaultStyleEnabledStylerFragment) {
			    showDefaultStyleEnabledView(layerType, layerName, styleId);
			} else if (fragment instanceof StylerFragment) {
				showStylerView(layerType, styleId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In the default-style view, back calls the fragment's cancel() instead of finishing. In
		// the styler view, or before any fragment is shown, back finishes the activity.
		Fragment f = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (f != null && f instanceof DefaultStyleEnabledStylerFragment) {
			((DefaultStyleEnabledStylerFragment)f).cancel();
		} else {
			finish();
		}
	}
	
	/**
	 * After finishing with stylerFragment
	 */
    public void backFromStylerFragment(boolean isDirty) {
        // RESULT_OK is set only for a dirty return, and once set it stays for later returns. With
        // default styles, the activity goes back to the default-style view so editing can
        // continue. Without them it finishes, showing a toast only if something was saved.
        if (isDirty) {
        	setResult(RESULT_OK);
        }
        if (layerHasDefaultStyles) {
        	showDefaultStyleEnabledView(layerType, layerName, styleId);
        } else {
        	if (isDirty) {
        		// if there is no DefaultStyledEnabled fragment, close after save
        		Toast.makeText(this, getString(R.string.style_saved_ok), Toast.LENGTH_SHORT).show();
        	}
        	finish();
        }
    }
    
    /**
     * After DefaultStyleEnabledStyleFragment
     * @param generatedRule
     */
	public void showStylerEditor(Rule generatedRule) {
        // Uses the stored layerType and styleId, so it relies on the layer info having been loaded
        // or restored.
        showStylerView(layerType, styleId, generatedRule);
	}

	@Override
	public void onClick(View v) {
		// Forwards ok and cancel to the fragment under the tag. Fragments that are not click
		// listeners only log an error, and clicks made while loading, before any fragment exists,
		// are ignored.
		Fragment f = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (f != null) {
			try {
				((View.OnClickListener) f).onClick(v);
			} catch (ClassCastException e) {
				Log.e(TAG, "Attached fragment does not support clicks!");
			}
		}
	}

	private class LoadLayerInfoTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... mapLayerIds) {
			try {
				// Runs off the UI thread and writes the styleId, layerType, layerName and
				// layerHasDefaultStyles fields, which onSaveInstanceState and later callbacks
				// read. QueryHelper.getLayerData fills the layer data before it is cast to
				// LayerVector. Default styles take priority over the styler. If neither applies,
				// the progress indicator stays and no fragment appears.
				int mapLayerId = mapLayerIds[0];
			    MapLayer mapLayer = getHelper().getDaoFor(MapLayer.class)
			    		.queryForId(mapLayerId);
			    Style currentStyle = mapLayer.getStyle();
			    styleId = currentStyle.getId();
			    Layer currentLayer = mapLayer.getLayer();
			    QueryHelper.getLayerData(getHelper(), currentLayer);
			    LayerVector layerVector = (LayerVector) currentLayer.getData();
			    layerType = LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType());
			    currentLayer.getId().intValue();
			    layerName = currentLayer.getName();
			    layerHasDefaultStyles = layerHasDefaultStyles(currentLayer);
			    if (layerHasDefaultStyles) {
			        showDefaultStyleEnabledView(layerType, layerName, styleId);
			    } else if (isStyleSupportedByStyler(currentStyle)) {
		            showStylerView(layerType, styleId);
			    }
			} catch (SQLException e) {
				Log.e(TAG, "Error while loading layer info: " + e.getMessage());
			} catch (IllegalStateException e) {
				// getHelper throws once the activity is destroyed; a recreated one loads anew.
				Log.w(TAG, "Layer info not loaded: " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Set by the load task or restored from saved state. layerType stays null until one of these
	 * has happened.
	 */
	private String layerName;

	private LayerVector.LayerVectorType layerType;

	private int styleId; 
}
