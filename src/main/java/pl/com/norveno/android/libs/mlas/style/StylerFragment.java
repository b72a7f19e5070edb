/*
 * Edits one SLD rule of a stored vector-layer style and writes it back to the database. When its
 * view is created it reads the vector type and style id from the arguments or from a saved bundle,
 * loads the Style row through the host activity's database helper, and takes the edited rule from
 * the bundle or else the style's first rule. It then builds the line, point or polygon StylerView
 * for that rule. The OK button asks that view for the styled rule and runs SaveStyleTask, which
 * serializes the rule off the main thread, renames the style and updates the row before handing
 * control back to the activity; Cancel hands back without saving.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldSerializer;

public class StylerFragment extends Fragment implements View.OnClickListener {

	public static final String LAYER_VECTOR_TYPE_PARAM = "layerVectorType";
	public static final String STYLE_ID_PARAM = "styleId";
	public static final String EDITED_RULE_PARAM = "generatedRule";
	
	private static final String TAG = StylerFragment.class.getSimpleName();
	private static final String EDITED_STYLE_NAME = "custom";
	private static final String PROGRESS_DIALOG_TAG = "progressDialog";
	
	private LayerStyleActivity activity;
	private LayerVectorType vectorType;
	private Style style;
	private Rule editedRule;
	private int styleId;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host other than LayerStyleActivity fails the cast, and the fragment then fails at
		// once with a readable message instead of breaking later on activity calls.
		try {
		    this.activity = (LayerStyleActivity) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " must be attached to LayerStyleActivity");
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        // These are the three keys onCreateView reads, so a recreated fragment resumes with the
        // rule it held. That is the one loaded at creation or the one last prepared on OK.
        outState.putString(LAYER_VECTOR_TYPE_PARAM, vectorType.toString());
        outState.putInt(STYLE_ID_PARAM, styleId);
        outState.putParcelable(EDITED_RULE_PARAM, editedRule);
        super.onSaveInstanceState(outState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Bundle args;
	    // A saved bundle wins over the arguments; arguments are only read on the first creation.
	    if(savedInstanceState == null) {
	        args = getArguments();
	    } else {
	        args = savedInstanceState;
	        // The progress of a save begun before recreation comes back without its task.
	        Fragment progress = getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
	        if (progress != null) {
	            getFragmentManager().beginTransaction().remove(progress).commit();
	        }
	    }
	    	    
	    vectorType = LayerVectorType.valueOf(args.getString(LAYER_VECTOR_TYPE_PARAM));
		styleId = args.getInt(STYLE_ID_PARAM);
		getActivity().setTitle(R.string.styler_edit_title);
		
		try {
            style = activity.getHelper().getDaoFor(Style.class).queryForId(styleId);
            
            // Once state has been saved the key is present even when the rule was null, so a
            // restored fragment never falls back to the style's rules.
            if(args.containsKey(EDITED_RULE_PARAM)) {
                editedRule = args.getParcelable(EDITED_RULE_PARAM);
            } else {
                // When the style has no rules, editedRule stays null and the layout is built with
                // a null rule.
                List<Rule> rules = activity.getRulesFromStyle(style);
                if(rules != null && !rules.isEmpty()) {
                    editedRule = rules.get(0);
                }
            }    		
		} catch(SQLException e) {
		    // The editor cannot show anything without its style, so a database error becomes an
		    // unchecked failure here.
		    throw new IllegalStateException("Cannot access the database");
		}
		StylerView view;
		
		// Each supported vector type has its own StylerView subclass; onClick relies on the
		// returned view being one of them.
		if(LayerVectorType.LINE.equals(vectorType)) {
			view = new LayerStyleLineLayout(activity, editedRule);
		} else if(LayerVectorType.POINT.equals(vectorType)) {
			view = new LayerStylePointLayout(activity, editedRule);
		} else if(LayerVectorType.POLYGON.equals(vectorType)) {
			view = new LayerStylePolygonLayout(activity, editedRule);
		} else {
			throw new IllegalStateException("Unknown vector layer type: " + vectorType.toString());
		}
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ok) {
		    // The prepared rule is kept in the field as well, so state saved while the task runs
		    // holds it.
		    editedRule = ((StylerView) getView()).prepareStyledRule();
		    new SaveStyleTask().execute(editedRule);
		} else if(v.getId() == R.id.cancel) {
            activity.backFromStylerFragment(false);
        }
	
	}

    /**
     * Saves the rule in the background, showing a non-cancelable progress dialog under
     * PROGRESS_DIALOG_TAG. That tag lets onCreateView find and remove the dialog after recreation.
     */
    private class SaveStyleTask extends AsyncTask<Rule, Void, Boolean> {
	    private ProgressInfoDialogFragment progress;
	    // taken before the editor can be destroyed, whose activity then refuses its helper
	    private MetaDatabaseHelper helper;

	    @Override
	    protected void onPreExecute() {
	        helper = activity.getHelper();
	        progress = new ProgressInfoDialogFragment();
	        progress.setCancelable(false);
	        progress.setProgressInfo(getString(R.string.saving_style));
	        getFragmentManager().beginTransaction().add(progress, PROGRESS_DIALOG_TAG).commit();
	    }
	    
	    @Override
	    protected void onPostExecute(final Boolean result) {
	        activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    // The editor was left or made again meanwhile; the style is saved already.
                    if (!isAdded()) {
                        return;
                    }
                    // The result can arrive after the activity has saved its state, where a plain
                    // commit would throw.
                    getFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
                    // A failed save leaves the user in the editor with a toast; only success
                    // returns to the activity.
                    if(!result) {
                        Toast.makeText(activity, getString(R.string.style_save_error), Toast.LENGTH_SHORT).show();
                    } else {
                        activity.backFromStylerFragment(true);
                    }
                }
            });	        
	    }
	    
	    @Override
	    protected Boolean doInBackground(Rule... params) {
	        Boolean saved;
	        try {
	            // The serializer is given the screen density in dpi.
	            SldSerializer sldSerializer = new SldSerializer(activity.getResources().getDisplayMetrics().densityDpi);
                // The rule is serialized under the style's current name before that name is
                // replaced by EDITED_STYLE_NAME.
                String serializedStyle = sldSerializer.serialize(style.getName(), Arrays.asList(params[0]));
                style.setName(EDITED_STYLE_NAME);
                style.setSldXml(serializedStyle);
                // Uses the helper taken in onPreExecute, not one fetched through the activity from
                // this thread.
                helper.getDaoFor(Style.class).update(style);
                saved = Boolean.TRUE;
	        } catch (SQLException e) {
                Log.e(TAG, "Cannot save style due to SQL error: " + e.getMessage());
                saved = Boolean.FALSE;
            } catch (IOException e) {
                Log.e(TAG, "Cannot save style due to serialization error: " + e.getMessage());
                saved = Boolean.FALSE;
            }
	        return saved;
	    }
	};

}
