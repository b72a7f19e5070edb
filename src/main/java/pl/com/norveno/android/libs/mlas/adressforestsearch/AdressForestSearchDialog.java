/*
 * Lets the user pick a forest address level by level from three chained spinners (forest range,
 * compartment, subarea) and, on search, runs a background task that builds a record selection from
 * the matching rows of one polygon table and shows it on the map. Choosing a range clears and
 * refills the compartments, and choosing a compartment clears and refills the subareas, while
 * data-set observers enable each spinner only when its adapter holds items. The search button
 * stays disabled until a forest range is chosen, and the deepest non-empty level decides which
 * table is searched. A task still running after a configuration change is picked up again in
 * onCreateDialog unless it has already finished.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class AdressForestSearchDialog extends DialogFragment {

    /**
     * CRS code passed into every RecordSelectionInfo created here, for all three tables.
     */
    private static final int DEFAULT_FOREST_CRS = 2180;
    /**
     * Tables searched per level (les_pol for a range, oddz_pol for a compartment, wydz_pol for a
     * subarea); id_adres holds the ids put into the selection.
     */
    private static final String ID_ADRES_COLUMN = "id_adres";
    private static final String LES_POL_TABLE = "les_pol";
    private static final String ODDZ_POL_TABLE = "oddz_pol";
    private static final String WYDZ_POL_TABLE = "wydz_pol";
    public static final String TAG = AdressForestSearchDialog.class.getSimpleName();
    private static final boolean DEBUG = false;


    private ForestRangeDataAdapter forestRangeAdapter;
    private CompartmentAdressAdapter compartmentDataAdapter;
    private SubareaAdressAdapter subareaDataAdapter;

    private Spinner forestRangeValue;
    private Spinner compartmentValue;
    private Spinner subareaValue;
    private TextView adressForestValue;
    private AlertDialog dialog;
    /**
     * Current choices; an empty string or null means that level is not chosen, and each setter
     * compares before changing so a repeated value does not reset the lower levels.
     */
    private String selectedCompartment = null;
    private ForestRangeRecord selectedForestRange = null;
    private String selectedSubarea = null;
    /**
     * Last search task started here, or the unfinished one picked up from the host after a
     * configuration change.
     */
    private AsyncTaskConfigChange asyncTask = null;
    private boolean wasDismissed = false;

    /**
     * Builds the view, wires one selection listener and one button listener to all the controls,
     * and creates the AlertDialog; the field dialog must be set before any spinner callback,
     * because setSelectedForestRange uses it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.adress_forest_search_dialog, null);

        adressForestValue = (TextView)layout.findViewById(R.id.adress_forest_search_adressForestValue);

        AdapterViewOnItemSelectedListener itemSelectedListener = new AdapterViewOnItemSelectedListener();

        forestRangeAdapter = new ForestRangeDataAdapter();
        forestRangeValue = (Spinner) layout.findViewById(R.id.adress_forest_search_forestRangeValue);
        forestRangeValue.setOnItemSelectedListener(itemSelectedListener);
        forestRangeValue.setAdapter(forestRangeAdapter);

        compartmentDataAdapter = new CompartmentAdressAdapter(getActivity());
        compartmentValue = (Spinner) layout.findViewById(R.id.adress_forest_search_compartmentValue);
        compartmentValue.setOnItemSelectedListener(itemSelectedListener);
        compartmentValue.setAdapter(compartmentDataAdapter);
        // From here on, each refill of the adapter re-evaluates whether the compartment spinner is
        // enabled.
        compartmentDataAdapter.registerDataSetObserver(new CompartmentDataSetObserver());

        subareaDataAdapter = new SubareaAdressAdapter(getActivity());
        subareaValue = (Spinner) layout.findViewById(R.id.adress_forest_search_subareaValue);
        subareaValue.setOnItemSelectedListener(itemSelectedListener);
        subareaValue.setAdapter(subareaDataAdapter);
        subareaDataAdapter.registerDataSetObserver(new SubareaDataSetObserver());

        DialogInterface.OnClickListener buttonClickListener = new ButtonOnClickListener();
        builder.setPositiveButton(R.string.search,buttonClickListener );
        builder.setNegativeButton(R.string.cancel, buttonClickListener);

        // Sets the initial enabled state from whatever the adapters hold now, because the
        // observers only react to later changes.
        updateAfterCompartmentDataAdapterChanged();
        updateAfterSubareaDataAdapterChanged();

        builder.setTitle(getString(R.string.adress_forest_search_title));
        builder.setCancelable(true);
        builder.setView(layout);

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Search stays disabled until setSelectedForestRange receives a non-null range.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Replacing the button's own click handler stops AlertDialog from closing itself
                // on click, so the dialog stays open while the search runs and is closed by
                // handleSearchResults.
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startSearchForObjects();
                    }
                });
            }
        });

        // Reattach a still running search task retained across a configuration change
        Object lastActivity = getActivity().getLastNonConfigurationInstance();
        // The retained object must be an AsyncTaskConfigChange, otherwise the cast throws; a
        // finished task is dropped, and a running one is pointed at this new fragment so its
        // onPostExecute works on the visible dialog.
        if(lastActivity != null){
            asyncTask = (AsyncTaskConfigChange)lastActivity;
            if(asyncTask instanceof SearchForForestRangeGeometry){
                if(((SearchForForestRangeGeometry)asyncTask).getStatus() == AsyncTask.Status.FINISHED){
                    asyncTask = null;
                }else{
                    asyncTask.setActivity(this);
                }
            }else if(asyncTask instanceof  GetRecordSelectionInfo){
                if(((GetRecordSelectionInfo)asyncTask).getStatus() == AsyncTask.Status.FINISHED){
                    asyncTask = null;
                }else{
                    asyncTask.setActivity(this);
                }
            }else if(asyncTask instanceof  SearchForSubareaGeometry){
                if(((SearchForSubareaGeometry)asyncTask).getStatus() == AsyncTask.Status.FINISHED){
                    asyncTask = null;
                }else{
                    asyncTask.setActivity(this);
                }
            }
        }

        // Touching outside cancels the dialog, just like the Cancel button.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


    /**
     * Returns an empty string rather than null when no range is chosen, so the adapters and the
     * address text never receive null.
     */
    private String getSelectedForestRangeAdress(){
        return selectedForestRange == null ? StringUtils.EMPTY : selectedForestRange.adress;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dismissal requested while the fragment was not resumed is carried out now; otherwise
        // the ranges are loaded only when the adapter is still empty, so a resume does not reload
        // them.
        if(wasDismissed){
            dismiss();
        }else{
            if(forestRangeAdapter.getCount() == 0){
                forestRangeAdapter.fillWithData();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The last search task started, which the host activity keeps across a configuration change.
     */
    public AsyncTaskConfigChange getAsyncTask() {
        return asyncTask;
    }

    /**
     * On a real change, the subarea is cleared before the subarea adapter is refilled, so an old
     * subarea is never combined with the new compartment; the spinner stays disabled until
     * SubareaDataSetObserver sees items.
     */
    private void setSelectedCompartment(String compartmentAdress){
        if(!StringUtils.equals(selectedCompartment, compartmentAdress)){
            selectedCompartment = compartmentAdress;
            subareaValue.setEnabled(false);
            setSelectedSubarea(StringUtils.EMPTY);
            subareaValue.setSelection(0);
            subareaDataAdapter.fillDataForCompartment(getSelectedForestRangeAdress(), selectedCompartment);
        }
    }

    /**
     * Records are compared by reference; a different range enables search only if it is non-null,
     * sets the compartment to an empty string (which in turn clears the subarea), and then refills
     * the compartments for the new range's address.
     */
    private void setSelectedForestRange(ForestRangeRecord forestRange){
        if(selectedForestRange != forestRange){
            selectedForestRange = forestRange;
            boolean hasForestRange = selectedForestRange != null;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasForestRange);
            compartmentValue.setEnabled(false);
            subareaValue.setEnabled(false);
            setSelectedCompartment(StringUtils.EMPTY);
            compartmentValue.setSelection(0);
            compartmentDataAdapter.fillDataWithForestRange(getSelectedForestRangeAdress());
        }
    }

    /**
     * Only stores the value; the caller refreshes the address text.
     */
    private void setSelectedSubarea(String subAreaAdress){
        if (!StringUtils.equals(selectedSubarea, subAreaAdress)){
            selectedSubarea = subAreaAdress;
        }
    }

    /**
     * Searches the deepest chosen level, and selectedForestRange is non-null here because the
     * button is enabled only then. With range R and no compartment, only R's address is passed;
     * with compartment 12 and no subarea, the displayed text "R-12" is passed to the compartment
     * search; with a subarea, the full displayed text is passed.
     */
    private void startSearchForObjects() {
        Log.i(TAG, "startSearchForObjects");
        if(StringUtils.isNullOrEmpty(selectedCompartment)){
            startSearchForForestRangeGeometry(selectedForestRange.adress);
        } else if(StringUtils.isNullOrEmpty(selectedSubarea)){
            startSearchForCompartmentGeometry(adressForestValue.getText().toString());
        } else{
            startSearchForSubareaGeometry(adressForestValue.getText().toString());
        }
    }


    private class ButtonOnClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Cancel closes the dialog; the positive branch runs the same search as the click
            // handler set in onShow.
            if (DialogInterface.BUTTON_NEGATIVE == i){
                dismiss();
            }
            else if (DialogInterface.BUTTON_POSITIVE == i) {
                startSearchForObjects();
            }
        }

    }


    /**
     * Runs on the UI thread from onPostExecute. A non-null result replaces the map selection or
     * clears it when empty, redraws the map and closes the dialog; a null or empty result also
     * shows the "no results" toast, and a null result leaves the dialog open.
     */
    private static void handleSearchResults(AdressSearchResult result, AdressForestSearchDialog activity){
        if(result != null){

            MapComponent mapComponent = MapComponent.getInstance();

            final SelectionLayerManager selectionLayerManager = mapComponent.getSelectionLayerManager();

            if (result.isEmpty()) {
                selectionLayerManager.clearSelection();
            } else {
                // The selection is applied by id, and the map zooms to its extent only if it
                // actually holds geometry; GPS tracking is then turned off while localization is
                // on.
                selectionLayerManager.setRecordSelection(result.selectionInfo.selectionId);
                if (!selectionLayerManager.isSelectionEmpty()){
                    mapComponent.setMapExtent(selectionLayerManager.getSelectionExtent(), -1);
                    if(mapComponent.getGpsComponent().isLocalizationEnabled()){
                        mapComponent.getGpsComponent().setTrackingEnabled(false);
                    }
                }
            }
            mapComponent.invalidateMapView();

            activity.dismiss();
        }
        if(result == null || result.isEmpty()) {
            Toast.makeText(activity.getActivity(), R.string.adress_forest_search_results_empty, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The task is stored before it starts so getAsyncTask already returns it while it runs. From
     * API 11 it runs on the thread pool instead of the serial default executor, and older versions
     * use plain execute.
     */
    @TargetApi(11)
    private void startSearchForForestRangeGeometry(String forestRangeAdress){
        SearchForForestRangeGeometry searchForestRangeGeometryAsyncTask = new SearchForForestRangeGeometry(this);
        asyncTask = searchForestRangeGeometryAsyncTask;
        if (Build.VERSION.SDK_INT >= 11){
            searchForestRangeGeometryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, forestRangeAdress);
        }else{
            searchForestRangeGeometryAsyncTask.execute(forestRangeAdress);
        }
    }


    /**
     * The compartment task is given the full displayed address, used as a prefix for the match.
     */
    @TargetApi(11)
    private void startSearchForCompartmentGeometry(String adressForestPrefix){
        GetRecordSelectionInfo searchRecordSelectionInfoAsyncTask = new GetRecordSelectionInfo(this);
        asyncTask = searchRecordSelectionInfoAsyncTask;
        if (Build.VERSION.SDK_INT >= 11){
            searchRecordSelectionInfoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adressForestPrefix);
        }else{
            searchRecordSelectionInfoAsyncTask.execute(adressForestPrefix);
        }
    }

    @TargetApi(11)
    private void startSearchForSubareaGeometry(String adressForestPrefix){
        SearchForSubareaGeometry searchForSubareaGeometry = new SearchForSubareaGeometry(this);
        asyncTask = searchForSubareaGeometry;
        if(Build.VERSION.SDK_INT >= 11){
            searchForSubareaGeometry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adressForestPrefix);
        } else {
            searchForSubareaGeometry.execute(adressForestPrefix);
        }
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSqlLiteral(String value){
        // For example, a'b becomes a''b, so the quote cannot end the literal early.
        return value == null ? null : value.replace("'", "''");
    }


    private static RecordSelectionInfo createSelectionForForestRangeGeometry(final String forestRangeAdress, final AdressForestSearchDialog activity){
        // SUBSTR is 1-based, so this compares the first 10 characters of adr_les with the range
        // address, and only a 10-character range address can match.
        final String filterExpr = String.format("SUBSTR(adr_les, 1, 10)='%s'", escapeSqlLiteral(forestRangeAdress));
        List<Long> selectionIds = AMLDatabase.getInstance().getLongColumnValues(LES_POL_TABLE, ID_ADRES_COLUMN, filterExpr);
        final String selectionDescription = activity.getString(R.string.adress_forest_search_selection_description) + forestRangeAdress;
        // Registers a selection over all matching ids with the count taken from the id list; the
        // info returned by the service, possibly null, is what the task passes on.
        RecordSelectionInfo recordSelectionInfo = RecordSelectionServiceFactory.getInstance().getService().addSelection(
                new RecordSelectionInfo(null, LES_POL_TABLE, ID_ADRES_COLUMN, DEFAULT_FOREST_CRS, null, selectionDescription, selectionIds.size(), null, null),
                selectionIds);

        return recordSelectionInfo;
    }

    private static RecordSelectionInfo createSelectionForCompartmentGeometry(final String adressForestPrefix, final AdressForestSearchDialog activity){
        // %% gives a literal %, so for the prefix R-12 the filter is adr_les LIKE 'R-12%' and
        // matches every row whose address starts with it.
        final String filterExpr = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(adressForestPrefix));

        List<Long> selectionIds = AMLDatabase.getInstance().getLongColumnValues(ODDZ_POL_TABLE, ID_ADRES_COLUMN, filterExpr);
        final String selectionDescription = activity.getString(R.string.adress_forest_search_selection_description) + adressForestPrefix;
        RecordSelectionInfo recordSelectionInfo = RecordSelectionServiceFactory.getInstance().getService().addSelection(
                new RecordSelectionInfo(null, ODDZ_POL_TABLE, ID_ADRES_COLUMN, DEFAULT_FOREST_CRS, null, selectionDescription, selectionIds.size(), null, null),
                selectionIds);
        return recordSelectionInfo;
    }

    private static RecordSelectionInfo createSelectionForSubareaGeometry(final String adressForestPrefix, final AdressForestSearchDialog activity){
        final String filterExpr = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(adressForestPrefix));

        List<Long> selectionIds = AMLDatabase.getInstance().getLongColumnValues(WYDZ_POL_TABLE,
                ID_ADRES_COLUMN, filterExpr);
        final String selectionDescription =
                activity.getString(R.string.adress_forest_search_selection_description) +
                        adressForestPrefix;
        RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
        // Unlike the other two levels, this one clears the service's existing selections before
        // adding the new one.
        selectionService.clearSelection();
        RecordSelectionInfo selectionInfo = selectionService.addSelection(
                new RecordSelectionInfo(null, WYDZ_POL_TABLE, ID_ADRES_COLUMN, DEFAULT_FOREST_CRS,
                        null, selectionDescription, selectionIds.size(), null, null), selectionIds);

        return selectionInfo;
    }


    /**
     * Joins the chosen levels with '-', for example R, R-12 or R-12-a; a subarea is added only
     * when a compartment is set, and no range gives an empty text.
     */
    private void updateAdressForestValue(){
        StringBuilder adressForestStrBld = new StringBuilder();
        if(selectedForestRange != null){
            adressForestStrBld.append(selectedForestRange.adress);
            if(!StringUtils.isNullOrEmpty(selectedCompartment)){
                adressForestStrBld.append('-');
                adressForestStrBld.append(selectedCompartment);
                if(!StringUtils.isNullOrEmpty(selectedSubarea)){
                    adressForestStrBld.append('-');
                    adressForestStrBld.append(selectedSubarea);
                }
            }
        }
        adressForestValue.setText(adressForestStrBld.toString());
    }

    /**
     * Lets a retained task be pointed at the dialog instance that replaced the one that started
     * it.
     */
    public interface AsyncTaskConfigChange{
        void setActivity(AdressForestSearchDialog activity);
    }

    /**
     * One listener serves all three spinners, told apart by identity, and always refreshes the
     * address text afterwards so it matches the new state.
     */
    private class AdapterViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if(adapterView == forestRangeValue){
                setSelectedForestRange((ForestRangeRecord) forestRangeValue.getSelectedItem());
            }
            else if(adapterView == compartmentValue){
                setSelectedCompartment((String)compartmentValue.getSelectedItem());
            }
            else if(adapterView == subareaValue){
                setSelectedSubarea((String)subareaValue.getSelectedItem());
            }
            updateAdressForestValue();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Searches the range table. doInBackground runs the database work off the UI thread, and
     * onPostExecute skips the result handling once the task has been cancelled.
     */
    private static class SearchForForestRangeGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange{
        private AdressForestSearchDialog activity;

        public SearchForForestRangeGeometry(AdressForestSearchDialog activity){
            this.activity = activity;
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... strings) {
            // Uses the dialog's getString, so the dialog held in activity must still be attached
            // when the task runs.
            return createSelectionForForestRangeGeometry(strings[0], activity);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo recordSelectionInfo) {
            if(!isCancelled()){
                handleSearchResults(new AdressSearchResult(recordSelectionInfo), activity);
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Searches the compartment table for the given prefix, and falls back to the subarea table
     * when the service returns no selection info.
     */
    private static class GetRecordSelectionInfo extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange{
        private AdressForestSearchDialog activity;

        public GetRecordSelectionInfo(AdressForestSearchDialog activity) {
            this.activity = activity;
        }


        @Override
        protected RecordSelectionInfo doInBackground(String... strings) {
            RecordSelectionInfo result;
            result = createSelectionForCompartmentGeometry(strings[0], activity);
            if (result == null) {
                result = createSelectionForSubareaGeometry(strings[0], activity);
            }
            return result;
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo recordSelectionInfo) {
            if(!isCancelled()){
                handleSearchResults(new AdressSearchResult(recordSelectionInfo), activity);
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Searches the subarea table with the full displayed address as the prefix.
     */
    private static class SearchForSubareaGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AsyncTaskConfigChange{
        private AdressForestSearchDialog activity;


        public SearchForSubareaGeometry(AdressForestSearchDialog activity) {
            this.activity = activity;
        }


        @Override
        protected RecordSelectionInfo doInBackground(String... strings) {
            return createSelectionForSubareaGeometry(strings[0], activity);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo recordSelectionInfo) {
            if(!isCancelled()){
                handleSearchResults(new AdressSearchResult(recordSelectionInfo), activity);
            }
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Called when the compartment adapter reports a change, so the spinner's enabled state follows
     * its item count.
     */
    private class CompartmentDataSetObserver extends DataSetObserver{
        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterCompartmentDataAdapterChanged();
        }
    }

    /**
     * Same as CompartmentDataSetObserver, but for the subarea adapter and spinner.
     */
    private class SubareaDataSetObserver extends DataSetObserver{
        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterSubareaDataAdapterChanged();
        }
    }

    /**
     * Enabled only if at least one compartment is loaded; zero items disables the spinner.
     */
    private void updateAfterCompartmentDataAdapterChanged(){
        boolean hasCompartments = compartmentDataAdapter.getCount() > 0;
        compartmentValue.setEnabled(hasCompartments);
    }

    /**
     * Enabled only if at least one subarea is loaded.
     */
    private void updateAfterSubareaDataAdapterChanged(){
        boolean hasSubareas = subareaDataAdapter.getCount() > 0;
        subareaValue.setEnabled(hasSubareas);
    }
}
