/*
 * Builds a form with one row for each visible INTEGER, DOUBLE or STRING attribute of a vector
 * layer table, and returns the filters collected there to the caller. The filter map and the row
 * container are static, so onCreate's row builders, the row listeners, setEditTextValueFromList,
 * onSaveInstanceState and the save click all read and write one shared map keyed by column name.
 * Each row is a RelativeLayout whose EditText carries the column name as its tag. The save and
 * state-saving loops walk those rows, reading the EditText text and any Button text into the map.
 * Save returns the whole map as a Serializable extra with RESULT_FIRST_USER; cancel or a failed
 * attribute query returns RESULT_CANCELED.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDialog;

/**
 * Activity showing attributes filter
 * Uses button {@code R.id.bSaveAttributesFilter} to save changes.
 * Make sure to override {@code onActivityResult(int requestCode, int resultCode, Intent data)} method
 * to get filters from attributes filter activity as bundle.
 * Usage:
 * <pre>
 *	{@code
 *		private static final int FILTER_ATTRIBUTES = 1;
 *		Intent i = new Intent(this, AttributesFilter.class);
 *		i.putExtra(AttributesFilter.ATTRIBUTE_TABLE_NAME, tableName);
 *		startActivityForResult(i, FILTER_ATTRIBUTES);
 *
 *		@Override
 *		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 *			switch (requestCode) {
 *				case FILTER_ATTRIBUTES:
 *		 			if (resultCode == RESULT_FIRST_USER){
 *		 				Bundle filterValues = data.getExtras();
 *		 			}
 *					break;
 *			}
 *		}
 *	}
 * </pre>
 */
@SuppressLint("NewApi")
public class AttributesFilter extends OrmLiteBaseActivity<MetaDatabaseHelper> implements View.OnClickListener {

	/**
	 * Read from the ATTRIBUTE_TABLE_NAME extra in onCreate; used to load the attributes and passed
	 * on to the values dialog of STRING rows.
	 */
	private String tableName;
	/**
	 * Extra and argument keys; the column name and the selected items go to the values dialog, and
	 * setEditTextValueFromList reads the chosen list back from a result intent under
	 * ATTRIBUTE_LIST_SELECTED_ITEMS.
	 */
	public static final String ATTRIBUTE_TABLE_NAME = "attr_table_name";
	public static final String ATTRIBUTE_COLUMN_NAME = "attr_column_name";
	public static final String ATTRIBUTE_LIST_SELECTED_ITEMS = "attr_list_selected_items";
	public static final String ATTRIBUTE_FILTER_VALUES = "attributes_filter_values";
	Button bCancel, bSave;
	/**
	 * Static so that the static setEditTextValueFromList can reach the rows; it is assigned in
	 * onCreate and emptied in onDestroy, so code using it relies on onCreate having run.
	 */
	static LinearLayout filterLayout;
	
	
	private static final String TAG = AttributesFilter.class.getSimpleName();
	
	/**
	 * Request code for starting this activity for result.
	 */
	public static final int FILTER_ATTRIBUTES = 1;
	
	/**
	 * Stores values from filter items
	 */
	static HashMap<String, AttributesFilterValues> filterValues = new HashMap<String, AttributesFilterValues>();
	
	/**
	 * Before saving, folds what is on screen into the map: for each row the Button text becomes
	 * the sign and the EditText text and tag become value and column. A column whose entry already
	 * holds a value list keeps it, so a list chosen in the dialog is not replaced by its joined
	 * display text.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	for (int i = 0; i < filterLayout.getChildCount(); i++) {
    		View v = filterLayout.getChildAt(i);
    		if (v instanceof RelativeLayout) {
    			// A row with no EditText keeps an empty tag and is skipped; STRING rows have no
    			// Button (ImageButton is not one), so their sign stays "".
    			String value = "";
    			String tag = "";
    			String sign = "";
    			for (int x = 0; x < ((ViewGroup) v).getChildCount(); x++) {
    				View y = ((RelativeLayout) v).getChildAt(x);
    				if (y instanceof Button) {
    					sign = ((Button) y).getText().toString();
    				} else if (y instanceof EditText) {
    					value = ((TextView) y).getText().toString();
    					tag = (String) y.getTag();
    				}
    			}			
    			if (!tag.isEmpty() && (filterValues.get(tag) == null || filterValues.get(tag).values == null)) {
    				filterValues.put(tag, new AttributesFilterValues(value, sign));
    			}
    		}
    	}
		// onCreate reads this map back ahead of the intent extras.
		outState.putSerializable(ATTRIBUTE_FILTER_VALUES, filterValues);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attribute_filter);
		// Five density-independent pixels in pixels, the base unit for the margins, padding and
		// sizes below; at density 2.0 it is 10, so the operator button is dp*10 = 100 px square.
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
		        getResources().getDisplayMetrics());
		Bundle extras = getIntent().getExtras();
		// Map source in order: saved state on recreation, then a map the caller passed under
		// ATTRIBUTE_FILTER_VALUES, else an empty map; the static field is replaced, not merged, so
		// entries from an earlier instance are dropped.
		if (savedInstanceState != null) {
			AttributesFilter.filterValues = (HashMap<String, AttributesFilterValues>) savedInstanceState.getSerializable(ATTRIBUTE_FILTER_VALUES);
		} else if (extras.containsKey(ATTRIBUTE_FILTER_VALUES)) {
			AttributesFilter.filterValues = (HashMap<String, AttributesFilterValues>) extras.getSerializable(ATTRIBUTE_FILTER_VALUES);
		} else {
			AttributesFilter.filterValues = new HashMap<String, AttributesFilterValues>();
		}
		AttributesFilter.filterLayout = (LinearLayout) findViewById(R.id.attribute_filter_layout);
		this.bSave = (Button) findViewById(R.id.bSaveAttributesFilter);
		this.bSave.setOnClickListener(this);
		this.bCancel = (Button) findViewById(R.id.bCancelAttributesFilter);
		this.bCancel.setOnClickListener(this);
		this.tableName = extras.getString(ATTRIBUTE_TABLE_NAME);

        try {
        	// A failed query throws SQLException, which ends the activity in the catch below.
        	ArrayList<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(QueryHelper.getAttributesForVectorLayer(getHelper(), tableName));
			// Clears rows left in the static container before rebuilding.
			AttributesFilter.filterLayout.removeAllViews();
			// Source of view ids for RelativeLayout rules; it is pre-incremented, so the first
			// numeric row gets number 2, header 3 and operator 4, and every view given an id gets
			// a distinct one.
			int index = 1;
			for (final LayerVectorAttribute attr : attributes) {

				// Hidden attributes get no row and no map entry from the form.
				if (!attr.isVisible()) continue;
								
				View row = null;
				
				// Only INTEGER, DOUBLE and STRING build a row; any other type leaves row null and
				// adds nothing.
				switch (attr.getTypeEnum()) {
				case INTEGER:
				case DOUBLE:				
					row = new RelativeLayout(this);					
					final EditText number = new EditText(this);
					number.setSingleLine(true);
					// Number input for INTEGER and DOUBLE attributes; DOUBLE also accepts a decimal point.
					number.setInputType(attr.getTypeEnum() == LayerVectorAttributeType.DOUBLE
							? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
							: InputType.TYPE_CLASS_NUMBER);					
					// Ids are set before the LayoutParams rules below refer to them.
					number.setId(++index);					
					final TextView numberHeader = new TextView(this);					
					numberHeader.setId(++index);					
					final Button mOperator = new Button(this);
					mOperator.setId(++index);
					mOperator.setBackgroundResource(R.drawable.attribute_button_background);				
					number.setTextSize(16);
					number.setTypeface(Typeface.DEFAULT_BOLD);
					number.setBackgroundResource(R.drawable.attribute_button_background);					
					final ImageView clearNumber = new ImageView(this);
					clearNumber.setBackgroundResource(R.drawable.ic_action_cancel);
					clearNumber.setVisibility(View.GONE);
					// Clearing empties the field and drops the column's entry, so the next save or
					// state save rebuilds it from the empty text and the current operator.
					clearNumber.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							number.setText("");
							AttributesFilter.filterValues.remove(attr.getColumnName());
						}
					});
					// The clear icon is visible only while the field holds text.
					number.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							if (!number.getText().toString().isEmpty()) {
								if (clearNumber.getVisibility() == View.GONE) {
									clearNumber.setVisibility(View.VISIBLE);
								}
							} else {
								clearNumber.setVisibility(View.GONE);
							}
						}
					});
					//setting LayoutParams for "number" EditText
					RelativeLayout.LayoutParams lpNumber = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The field spans the row up to the operator button.
					lpNumber.addRule(RelativeLayout.LEFT_OF, mOperator.getId());
					lpNumber.setMargins(dp, dp, dp, 0);					
					// The large top padding leaves room for the header, which is aligned to the
					// field's top-left corner and drawn over it.
					number.setPadding(dp, dp*5, 0, dp);	
					// The column name tag is the key the save loops and setEditTextValueFromList
					// use to match this field to the map.
					number.setTag(attr.getColumnName());
					
					//setting LayoutParams for "header" TextView
					RelativeLayout.LayoutParams lpHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpHeader.addRule(RelativeLayout.ALIGN_TOP, number.getId());
					lpHeader.addRule(RelativeLayout.ALIGN_LEFT, number.getId());
					numberHeader.setPadding(dp, dp, dp, dp);
					
					//setting LayoutParams for "mOperator" Button
					RelativeLayout.LayoutParams mOperatorParams = new RelativeLayout.LayoutParams(dp*10, dp*10);
					// The square operator button sits at the right edge, its top and bottom
					// aligned to the field's.
					mOperatorParams.setMarginEnd(dp);
					mOperatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					mOperatorParams.addRule(RelativeLayout.ALIGN_TOP, number.getId());
					mOperatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, number.getId());
								
					
					// The clear icon is a dp*6 square in the field's top-right corner.
					RelativeLayout.LayoutParams numberlpIv = new RelativeLayout.LayoutParams(dp*6, dp*6);
					numberlpIv.addRule(RelativeLayout.ALIGN_TOP, number.getId());
					numberlpIv.addRule(RelativeLayout.ALIGN_RIGHT, number.getId());
					
					
					((ViewGroup) row).addView(number, lpNumber);
					((ViewGroup) row).addView(numberHeader, lpHeader);
					((ViewGroup) row).addView(mOperator, mOperatorParams);
					((ViewGroup) row).addView(clearNumber, numberlpIv);
					
					numberHeader.setText(attr.getColumnName());
					
					// Restores the stored value and sign; a column with no entry starts with "="
					// as its operator.
					if (AttributesFilter.filterValues.get(attr.getColumnName()) != null) {
						number.setText(AttributesFilter.filterValues.get(attr.getColumnName()).value);
						mOperator.setText(AttributesFilter.filterValues.get(attr.getColumnName()).sign);
						if (!number.getText().toString().isEmpty()) {
							clearNumber.setVisibility(View.VISIBLE);
						}
					} else {
						mOperator.setText("=");
					}
					
					// if user clicks on the operator button, pop up a dialog to pick the comparison operator
					mOperator.setOnClickListener(new View.OnClickListener() {

						// Lists the operators from the string-array resource; tapping one puts it
						// on the button and closes the dialog, and the button text is what the
						// save loop reads as the sign.
						public void onClick(View v) {
							final ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(
									AttributesFilter.this,
									android.R.layout.simple_list_item_1,
									getResources().getStringArray(R.array.forestinfo_search_operators));
			                final AlertDialog dialog = new AlertDialog.Builder(AttributesFilter.this)
	                    			.setSingleChoiceItems(operatorAdapter, 1, null)
	       	                    	.setNegativeButton(R.string.close, null).create();
			                dialog.getListView().getCheckedItemIds();
			                dialog.getListView().setItemsCanFocus(true);
			                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {								
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int which, long id) {
									mOperator.setText((CharSequence) operatorAdapter.getItem(which));									
									dialog.dismiss();
								}
			                });
			                dialog.show();
						}

					});	
					
					break;
				// STRING rows use the same layout, but the right-hand button opens a values dialog
				// instead of choosing an operator, so they are saved with an empty sign.
				case STRING:
					row = new RelativeLayout(this);					
					final EditText string = new EditText(this);
					string.setSingleLine(true);
					string.setId(++index);
					string.setTag(attr.getColumnName());
					string.setTextSize(16);
					string.setTypeface(Typeface.DEFAULT_BOLD);
					string.setBackgroundResource(R.drawable.attribute_button_background);
					final TextView stringHeader = new TextView(this);					
					stringHeader.setId(++index);
					stringHeader.setText(attr.getColumnName());
					
					final ImageButton image = new ImageButton(this);
					image.setId(++index);
					image.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
					image.setBackgroundResource(R.drawable.attribute_button_background);
					final ImageView clearString = new ImageView(this);
					clearString.setBackgroundResource(R.drawable.ic_action_cancel);
					clearString.setVisibility(View.GONE);
					clearString.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							string.setText("");
							// Restores focusability, which setEditTextValueFromList turns off when
							// it fills the field from a non-empty list.
							string.setFocusableInTouchMode(true);
							string.setFocusable(true);
							AttributesFilter.filterValues.remove(attr.getColumnName());
						}
					});
					string.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							if (!string.getText().toString().isEmpty()) {
								if (clearString.getVisibility() == View.GONE) {
									clearString.setVisibility(View.VISIBLE);
								}
							} else {
								clearString.setVisibility(View.GONE);
							}
						}
					});
					//setting LayoutParams for "string" EditText
					RelativeLayout.LayoutParams lpString = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpString.addRule(RelativeLayout.LEFT_OF, image.getId());
					lpString.setMargins(dp, dp, dp, 0);					
					string.setPadding(dp, dp*5, 0, dp);	
					string.setTag(attr.getColumnName());
					
					//setting LayoutParams for "header" TextView
					RelativeLayout.LayoutParams lpStringHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					lpStringHeader.addRule(RelativeLayout.ALIGN_TOP, string.getId());
					lpStringHeader.addRule(RelativeLayout.ALIGN_LEFT, string.getId());
					stringHeader.setPadding(dp, dp, dp, dp);
					
					//setting LayoutParams for "image" ImageButton
					RelativeLayout.LayoutParams lpIb = new RelativeLayout.LayoutParams(dp*10, dp*10);
					lpIb.setMarginEnd(dp);
					lpIb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lpIb.addRule(RelativeLayout.ALIGN_TOP, string.getId());
					lpIb.addRule(RelativeLayout.ALIGN_BOTTOM, string.getId());
					
					
					RelativeLayout.LayoutParams lpIv = new RelativeLayout.LayoutParams(dp*6, dp*6);
					lpIv.addRule(RelativeLayout.ALIGN_TOP, string.getId());
					lpIv.addRule(RelativeLayout.ALIGN_RIGHT, string.getId());
					
					
					((ViewGroup) row).addView(string, lpString);
					((ViewGroup) row).addView(stringHeader, lpStringHeader);
					((ViewGroup) row).addView(image, lpIb);
					((ViewGroup) row).addView(clearString, lpIv);
					
					string.setTag(attr.getColumnName());
					
					// A non-empty value list is shown as its toString without the brackets, so
					// ["a", "b"] becomes "[a, b]" and then "a, b"; otherwise the single typed
					// value is shown.
					if (AttributesFilter.filterValues.get(attr.getColumnName()) != null) {
						if (AttributesFilter.filterValues.get(attr.getColumnName()).values != null && !AttributesFilter.filterValues.get(attr.getColumnName()).values.isEmpty()) {
							String values = AttributesFilter.filterValues.get(attr.getColumnName()).values.toString();
							string.setText(values.substring(1, values.length() - 1));
							if (!string.getText().toString().isEmpty()) {
								clearString.setVisibility(View.VISIBLE);
							}
						} else {
							string.setText(AttributesFilter.filterValues.get(attr.getColumnName()).value);
							if (!string.getText().toString().isEmpty()) {
								clearString.setVisibility(View.VISIBLE);
							}
						}						
					} 
					
					image.setOnClickListener(new View.OnClickListener() {								
						@Override
						public void onClick(View v) {

							// Reuses the column's stored selections if there are any; otherwise an
							// entry holding the new empty list is stored before the dialog opens.
							ArrayList<String> selected = new ArrayList<String>();
							try {						
								if (AttributesFilter.filterValues.get(attr.getColumnName()) != null && AttributesFilter.filterValues.get(attr.getColumnName()).values != null) {
									selected = AttributesFilter.filterValues.get(attr.getColumnName()).values;
								} else {
									AttributesFilter.filterValues.put(attr.getColumnName(), new AttributesFilterValues(selected));
								}
								FragmentManager fm = getFragmentManager();
								AttributeDialog attributeDialog = new AttributeDialog();
							    Bundle data = new Bundle();
						        // The dialog gets the table, the column and the items already
						        // selected.
						        data.putString(ATTRIBUTE_TABLE_NAME, tableName);					        
						        String attrColumnName = attr.getColumnName();
						        data.putString(ATTRIBUTE_COLUMN_NAME, attrColumnName);
						        data.putStringArrayList(ATTRIBUTE_LIST_SELECTED_ITEMS, selected);
						        attributeDialog.setArguments(data);
						        // show the attribute values dialog
								attributeDialog.show(fm, "Attributes");
							} catch (Exception e) {
								// Any failure while preparing or showing the dialog is only
								// logged.
								Log.e("ERR", e.toString());								
							}							
						}
					});			
					break;
				default:
				    break;
				}
				// Add row only when container built in case
				if (row != null) {
					AttributesFilter.filterLayout.addView(row);
				}
				
			}
		} catch (SQLException e) {
			// On query failure no rows are built and the caller gets RESULT_CANCELED.
			Log.e(TAG, "Cannot load attributes for " + tableName, e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Leaves the static container without this activity's row views.
		AttributesFilter.filterLayout.removeAllViewsInLayout();
		super.onDestroy();
	}
	
	/**
	 * Used with a result intent carrying ATTRIBUTE_LIST_SELECTED_ITEMS: it stores that list under
	 * editTextTag, replacing any value and sign entry, then writes string into the EditText with
	 * that tag. An empty string makes the field focusable and enabled again; a non-empty one makes
	 * it non-focusable, so it takes no typing until the clear icon restores focus.
	 */
	public static void setEditTextValueFromList(String editTextTag, String string, Intent result) {
		AttributesFilterValues afv = new AttributesFilterValues(result.getExtras().getStringArrayList(AttributesFilter.ATTRIBUTE_LIST_SELECTED_ITEMS));
    	AttributesFilter.filterValues.put(editTextTag, afv);
		for(int i = 0; i<AttributesFilter.filterLayout.getChildCount(); i++) {
			View v = AttributesFilter.filterLayout.getChildAt(i);
			if (v instanceof RelativeLayout) {
				for(int x = 0; x<((ViewGroup) v).getChildCount(); x++) {				
					View y = ((RelativeLayout) v).getChildAt(x);
					if (y instanceof EditText) {
						if (TextUtils.equals((String) y.getTag(), editTextTag)) {
							((EditText) y).setText(string);						
							if (string.isEmpty()) {
								y.setFocusableInTouchMode(true);
								y.setFocusable(true);		
								y.setEnabled(true);
							} else {
								y.setFocusable(false);
							}
						}
					}
				}
			}
	    }			
	}



	@Override
	public void onClick(View v) {
				
		// Save repeats the state-saving walk and then returns the map. Cancel returns
		// RESULT_CANCELED with no data, and the map is left as it is.
		int id = v.getId();
		if (id == R.id.bSaveAttributesFilter) {
				for (int i = 0; i < AttributesFilter.filterLayout.getChildCount(); i++) {
		    		View relative = AttributesFilter.filterLayout.getChildAt(i);
		    		if (relative instanceof RelativeLayout) {
		    			String value = "";
		    			String tag = "";
		    			String sign = "";
		    			for (int x = 0; x < ((ViewGroup) relative).getChildCount(); x++) {
		    				View y = ((RelativeLayout) relative).getChildAt(x);
		    				if (y instanceof Button) {
		    					sign = ((Button) y).getText().toString();
		    				} else if (y instanceof EditText) {
		    					// A disabled field leaves the tag empty, so its row is skipped and
		    					// any stored entry stays.
		    					if (y.isEnabled()) {
		    						value = ((TextView) y).getText().toString();
					    			tag = (String) y.getTag();		    						
		    					}		    					
		    				}
		    			}
		    			if (!tag.isEmpty()) {
		    				if (AttributesFilter.filterValues.get(tag) != null) {
		    					// A column whose list is non-empty, such as ["a", "b"], keeps its
		    					// list. One whose list is null or empty, such as the empty list
		    					// stored by the values button before any choice, is replaced by
		    					// the typed text and sign.
		    					if (AttributesFilter.filterValues.get(tag).values == null || AttributesFilter.filterValues.get(tag).values.isEmpty()) {
		    						AttributesFilter.filterValues.put(tag, new AttributesFilterValues(value, sign));
		    					}
		    				} else {
		    					AttributesFilter.filterValues.put(tag, new AttributesFilterValues(value, sign));
		    				}		    				
		    			}
		    		}
		    	}
		    	Bundle extras = new Bundle();
		    	extras.putSerializable(ATTRIBUTE_FILTER_VALUES, AttributesFilter.filterValues);
		    	Intent resultIntent = new Intent();
				resultIntent.putExtras(extras);
				// The caller must check for RESULT_FIRST_USER, not RESULT_OK, to read the map.
				setResult(RESULT_FIRST_USER, resultIntent);
				finish();
		} else if (id == R.id.bCancelAttributesFilter) {
				setResult(RESULT_CANCELED);
				finish();
		}		
	}

}
