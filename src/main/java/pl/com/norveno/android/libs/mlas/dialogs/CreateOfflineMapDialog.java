/*
 * Estimates how much data an offline map cache would download, then starts
 * OfflineMapCreatorService and follows its progress, inside a dialog hosted by SettingsActivity.
 * onCreateView inflates the layout, restores the wasStarted flag, picks the progress or finished
 * layout, and launches CalculateDownloadSizeTask. That task reads the visible layers, checks
 * connectivity and sums size estimates per scale off the UI thread; onPostExecute turns negative
 * sentinel codes into the no-layers, no-network or error views, and otherwise shows the formatted
 * size. The create button starts the service, and a local broadcast receiver, registered between
 * onStart and onStop, drives the progress bar and the result message.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.geo.MapExtent;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.services.OfflineMapCreatorService;

/**
 * Dialog for creating offline map
 *
 */
public class CreateOfflineMapDialog extends DialogFragment implements View.OnClickListener {

    private static final String TAG = CreateOfflineMapDialog.class.getSimpleName();
    /**
     * Divisor applied at most twice in showSizeToDownload, stepping from bytes to KB and then from
     * KB to MB.
     */
    private static final int BYTES_IN_KBYTE = 1024;

    private static final String BYTE_SUFFIX = "B";
    private static final String KBYTE_SUFFIX = "KB";
    private static final String MBYTE_SUFFIX = "MB";
    /**
     * Fraction of the raw RGBA bitmap size assumed to remain after PNG compression; it multiplies
     * every per-layer estimate in doInBackground.
     */
    private static final double APPROX_PNG_RATIO = 0.03;

    // it's supposed to be 4 (RGBA) - but is value below ok?
    private static final int BYTES_PER_PIXEL = 4;

    /**
     * Bundle key under which wasStarted survives recreation, so a rebuilt dialog can show the
     * result instead of the initial offer.
     */
    private static final String WAS_STARTED_PARAM = "wasStarted";

    /**
     * Used for UI-thread posting, broadcast registration, starting the service and reading map
     * settings; assigned only when the cast in onAttach succeeds.
     */
    private SettingsActivity activity;

    private ProgressBar createOfflineProgress;
    private TextView createOfflineResult;
    private View progressView;
    private TextView cacheMsg;
    private View legalNotice;
    private View offlineMsgView;
    private Button cancelBtn;
    private Button okBtn;
    /**
     * Set once the create button has started the service; onCreateView combines it with
     * isCurrentlyRunning to choose the layout after recreation.
     */
    private boolean wasStarted = false;
    /**
     * A single instance, so the receiver registered in onStart is the same object unregistered in
     * onStop.
     */
    private final CreateOfflineMapServiceReceiver eventReceiver = new CreateOfflineMapServiceReceiver();

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host of another type is only logged, not rejected, and the field keeps its
            // previous value.
            this.activity = (SettingsActivity) activity;
        } catch (ClassCastException castException) {
            Log.e(TAG, TAG + " must be attached to " + SettingsActivity.class.getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(WAS_STARTED_PARAM, wasStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_create_offline_map, container, false);
        getDialog().setTitle(R.string.create_offline_cache_title);
        progressView = view.findViewById(R.id.progress);
        legalNotice = view.findViewById(R.id.create_offline_legal);
        cacheMsg = (TextView) view.findViewById(R.id.download_size_msg);
        offlineMsgView = view.findViewById(R.id.offline_map_msg);
        createOfflineProgress = (ProgressBar) view.findViewById(R.id.create_offline_progress);
        createOfflineResult = (TextView) view.findViewById(R.id.create_offline_result);

        okBtn = (Button) view.findViewById(R.id.create_cache);
        cancelBtn = (Button) view.findViewById(R.id.cancel);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        // The saved flag must be read before the state checks below, which depend on it.
        if (savedInstanceState != null) {
            wasStarted = savedInstanceState.getBoolean(WAS_STARTED_PARAM, false);
        }
        // A running service takes precedence: a restored dialog shows progress while work
        // continues. The finished layout always shows the success text, because the service's
        // success flag is not saved.
        if (OfflineMapCreatorService.isCurrentlyRunning()) {
            showProgressState();
        } else if (wasStarted) {
            createOfflineResult.setText(R.string.create_offline_result_ok);
            showFinishedState();
        }
        // Runs on every view creation, including after restore; the host activity is passed as the
        // task's only parameter.
        new CalculateDownloadSizeTask(this).execute(activity);
        return view;
    }

    /**
     * Hides the offer and the result and removes OK; cancel stays labelled Cancel, and through
     * onClick it stops the service.
     */
    private void showProgressState() {
        legalNotice.setVisibility(View.GONE);
        offlineMsgView.setVisibility(View.GONE);
        createOfflineResult.setVisibility(View.GONE);
        createOfflineProgress.setVisibility(View.VISIBLE);
        okBtn.setEnabled(false);
        okBtn.setVisibility(View.GONE);
        cancelBtn.setText(R.string.cancel);
    }

    /**
     * Relabels cancel as Close, but onClick still calls stopCreatingMap before dismissing.
     */
    private void showFinishedState() {
        legalNotice.setVisibility(View.GONE);
        offlineMsgView.setVisibility(View.GONE);
        createOfflineProgress.setVisibility(View.GONE);
        createOfflineResult.setVisibility(View.VISIBLE);
        okBtn.setVisibility(View.GONE);
        cancelBtn.setText(R.string.close);
    }

    /**
     * Called from doInBackground on a worker thread, hence the post to the UI thread.
     */
    public void showLegalNotice() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                legalNotice.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread; replaces the spinner with a message and leaves only the cancel
     * button, relabelled OK, which dismisses through onClick.
     */
    public void showNoLayers() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressView.setVisibility(View.GONE);
                cacheMsg.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
                cancelBtn.setText(R.string.ok);
                cacheMsg.setText(R.string.create_offline_cache_no_layers);
            }
        });
    }

    public void showNoNetwork() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressView.setVisibility(View.GONE);
                cacheMsg.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.GONE);
                cancelBtn.setText(R.string.ok);
                cacheMsg.setText(R.string.create_offline_cache_no_internet);
            }
        });
    }

    /**
     * Null stands for ERROR_RESULT and closes the dialog without a message.
     */
    public void showSizeToDownload(final Long sizeToDownload) {
        if (sizeToDownload == null) {
            dismiss();
        } else {
            String dataSizeStr;
            String suffix = BYTE_SUFFIX;
            Long size = sizeToDownload;
            // The comparisons are strict, and integer division truncates. Example: 3,500,000 bytes
            // becomes 3417 KB, which is over 1024, so it becomes 3 MB and shows "3MB"; exactly
            // 1024 bytes stays "1024B".
            if (sizeToDownload > BYTES_IN_KBYTE) {
                suffix = KBYTE_SUFFIX;
                size = sizeToDownload / BYTES_IN_KBYTE;
                if (size > BYTES_IN_KBYTE) {
                    suffix = MBYTE_SUFFIX;
                    size = size / BYTES_IN_KBYTE;
                }
            }
            // The suffix is appended directly to the number with no space.
            dataSizeStr = String.format("%d" + suffix, size);
            final String createCacheMsgTemplate = getString(R.string.create_offline_cache_msg);
            // The resource template receives the size string as its single argument.
            final String createCacheMsg = String.format(createCacheMsgTemplate, dataSizeStr);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressView.setVisibility(View.GONE);
                    cacheMsg.setVisibility(View.VISIBLE);
                    cacheMsg.setText(createCacheMsg);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("map:offlineMapProgress");
        intentFilter.addAction("map:offlineMapCreated");
        // Broadcasts sent while the dialog is stopped are not received.
        LocalBroadcastManager.getInstance(activity).registerReceiver(eventReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(eventReceiver);
        super.onStop();
    }

    /**
     * A static nested class holding an explicit reference to the dialog, which it updates in
     * onPostExecute.
     */
    private static class CalculateDownloadSizeTask extends AsyncTask<SettingsActivity, Void, Long> {

        private final CreateOfflineMapDialog createOfflineMapDialog;
        /**
         * Negative codes travel in the same Long as a computed byte sum; onPostExecute tests them
         * before treating the value as a size.
         */
        private static final long ERROR_RESULT = -2L;
        private static final long NO_LAYERS_RESULT = -1L;
        private static final long NO_NETWORK_RESULT = -3L;

        public CalculateDownloadSizeTask(CreateOfflineMapDialog createOfflineMapDialog) {
            this.createOfflineMapDialog = createOfflineMapDialog;
        }

        @Override
        protected void onPostExecute(final Long result) {
            // Drops the result when the fragment is no longer added, so no views are touched after
            // detachment.
            if (!createOfflineMapDialog.isAdded()) {
                return;
            }
            // The Long is unboxed here, so these are numeric comparisons against the long
            // constants.
            if (result == NO_LAYERS_RESULT) {
                createOfflineMapDialog.showNoLayers();
            } else if (result == NO_NETWORK_RESULT) {
                createOfflineMapDialog.showNoNetwork();
            } else if (result == ERROR_RESULT) {
                createOfflineMapDialog.showSizeToDownload(null);
            } else {
                createOfflineMapDialog.showSizeToDownload(result);
            }
        }

        /**
         * Returns true only when an active network exists and is connected or connecting; null
         * network info counts as offline.
         */
        private boolean isOnline(final Activity activity) {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        }

        @Override
        protected Long doInBackground(SettingsActivity... params) {
            Long result;
            SettingsActivity activity = params[0];
            try {
                // A SQLException from this query is the only failure mapped to ERROR_RESULT.
                List<MapLayer> layersToCache = QueryHelper.getVisibleNonVectorNonRasterLayers(activity.getHelper());
                // Layers are checked before the network, so having no layers is reported even when
                // offline.
                if (layersToCache.isEmpty()) {
                    result = NO_LAYERS_RESULT;
                } else if (!isOnline(activity)) {
                    result = NO_NETWORK_RESULT;
                } else {
                    MapViewSettings mapViewSettings = activity.getMapComponent().getMapViewSettings();
                    final MapReferenceSystem mapRefSys = mapViewSettings.getMapReferenceSystem();
                    final MapExtent mapExtent = mapViewSettings.getMapExtent();

                    long sizeToDownload = 0;
                    // Only scale indices above the current one, up to the maximum, are summed. For
                    // example, with current index 15 and maximum 17, the loop covers 16 and 17.
                    int currentScale = mapViewSettings.getScaleIndex();

                    for (int i = currentScale + 1; i <= mapRefSys.getMaxScaleIndex(); i++) {
                        for (MapLayer mapLayer : layersToCache) {
                            if (Layer.LayerType.TMS.toString().equals(mapLayer.getLayer().getType())) {
                                // TMS estimate: ratio × tiles × tileSize² × 4 bytes. For 100 tiles
                                // of 256 px this gives 0.03 × 100 × 65,536 × 4 = 786,432 bytes.
                                sizeToDownload += (long) (
                                        APPROX_PNG_RATIO * mapViewSettings.calculateTileCountForExtentAndScale(
                                                mapExtent, i) * mapViewSettings.tileSize
                                                * mapViewSettings.tileSize * BYTES_PER_PIXEL);
                            } else {
                                // Other types are counted as metatiles of side tileSize*2, each
                                // with four times a tile's pixels. For 10 metatiles at 256 px:
                                // 0.03 × 10 × 65,536 × 4 × 4 = 314,572.8, truncated to 314,572 by
                                // the cast.
                                sizeToDownload += (long) (
                                        APPROX_PNG_RATIO
                                                * mapViewSettings.calculateMetaTileCountForExtentAndScale(mapExtent, i,
                                                        mapViewSettings.tileSize * 2) * mapViewSettings.tileSize
                                                * mapViewSettings.tileSize * 2.0 * 2.0 * BYTES_PER_PIXEL);
                                // Runs once per WMTS layer per scale, so the notice may be posted
                                // several times; each post only sets it visible.
                                if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
                                    createOfflineMapDialog.showLegalNotice();
                                }
                            }
                        }
                    }
                    result = sizeToDownload;
                }
            } catch (SQLException e) {
                Log.e(TAG, "Error while retrieving visible layers");
                result = ERROR_RESULT;
            }
            return result;
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel always asks the service to stop, whether in the offer, progress or finished
        // layout.
        if (v.getId() == R.id.cancel) {
            OfflineMapCreatorService.stopCreatingMap();
            dismiss();
        } else if (v.getId() == R.id.create_cache) {
            // The UI switches to progress before the service is started.
            showProgressState();
            MapViewSettings mapViewSettings = activity.getMapComponent().getMapViewSettings();
            Intent createOfflineMapIntent = new Intent(activity, OfflineMapCreatorService.class);
            createOfflineMapIntent.setAction("map:createOfflineMap");
            // The service gets the scale index and extent as they are at click time, not as the
            // size task read them.
            createOfflineMapIntent.putExtra("initScale", mapViewSettings.getScaleIndex());
            createOfflineMapIntent.putExtra("mapExtent", mapViewSettings.getMapExtent());
            activity.startService(createOfflineMapIntent);
            // Recorded after startService so the flag is saved on rotation.
            wasStarted = true;
        }
    }

    private class CreateOfflineMapServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("map:offlineMapProgress")) {
                // A missing extra reads as 0.
                final long current = intent.getLongExtra("currentTile", 0);
                final long total = intent.getLongExtra("totalTiles", 0);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Narrowed to int for the ProgressBar API, which takes int values.
                        createOfflineProgress.setMax((int) total);
                        createOfflineProgress.setProgress((int) current);
                    }
                });
            } else if (intent.getAction().equals("map:offlineMapCreated")) {
                // A missing success extra counts as a failure.
                if (intent.getBooleanExtra("createdSuccessfully", false)) {
                    createOfflineResult.setText(R.string.create_offline_result_ok);
                } else {
                    createOfflineResult.setText(R.string.create_offline_result_errors);
                }
                activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The layout switch is posted to the UI thread; the result text was
						// already set above.
						showFinishedState();						
					}
				});
            }
        }

    }
}
