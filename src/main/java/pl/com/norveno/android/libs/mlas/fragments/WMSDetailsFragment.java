/*
 * Lets the user add a WMS server, either by showing a server handed in through setSelectedWMS or
 * by checking a URL typed into the URL field. Each edit cancels a pending check; one second after
 * the last valid-looking edit, a GetCapabilities request is sent. Its response is parsed, saved
 * through the host activity, and then shown as a layer list or as a message that the current map
 * CRS is unsupported. The selectedWMS and wmsLayerListAdapter fields carry that result to onClick,
 * where OK builds WMSLayerParams and runs AddWMSLayerTask. setSelectedWMS must be called before
 * onCreateView for the details mode to be chosen.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddWMSLayerTask;
import pl.com.norveno.android.libs.mlas.dialogs.utils.WMSLayerParams;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.wms.GetCapabilitiesParser;
import pl.com.norveno.android.wms.WMSLayerListAdapter;
import pl.com.norveno.android.wms.WmsServerDTO;

public class WMSDetailsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = WMSDetailsFragment.class.getSimpleName();

    /**
     * Delay in milliseconds, as Timer.schedule reads it, between the last accepted keystroke and
     * the capabilities request.
     */
    private static final int CHECK_URL_DELAY = 1000;

    private AddWMSActivity activity;
    private View checkWMSFrame;
    private TextView checkWMSMsg;
    private View checkWMSProgress;
    private TextView checkWMSProgressMsg;

    private View wmsDetailsFrame;
    private EditText wmsUrlEditText;
    private EditText wmsTitleText;
    private ListView wmsLayersList;
    private View invalidWmsEpsgFrame;

    private WMSLayerListAdapter wmsLayerListAdapter;
    /**
     * Set either by setSelectedWMS or, after a successful parse, by showWMSDetails; only its
     * database id survives recreation.
     */
    private WmsServerDTO selectedWMS = null;

    private static final String SELECTED_WMS_ID_KEY = "selectedWmsId";

    /**
     * Query parameters appended to the typed URL. A HashMap gives no fixed order, so their order
     * in the request URL is not fixed. STYLES is sent with an empty value.
     */
    private static Map<String, String> GET_CAPABILITIES_QUERY_PARAMS = new HashMap<>();

    static {
        GET_CAPABILITIES_QUERY_PARAMS.put("REQUEST", "GetCapabilities");
        GET_CAPABILITIES_QUERY_PARAMS.put("SERVICE", "WMS");
        GET_CAPABILITIES_QUERY_PARAMS.put("VERSION", "1.1.1");
        GET_CAPABILITIES_QUERY_PARAMS.put("STYLES", "");
    }

    /**
     * Set pre-selected WMS to display details. If not set {@link #checkWMSFrame} will be displayed with text
     * {@link #wmsUrlEditText} for WMS server url.
     */
    public void setSelectedWMS(WmsServer wmsServer) {
        // wmsServer must not be null; the DTO is built from the server's own layer and CRS lists,
        // and the id is copied so onSaveInstanceState can store it.
        this.selectedWMS = new WmsServerDTO(wmsServer, wmsServer.getWmsLayers(), wmsServer.getCrsList());
        this.selectedWMS.setWmsServerId(wmsServer.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // -1 marks that no server id was saved.
            int wmsServerId = savedInstanceState.getInt(SELECTED_WMS_ID_KEY, -1);

            if(-1 != wmsServerId) {
                try {
                    // activity is already set here because onAttach runs before onCreate. If the
                    // query fails or finds nothing, selectedWMS stays null and the view opens in
                    // URL-entry mode.
                    WmsServer wmsServer = activity.getHelper()
                            .getDaoFor(WmsServer.class).queryForId(wmsServerId);

                    if(wmsServer!=null) {
                        setSelectedWMS(wmsServer);
                    }
                } catch (SQLException e) {
                    Log.w(TAG, "Error while recreating saved wms server");
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host of any other type makes the cast fail, which is rethrown as
        	// IllegalStateException.
        	this.activity = (AddWMSActivity)activity;
        } catch(ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to AddWMSActivity");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A DTO with a null id is not stored, so after recreation the fragment falls back to URL
        // entry.
        if(selectedWMS != null && selectedWMS.getWmsServerId() != null) {
            outState.putInt(SELECTED_WMS_ID_KEY, selectedWMS.getWmsServerId());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wms_details, container, false);

        this.checkWMSFrame = view.findViewById(R.id.checking_wms_frame);
        this.checkWMSProgress = view.findViewById(R.id.checking_wms_progress);

        this.checkWMSMsg = (TextView) view.findViewById(R.id.checking_wms_msg);
        this.checkWMSProgressMsg = (TextView) view.findViewById(R.id.checking_wms_progress_msg);

        this.wmsDetailsFrame = view.findViewById(R.id.wms_ok_frame);

        this.wmsUrlEditText = (EditText) view.findViewById(R.id.wms_url);
        this.wmsTitleText = (EditText) view.findViewById(R.id.wms_title);
        this.wmsLayersList = (ListView) view.findViewById(android.R.id.list);

        this.invalidWmsEpsgFrame = view.findViewById(R.id.invalid_wms_epsg);


        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        // With no preselected server, only the check frame is shown and the URL field drives the
        // lookup. Otherwise the stored URL is shown and no watcher is attached.
        if(selectedWMS == null) {
            wmsDetailsFrame.setVisibility(View.GONE);
            checkWMSFrame.setVisibility(View.VISIBLE);

            wmsUrlEditText.addTextChangedListener(onUrlInputWatcher);
        } else {
            wmsUrlEditText.setText(selectedWMS.getWmsServer().getUrl());

            if(wmsServerSupportsCurrentMapCrs(selectedWMS)) {
                showWMSDetails(selectedWMS);
            } else {
                // The layer list is not filled in this branch, so wmsLayerListAdapter stays null
                // and OK does nothing.
                invalidWmsEpsgFrame.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Linear scan of the server's CRS list for the map CRS from AppProperties; an empty list
     * yields false.
     */
    private boolean wmsServerSupportsCurrentMapCrs(WmsServerDTO wmsServer) {
        boolean wmsServerSupportsCurrentEpsg = false;
        final int currentCrs = AppProperties.getInstance().getSelectedMapCrs();

        for(WmsServerCrs crs : wmsServer.getWmsCrses()) {
            if(crs.getCrs().equals(currentCrs)) {
                wmsServerSupportsCurrentEpsg = true;
                break;
            }
        }

        return wmsServerSupportsCurrentEpsg;
    }

    private TextWatcher onUrlInputWatcher = new TextWatcher() {
        private static final String HTTP_PREFIX = "http://";

        private static final String SIMPLE_URL_PATTERN = "(http://)?\\w+\\..+";

        private Timer scheduleCheckUrlTimer;

        // Incremented each time a check fires. Each response handler keeps the value current at
        // its request and drops its result if a newer check has started. It is volatile because it
        // is written on the Timer thread and read on the main looper thread.
        private volatile int checkGeneration;

        private AsyncHttpClient client = new AsyncHttpClient();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit, even one that will be rejected below, cancels the pending check. This is
            // what makes the request wait for typing to pause.
            if(scheduleCheckUrlTimer != null) {
                scheduleCheckUrlTimer.cancel();
            }

            // Empty or non-matching input schedules nothing.
            if(!(s.length() > 0 && s.toString().matches(SIMPLE_URL_PATTERN))) {
                return;
            }

            final Timer timer = new Timer();
            scheduleCheckUrlTimer = timer;

            final String inputString = s.toString();
            String baseInputUrl;
            if(inputString.startsWith(HTTP_PREFIX)) {
                baseInputUrl = inputString;
            } else {
                baseInputUrl = HTTP_PREFIX + inputString;
            }

            final Uri.Builder builder = Uri.parse(baseInputUrl).buildUpon();

            for(Map.Entry<String, String> queryParam : GET_CAPABILITIES_QUERY_PARAMS.entrySet()) {
                builder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
            }

            final String inputUrl = builder.build().toString();

            // Check the URL only after the user stops typing for a while
            scheduleCheckUrlTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Cancelling the timer after its single run lets its thread end.
                    timer.cancel();
                    final int generation = ++checkGeneration;

                    // Runs on the Timer thread; showProgressSpinner posts the view changes to the
                    // UI thread.
                    showProgressSpinner();

                    Activity currentActivity = getActivity();
                    if(currentActivity == null) {
                        return;
                    }

                    // Passing the main looper makes onSuccess and onFailure run on the main
                    // thread.
                    client.get(inputUrl, null, new AsyncHttpResponseHandler(currentActivity.getMainLooper()) {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                Throwable error) {

                            Log.i(TAG, "GetCapabilities request failed", error);

                            if(generation != checkGeneration) {
                                return;
                            }

                            onUrlInvalid();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                            if(generation != checkGeneration) {
                                return;
                            }

                            showParsingCapabilitiesSpinner();

                            // The raw input, without the added prefix or query, is passed as the
                            // source URL.
                            onResponseReceived(responseBytes, inputString);
                        }
                    });
                }
            }, CHECK_URL_DELAY);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void onUrlInvalid() {
        showResponseMessage();
    }

    private void onResponseReceived(byte[] responseBody, String sourceUrl) {
        try {
            // The parser returns null for an unsupported WMS version and throws
            // NotWMSServerException when the response is not a WMS capabilities document.
            WmsServerDTO wmsServer = GetCapabilitiesParser.parseResponse(responseBody, sourceUrl);

            if(wmsServer == null) {
                if(getActivity() != null) {
                    showResponseMessage(getString(R.string.wms_version_not_supported));
                }
            } else {
                // CRS support is decided before saving, but an unsupported CRS does not stop the
                // save.
                boolean wmsServerSupportsCurrentEpsg =
                        wmsServerSupportsCurrentMapCrs(wmsServer);

                // A failed save shows an error and stops before anything is displayed. With no
                // activity, the save is skipped and display continues.
                if(activity!=null && !activity.onSaveWMS(wmsServer)) {
                    showResponseMessage(activity.getString(R.string.wms_layer_save_failed));
                    return;
                }

                if(wmsServerSupportsCurrentEpsg) {
                    showWMSDetails(wmsServer);
                } else {
                    showWMSInvalidEpsgMessage();
                }
            }
        } catch (GetCapabilitiesParser.NotWMSServerException e) {
            showResponseMessage();
        }
    }

    private void showWMSInvalidEpsgMessage() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Disabling the field stops further edits from starting new checks.
                    wmsUrlEditText.setEnabled(false);

                    checkWMSFrame.setVisibility(View.GONE);
                    invalidWmsEpsgFrame.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void showWMSDetails(final WmsServerDTO wmsServer) {
        // Like the other show methods, nothing is posted when the fragment is detached, since
        // runOnUiThread needs the activity.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    checkWMSFrame.setVisibility(View.GONE);
                    wmsDetailsFrame.setVisibility(View.VISIBLE);

                    wmsTitleText.setText(wmsServer.getWmsServer().getName());
                    wmsUrlEditText.setEnabled(false);

                    wmsLayerListAdapter = new WMSLayerListAdapter(getActivity(),
                            wmsServer.getWmsLayers());

                    wmsLayersList.setAdapter(wmsLayerListAdapter);
                    wmsLayersList.setOnItemClickListener(wmsLayerListAdapter);
                }
            });
        }

        // Assigned outside the runnable and even when detached, so onClick and onSaveInstanceState
        // see the server right away.
        this.selectedWMS = wmsServer;
    }

    private void showResponseMessage(final String message) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    checkWMSMsg.setText(message);
                    checkWMSMsg.setVisibility(View.VISIBLE);
                    checkWMSProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Generic unreachable message, used both for request failures and for responses that are not
     * WMS.
     */
    private void showResponseMessage() {
        if(getActivity() != null) {
            showResponseMessage(getString(R.string.wms_not_reachable));
        }
    }


    private void showProgressSpinner() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    checkWMSFrame.setVisibility(View.VISIBLE);

                    checkWMSMsg.setVisibility(View.GONE);
                    invalidWmsEpsgFrame.setVisibility(View.GONE);

                    checkWMSProgressMsg.setText(R.string.wms_server_check);
                    checkWMSProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The check frame stays visible; only the progress text changes while the response is parsed.
     */
    private void showParsingCapabilitiesSpinner() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkWMSMsg.setVisibility(View.GONE);

                    checkWMSProgressMsg.setText(R.string.wms_parse_response);
                    checkWMSProgress.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancel) {
            if(activity!=null) {
                activity.onCancel();
            }
        } else if(v.getId() == R.id.ok) {
            // With a layer list shown but no layer selected, a toast is shown. With no adapter,
            // which happens before details are shown or when the CRS is unsupported, OK does
            // nothing.
            if(wmsLayerListAdapter!=null && wmsLayerListAdapter.getSelectedLayers().isEmpty()) {
                Toast.makeText(getActivity(), R.string.wms_no_layers_selected, Toast.LENGTH_SHORT)
                    .show();
            } else if(activity != null && wmsLayerListAdapter != null && !wmsLayerListAdapter.getSelectedLayers().isEmpty()
                    && selectedWMS != null) {
            	
                // The title is taken from the editable title field, so the user's edits replace
                // the server's own name.
                WMSLayerParams wmsParams = new WMSLayerParams(wmsTitleText.getText().toString(),
                        wmsLayerListAdapter.getSelectedLayers(),
                        selectedWMS.getWmsServer()
                        );
                
                // The task receives the activity and runs with the selected layers and the server
                // entity.
                AddWMSLayerTask addWMSLayerTask = new AddWMSLayerTask(activity);
            	addWMSLayerTask.execute(wmsParams);
            }
        }
    }
}
