/*
 * Presents the measurement-tool settings as a list dialog whose items each open a sub-dialog, and
 * persists the choices to the shared AppProperties instance. showDialog recreates the pickers and
 * PDOP field and reloads every value from the properties, so it must run before any sub-dialog,
 * and the sub-dialogs edit the selection fields in place. Each settings sub-dialog, apart from the
 * Bluetooth prompts, closes through one listener that writes all values back via saveValues and,
 * when the PDOP passes validation, reopens the main list. The rangefinder item first checks the
 * Bluetooth adapter and may ask to enable it. While it waits for the adapter's state change, a
 * receiver is registered, and it is unregistered when the wait ends.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Vibrator;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.NumberPicker;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementToolSettingsDialog {

	/**
	 * Inclusive bounds checked by saveValues; a typed PDOP outside 1 to 100, such as 0.5 or 150,
	 * is rejected.
	 */
	private final static float MAX_PDOP_VALUE = 100f;
	private final static float MIN_PDOP_VALUE = 1f;
	
	private Context context = null;
    private AppProperties appProperties = null;
    
    /**
     * These widgets are recreated on each showDialog call, and saveValues can also replace
     * pdopEdit, so a sub-dialog always works on the instances current at the time it opens.
     */
    private NumberPicker intervalPicker;
    private NumberPicker averagePicker;
    private EditText pdopEdit;

    /**
     * Working copies edited by the sub-dialogs: enum constant names for panels and notifications,
     * and an AreaUnits propertiesString for the unit. They reach AppProperties only in saveValues.
     */
    private List<String> selectedPanels = null;
    private String selectedAreaUnits = null;
    private List<String> selectedNotifications = null;
    /**
     * Set only while the wait-for-Bluetooth dialog is in use; the receiver checks it before
     * switching dialogs.
     */
    private AlertDialog bluetootStartUpDialog;
    /**
     * Guards unregisterReceiver so it is called only for a registered receiver, since
     * Context.unregisterReceiver throws IllegalArgumentException for one that is not registered.
     */
    private boolean receiverRegistered = false;
    
    /**
     * Shared by the settings sub-dialogs. On dismissal it saves all values, and it returns to the
     * main list only when saveValues accepts the PDOP. A rejected PDOP instead leaves the reopened
     * PDOP dialog and the error message on screen.
     */
    private DialogInterface.OnDismissListener subDialogDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(saveValues()) {
				showDialog();
				unregisterReciever();
			}
		}
	};
 
	/**
	 * Only switches to STATE_ON or STATE_OFF are acted on. Intermediate states such as turning on
	 * are ignored, and the receiver stays registered until the adapter is fully on or off.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// -1 is returned when the extra is missing, which matches neither branch below, so
				// the receiver then stays registered.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_ON) {
					// Because of this check, a state change that arrives when no wait dialog is
					// showing only unregisters the receiver and opens nothing.
					if (bluetootStartUpDialog != null && bluetootStartUpDialog.isShowing()) {
						bluetootStartUpDialog.dismiss();
						bluetootStartUpDialog = null;
						showRangefinderDialog();
					}
					unregisterReciever();
				} else if (state == BluetoothAdapter.STATE_OFF) {
					if (bluetootStartUpDialog != null && bluetootStartUpDialog.isShowing()) {
						bluetootStartUpDialog.dismiss();
						bluetootStartUpDialog = null;
						// The adapter ended up off rather than on, so control returns to the main
						// settings list.
						showDialog();
					}
					unregisterReciever();
				}
			}
		}
	};
    
	/**
	 * Only the selection lists are set up here; the pickers and PDOP field stay null until
	 * showDialog, which must be called before anything else.
	 */
	public MeasurementToolSettingsDialog(Context ctx){
		context = ctx;
		appProperties = AppProperties.getInstance();
		selectedPanels = new ArrayList<String>();
		selectedNotifications = new ArrayList<String>();
	}
		
	/**
	 * Copies stored values into the widgets and working lists. A stored -1 for interval or
	 * averaging falls back to 3 and 10 respectively, and a null array becomes an empty list so
	 * later contains, add and remove calls work.
	 */
	private void loadValues() {
		int tempGpsIntervalTime = appProperties.getMeasurementToolGpsIntervalTime();
		int tempGpsPointsToAverage = appProperties.getMeasurementToolGpsPointsToAverage();
		
		intervalPicker.setInitValue( tempGpsIntervalTime == -1 ? 3 : tempGpsIntervalTime );
		averagePicker.setInitValue( tempGpsPointsToAverage == -1 ? 10 : tempGpsPointsToAverage  );
		
		float pdop = appProperties.getMeasurementToolGpsPdop();
		pdopEdit.setText(Float.toString(pdop));
		String[] panels = appProperties.getMeasurementToolVisibleInfoPanels();
		if(panels == null) {
			selectedPanels = new ArrayList<String>();
		} else {
			selectedPanels = new ArrayList<String>(Arrays.asList(panels));
		}
		
		selectedAreaUnits = appProperties.getMeasurementAreaUnit();
		
		String[] notifications = appProperties.getMeasurementToolNotifications();
		if(notifications == null) {
			selectedNotifications = new ArrayList<String>();
		} else {
			selectedNotifications = new ArrayList<String>(Arrays.asList(notifications));
		}
	}
	
	/**
	 * Writes every working value back, including lists not edited this round, and then validates
	 * the typed PDOP. The lists and unit are saved before the check, so they persist even when the
	 * PDOP is rejected. Example: text "150" parses to 150, which is above 100, so the stored PDOP
	 * is kept and false is returned.
	 */
	private boolean saveValues() {
		appProperties.setMeasurementToolVisibleInfoPanels(
				selectedPanels.toArray(new String[selectedPanels.size()]));
		appProperties.setMeasurementToolNotifications(
				selectedNotifications.toArray(new String[selectedNotifications.size()]));
		appProperties.setMeasurementAreaUnit(selectedAreaUnits);
		String newPdopString = pdopEdit.getText().toString().trim();
		float newPdop = getProperPdop(newPdopString);
		boolean canSaveSettings = true;
		if(newPdop > MAX_PDOP_VALUE || newPdop < MIN_PDOP_VALUE) {
			// A fresh EditText holding the stored PDOP replaces the rejected field before the PDOP
			// dialog is reopened around it. The old field still sits in the dismissed dialog's
			// layout, and a view can have only one parent.
			pdopEdit = new EditText(context);
			pdopEdit.setText(Float.toString(appProperties.getMeasurementToolGpsPdop()));
			showPdopDialog();

			String pdopMessage = context.getString(R.string.layerMeasurementTool_settings_gps_pdop_error_message);
			// Fills the message's format placeholders with the float bounds 1.0 and 100.0.
			pdopMessage= String.format(pdopMessage, MIN_PDOP_VALUE, MAX_PDOP_VALUE);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(pdopMessage);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
			
			canSaveSettings = false;
			
		} else {
			appProperties.setMeasurementToolGpsPdop(newPdop);
		}
		return canSaveSettings;
	}
	
	/**
	 * Parses the trimmed PDOP text. Null or empty text becomes "0", and unparseable text leaves
	 * the result at 0; both fall below MIN_PDOP_VALUE and are rejected. Example: "2.5" gives 2.5,
	 * while "abc" gives 0.
	 */
	private float getProperPdop(String newPdopString) {
		float result = 0;
		try{
			result = Float.valueOf(StringUtils.isNullOrEmpty(newPdopString) ? "0" : newPdopString);
		}catch (NumberFormatException e) {
			//nie ma co zmieniac gdy nie uda sie odczytac wartosci
		}
		return result;
	}

	/**
	 * Builds fresh widgets and reloads the stored values before building the menu, which lets it
	 * also serve as the return point from each sub-dialog.
	 */
	public void showDialog() {
		intervalPicker = new NumberPicker(context, null);
		averagePicker = new NumberPicker(context, null);
		pdopEdit = new EditText(context);
		loadValues();
        
        // The order of these options must match the case indexes in the click handler below.
        final String[] measurementOptions = new String[] {   			
                context.getString(R.string.layerMeasurementTool_settings_rangefinder),
                context.getString(R.string.layerMeasurementTool_settings_panels_title),
                context.getString(R.string.layerMeasurementTool_settings_notifications),
                context.getString(R.string.layerMeasurementTool_settings_area_unit),
                context.getString(R.string.layerMeasurementTool_settings_averagedGps),
    			context.getString(R.string.layerMeasurementTool_settings_intervalGps),
    	    	context.getString(R.string.layerMeasurementTool_settings_gps_pdop)};
        
        AlertDialog measurementDialog = new AlertDialog.Builder(context)
         .setTitle(R.string.layerMeasurementTool_settings_description)
         .setNeutralButton(R.string.close, null)
         .setItems(measurementOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedMeasurementAction) {
				switch (selectedMeasurementAction) {
				case 0:
					checkBluetoothState();
					break;
				case 1:
					showPanelsDialog();
					break;
				case 2:
					showNotificationsDialog();
					break;
				case 3:
					showAreaUnitsDialog();
					break;
				case 4:
					showAveragedDialog();
					break;
				case 5:
					showIntervalDialog();
					break;	
				case 6:
					showPdopDialog();
					break;	
				default:
					break;
				}
			}
		})
		.create();
        
        // Closing the main list drops any leftover receiver. The Bluetooth receiver is registered
        // later from the prompt's button, after this list has already closed on the item click, so
        // this does not cut that wait short.
        measurementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unregisterReciever();
			}
		});
        
        measurementDialog.show();

	}
	
	/**
	 * Preselects the unit whose propertiesString matches the stored one ignoring case, falling
	 * back to index 0; for example, a stored "HA" selects index 1. A pick only changes
	 * selectedAreaUnits, and the unit is stored on dismissal.
	 */
	private void showAreaUnitsDialog() {
		int selectedItemId = 0;
		AreaUnits[] areaUnitsValues = AreaUnits.values();
		String[] areaUnitNames = new String[areaUnitsValues.length];
		for(int i = 0; i < areaUnitsValues.length; i++) {
			areaUnitNames[i] = getEnumNameFromResources(areaUnitsValues[i]);
			if(selectedAreaUnits.equalsIgnoreCase(areaUnitsValues[i].propertiesString)) {
				selectedItemId = i;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setSingleChoiceItems(areaUnitNames, selectedItemId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedAreaUnits = AreaUnits.values()[which].propertiesString;
				}
			})
			.setTitle(R.string.layerMeasurementTool_settings_area_unit)
			.setNeutralButton(R.string.close, null);
		
        AlertDialog dialog = builder.create();
        
        dialog.setOnDismissListener(subDialogDismissListener);
        
        dialog.show();
    }	
	
	/**
	 * Checkbox states are derived from selectedPanels by enum name. Each toggle adds or removes
	 * that name directly, and the list is stored when the dialog is dismissed.
	 */
	private void showPanelsDialog() {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        boolean[] selectedPanelsBool = new boolean[InfoPanels.values().length];
        
        InfoPanels[] mInfoPanels = InfoPanels.values();
        String[] mInfoPanelsStrings = new String[mInfoPanels.length];
        for(int i = 0; i < mInfoPanels.length; i++) {
        	mInfoPanelsStrings[i] = getEnumNameFromResources(mInfoPanels[i]);
        	if(selectedPanels.contains(mInfoPanels[i].toString())) {
        		selectedPanelsBool[i] = true; 
        	} else {
        		selectedPanelsBool[i] = false;
        	}
        }
        
        builder.setMultiChoiceItems(
                mInfoPanelsStrings,
                selectedPanelsBool,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which,
                            boolean isChecked) {
                        if (isChecked) {
                            selectedPanels.add(InfoPanels.values()[which].toString());
                        } else if (selectedPanels
                                .contains(InfoPanels.values()[which].toString())) {
                            selectedPanels.remove(InfoPanels.values()[which].toString());
                        }
                    }
                });
		builder.setNeutralButton(R.string.close, null);
        builder.setTitle(R.string.layerMeasurementTool_settings_panels_title);
        
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(subDialogDismissListener);
        alert.show();
	}
	
	/**
	 * Uses a custom checkbox ListView rather than setMultiChoiceItems so that the Vibrate row can
	 * be disabled on a device without a vibrator.
	 */
	private void showNotificationsDialog() {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        final boolean[] selectedValuesBool = new boolean[MeasurementFeedback.values().length];
        
        MeasurementFeedback[] mItemsValues = MeasurementFeedback.values();
        final String[] mMeasurementFeedbackModes = new String[mItemsValues.length];
        for(int i = 0; i < mItemsValues.length; i++) {
        	mMeasurementFeedbackModes[i] = getEnumNameFromResources(mItemsValues[i]);
        	if(selectedNotifications.contains(mItemsValues[i].toString())) {
        		selectedValuesBool[i] = true; 
        	} else {
        		selectedValuesBool[i] = false;
        	}
        }
        
        ListView notificationsList = new ListView(context);
        notificationsList.setAdapter(new BaseAdapter(){
        	// A single holder field shared by all rows; it is reassigned on every getView call and
        	// only used within that call.
        	ViewHolder holder;

			@Override
			public int getCount() {
				return mMeasurementFeedbackModes.length;
			}

			@Override
			public Object getItem(int position) {
				return mMeasurementFeedbackModes[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			// Both branches rebind the text, the click listener and the enabled state, because a
			// recycled row may have shown a different position. The listener captures position, so
			// it is replaced on every call.
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				LayoutInflater infalInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(convertView == null) {
					holder = new ViewHolder();
					convertView = infalInflater.inflate(R.layout.list_item_multiple_choice, null);
					holder.nameText = (TextView) convertView.findViewById(R.id.list_item_multiple_choice_text);
					holder.nameText.setText(mMeasurementFeedbackModes[position]);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.list_item_multiple_choice_checkBox);
					// A non-focusable checkbox lets the ListView still deliver row clicks to the
					// item listener.
					holder.checkBox.setFocusable(false);
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
		          		  @Override
		          		  public void onClick(View v) {
				                if (((CheckBox) v).isChecked()) {
				                	selectedNotifications.add(MeasurementFeedback.values()[position].toString());
				                } else if (selectedNotifications.contains(MeasurementFeedback.values()[position].toString())) {
				                	selectedNotifications.remove(MeasurementFeedback.values()[position].toString());
				                }
		          		  }
		          	});
					// Without a vibrator, the Vibrate row is greyed out and shown unchecked
					// whatever selectedNotifications holds.
					if(MeasurementFeedback.values()[position].toString().equals(MeasurementFeedback.VIBRATE.toString()) && (!hasVibrator())){
						convertView.setEnabled(false);
						holder.nameText.setEnabled(false);
						holder.checkBox.setEnabled(false);
						holder.checkBox.setChecked(false);
					} else {
						convertView.setEnabled(true);
						holder.nameText.setEnabled(true);
						holder.checkBox.setEnabled(true);
						holder.checkBox.setChecked(selectedNotifications.contains(MeasurementFeedback.values()[position].toString()));
					}
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					holder.nameText.setText(mMeasurementFeedbackModes[position]);
					holder.checkBox.setFocusable(false);
					holder.checkBox.setOnClickListener(new View.OnClickListener() {
		          		  @Override
		          		  public void onClick(View v) {
				                if (((CheckBox) v).isChecked()) {
				                	selectedNotifications.add(MeasurementFeedback.values()[position].toString());
				                } else if (selectedNotifications.contains(MeasurementFeedback.values()[position].toString())) {
				                	selectedNotifications.remove(MeasurementFeedback.values()[position].toString());
				                }
		          		  }
		          	});
					
					if(MeasurementFeedback.values()[position].toString().equals(MeasurementFeedback.VIBRATE.toString()) && (!hasVibrator())){
						convertView.setEnabled(false);
						holder.nameText.setEnabled(false);
						holder.checkBox.setEnabled(false);
						holder.checkBox.setChecked(false);
					} else {
						convertView.setEnabled(true);
						holder.nameText.setEnabled(true);
						holder.checkBox.setEnabled(true);
						holder.checkBox.setChecked(selectedNotifications.contains(MeasurementFeedback.values()[position].toString()));
					}
				}
				return convertView;
			}
			
			// Makes the Vibrate row unclickable on devices without a vibrator, matching its
			// greyed-out look.
			@Override
			public boolean isEnabled(int position) { 
				if(MeasurementFeedback.values()[position].toString().equals(MeasurementFeedback.VIBRATE.toString())) {
					return hasVibrator();
				}
				return true;
		    }
        	
        });
        
        // Taps on the row outside the checkbox land here. The checkbox is flipped first, and its
        // new state then decides whether the entry is added or removed, so the row and the list
        // stay in step.
        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				CheckBox checkBox = (CheckBox) arg1.findViewById(R.id.list_item_multiple_choice_checkBox);
				checkBox.setChecked(!checkBox.isChecked());
				if (checkBox.isChecked()) {
                	selectedNotifications.add(MeasurementFeedback.values()[arg2].toString());
                } else if (selectedNotifications.contains(MeasurementFeedback.values()[arg2].toString())) {
                	selectedNotifications.remove(MeasurementFeedback.values()[arg2].toString());
                }
			}
        });
        
		builder.setNeutralButton(R.string.close, null);
        builder.setView(notificationsList);
        builder.setTitle(R.string.layerMeasurementTool_settings_notifications);
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(subDialogDismissListener);
        alert.show();
	}
	
	
	/**
	 * Vibrator.hasVibrator does not exist before Honeycomb, so on older systems a vibrator is
	 * assumed.
	 */
	private boolean hasVibrator() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			return vibrator.hasVibrator();
		} else {
			return true;
		}
	}
	
	
	/**
	 * Range is 2 to 1000, with wrap-around. The picked count is stored only by Save. After Cancel
	 * the dismissal listener runs showDialog, which loads the stored value into a new picker.
	 */
	private void showAveragedDialog() {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   	averagePicker.setMaxValue(1000);
	   	averagePicker.setMinValue(2);
	   	averagePicker.setManualEditEnabled(true);
	   	averagePicker.setWrapSelector(true);
	   	builder.setView(averagePicker);
	   	builder.setTitle(R.string.layerMeasurementTool_settings_averagedGps_title);
	    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				appProperties.setMeasurementToolGpsPointsToAverage(averagePicker.getPickedValue());
			}
		});
        builder.setNegativeButton(R.string.cancel, null);
	    AlertDialog alert = builder.create();
    	alert.setOnDismissListener(subDialogDismissListener);
        alert.show();
	}
	
	/**
	 * Same flow as the averaging dialog, with a range of 1 to 99.
	 */
	private void showIntervalDialog() {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	   	intervalPicker.setMaxValue(99);
	   	intervalPicker.setMinValue(1);
	   	intervalPicker.setManualEditEnabled(true);
	   	intervalPicker.setWrapSelector(true);
	   	builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				appProperties.setMeasurementToolGpsIntervalTime(intervalPicker.getPickedValue());
			}
		});
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(intervalPicker);
	    builder.setTitle(R.string.layerMeasurementTool_settings_intervalGps_title);
	    AlertDialog alert = builder.create();
    	alert.setOnDismissListener(subDialogDismissListener);
        alert.show();
	}
	
	/**
	 * Save has no handler because saveValues stores the PDOP on dismissal. Cancel first restores
	 * the stored text, so that dismissal writes the old value back. Dismissing any other way keeps
	 * the typed text and validates it.
	 */
	private void showPdopDialog() {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(context);

	   	LinearLayout.LayoutParams params = 
	   	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	   	pdopEdit.setLayoutParams(params);
	   	pdopEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	   	builder.setView(pdopEdit);
	   	builder.setTitle(R.string.layerMeasurementTool_settings_gps_pdop);
    	builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pdopEdit.setText(Float.toString(appProperties.getMeasurementToolGpsPdop()));
			}
		});
	    AlertDialog alert = builder.create();
    	alert.setOnDismissListener(subDialogDismissListener);
        alert.show();
	}
		
	/**
	 * Touching outside cannot close it. The receiver closes it when the adapter reaches on or off,
	 * or checkBluetoothState closes it when enable fails.
	 */
	private void showBluetoothStartupDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.bluetooth_startup_dialog);
	    bluetootStartUpDialog = builder.create();
	    bluetootStartUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    bluetootStartUpDialog.setCanceledOnTouchOutside(false);
	    bluetootStartUpDialog.show();
	}
	
	private void unregisterReciever() {
		if(receiverRegistered) {
			context.unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
	}
  
	/**
	 * When there is no adapter, only a toast is shown, and the main list stays closed.
	 */
	private void checkBluetoothState() {
	    final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter == null) {
	        Toast.makeText(context, context.getString(R.string.lack_of_bluetooth_hardware), Toast.LENGTH_LONG).show();
	    }else{
 	        if (!mBluetoothAdapter.isEnabled()) {
 	        	  
	    	     AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	     builder.setIcon(R.drawable.ic_action_bluetooth);  
	    	     builder.setTitle(context.getString(R.string.bluetooth_hardware));
	    	     builder.setMessage(R.string.dialog_disabled_bluetooth);
	    	     builder.setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {


					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears any earlier registration before registering again. The wait
						// dialog is shown before enable is called, so the receiver finds it when
						// the state changes.
						unregisterReciever();
						IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
						context.registerReceiver(mReceiver, filter);
						receiverRegistered = true;
						showBluetoothStartupDialog();
						// enable returns false when the request cannot be started; the wait is
						// then abandoned and the main list reopened.
						if (!mBluetoothAdapter.enable()) {
							bluetootStartUpDialog.dismiss();
							bluetootStartUpDialog = null;
							unregisterReciever();
							showDialog();
						}
					}
				});
	    	     // Cancel on this prompt has no listener, so no settings dialog reopens.
	    	     builder.setNegativeButton(R.string.cancel, null);
	    	     builder.show();
 	        } else {
 	        	showRangefinderDialog();
 	        }
	    }
	}

	/**
	 * Lists the paired Bluetooth devices with the saved rangefinder checked. A pick is saved at once.
	 */
	private void showRangefinderDialog() {
		// Reached only after an adapter was found and is enabled. The row whose address equals the
		// stored one is checked, while -1 leaves no row checked.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(R.string.layerMeasurementTool_settings_rangefinder)
			.setNeutralButton(R.string.close, null);
		if(devices.isEmpty()) {
			builder.setMessage(R.string.layerMeasurementTool_settings_rangefinder_no_paired_devices);
		} else {
			int selectedItemId = -1;
			String[] deviceNames = new String[devices.size()];
			for(int i = 0; i < deviceNames.length; i++) {
				deviceNames[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
				if(devices.get(i).getAddress().equals(appProperties.getmeasurementToolLastRangeFinderAddress())) {
					selectedItemId = i;
				}
			}
			builder.setSingleChoiceItems(deviceNames, selectedItemId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					appProperties.setMeasurementToolLastRangeFinderAddress(devices.get(which).getAddress());
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(subDialogDismissListener);
		dialog.show();
	}
	
	/**
	 * Falls back to the constant's name, such as HA, when ResourcesHelper yields no string.
	 */
	private String getEnumNameFromResources(Enum<?> enumValue) {
		String name = ResourcesHelper.getStringForEnum(context, enumValue);
		if(name == null){
			name = enumValue.name();
		}
		return name;
	}
	
	/**
	 * Caches a row's text and checkbox and is stored as the row view's tag.
	 */
	public static class ViewHolder {
		public TextView nameText;
		public CheckBox checkBox;
	}
		
	/**
	 * The visible-panels property stores these constants by name.
	 */
	public static enum InfoPanels{
		COORDINATES_IN_WGS,
		COORDINATES_IN_MAP;
		
		/**
		 * Exact, case-sensitive lookup by constant name; an unknown name throws rather than
		 * returning null.
		 */
		public static InfoPanels findInfoPanelByName(String name){
			for(InfoPanels ip : InfoPanels.values()) {
				if(ip.toString().equals(name)) {
					return ip;
				}
			}
			throw new IllegalArgumentException("There is no such panel: " + name);
		}
	}
	
	/**
	 * propertiesString is the value kept in the area-unit property; for example, HA is stored as
	 * "ha".
	 */
	public static enum AreaUnits{
		SQUARE_METERS("m2"),
		HA("ha");
		
		public final String propertiesString;
		
		private AreaUnits(String s) {
			propertiesString = s;
		}
		
		/**
		 * Case-sensitive match on propertiesString, whereas showAreaUnitsDialog matches ignoring
		 * case. An unknown string throws IllegalArgumentException.
		 */
		public static AreaUnits findAreaUnitByPropertiesStrign(String string){
			for(AreaUnits au : AreaUnits.values()) {
				if(au.propertiesString.equals(string)) {
					return au;
				}
			}
			throw new IllegalArgumentException("There is no such unit property: " + string);
		}
		
		/**
		 * Looks a unit up by constant name, such as "HA", not by propertiesString; an unknown name
		 * throws.
		 */
		public static AreaUnits findInfoPanelByName(String name){
			for(AreaUnits ip : AreaUnits.values()) {
				if(ip.toString().equals(name)) {
					return ip;
				}
			}
			throw new IllegalArgumentException("There is no such unit: " + name);
		}
	}
	
	/**
	 * The notifications property stores these constant names, and VIBRATE is the row disabled on
	 * devices without a vibrator.
	 */
	public static enum MeasurementFeedback{
		VIBRATE,
	    SOUND
	}
	
}
