/*
 * Shows the maps stored in the database as a list in a dialog, ordered by their order key, with
 * the row whose id equals selectedMapId highlighted. Tapping a row passes that map's id to the
 * host activity through MapPickerDialogListener and closes the dialog. An optional add button
 * opens MapLayerConfigActivity instead. A remove button on alterable maps asks for confirmation,
 * deletes the map in a background task and then reloads the list. The host activity must be an
 * MLasMainActivity and must also implement MapPickerDialogListener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.LayerRemover;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.ScreenOrientationHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapPickerFragment extends DialogFragment implements View.OnClickListener {


    static final boolean DEBUG = false;
    final static public String TAG = MapPickerFragment.class.getSimpleName();

    /**
     * Bundle keys used both for the creation arguments and for the saved instance state, so a
     * recreated dialog reads back the same flags.
     */
    public static final String SHOW_ADD_MAP_BTN_KEY = "showAddMapBtn";
    public static final String SELECTED_MAP_ID_KEY = "selectedMapId";
    private ListView lv;
    /**
     * Id of the map to highlight. It is read as -1 when the bundle lacks the key.
     */
    private int selectedMapId;
    private boolean showAddMapBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_picker, container, false);

        lv = (ListView) view.findViewById(R.id.listView1);
        lv.setOnItemClickListener(mapSelectionListener);
        getDialog().setTitle(R.string.map_menu_mapPicker);

        // The list is filled before selectedMapId is read below. Rows are only drawn at layout,
        // after this method returns, so the highlight still sees the id read from the arguments.
        loadMapList();

        Bundle args;

        // After recreation the saved state is used instead of the arguments, because
        // onSaveInstanceState writes both keys back.
        if(savedInstanceState == null)
            args = getArguments();
        else
            args = savedInstanceState;

        showAddMapBtn = false;

        if(args != null) {
            showAddMapBtn = args.getBoolean(SHOW_ADD_MAP_BTN_KEY, false);
            selectedMapId = args.getInt(SELECTED_MAP_ID_KEY,-1);
        }

        // Without the flag the add button is removed from the layout rather than left inactive.
        // The close button is wired in every case.
        if(!showAddMapBtn) {
            view.findViewById(R.id.map_picker_add).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.map_picker_add).setOnClickListener(this);
        }
        view.findViewById(R.id.map_picker_close).setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SHOW_ADD_MAP_BTN_KEY, showAddMapBtn);
        outState.putInt(SELECTED_MAP_ID_KEY, selectedMapId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        lv.setAdapter(null);
        super.onDetach();
    }

    /**
     * Queries all maps and installs a fresh adapter. It is called once at creation and again after
     * each removal. It returns without changes when there is no activity or no database helper,
     * and it logs an SQLException, leaving the current list as it was.
     */
    private void loadMapList() {
        try {
            if(getActivity() == null) return;
            try {
                MLasMainActivity mLasActivity = (MLasMainActivity)getActivity();
                if(mLasActivity.getHelper() == null) return;

                Dao<Map,Integer> mapDao = mLasActivity.getHelper().getDaoFor(Map.class);

                List<Map> maps = mapDao.queryBuilder().orderBy("order_key", true).query();
                MapsAdapter mapAdapter = new MapsAdapter(getActivity(), maps);
                lv.setAdapter(mapAdapter);
            } catch (ClassCastException e) {
                // A host of the wrong type is reported as an IllegalStateException instead of a
                // raw cast failure.
                throw new IllegalStateException("MapPicker must be attached to MLasMainActivity");
            }
        } catch (SQLException e) {
            Log.e(TAG,"Cannot load map list: "+e.getMessage());
        }
    }


    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static public class ViewHolder {
        public TextView title;
        public TextView description;
        public ImageButton removeBtn;
    }

    private class MapsAdapter extends ArrayAdapter<Map> {

        public MapsAdapter(Context context, List<Map> maps) {
            // The list is added with addAll after the super call rather than passed to the super
            // call.
            super(context, R.layout.list_item_map);
            addAll(maps);
        }

        @TargetApi(16)
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row keeps the visibility, background and listener of the map it showed
            // before, so every branch below sets these again.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_map, parent, false);
                holder.title = (TextView)convertView.findViewById(R.id.item_title);
                holder.description = (TextView)convertView.findViewById(R.id.item_description);
                holder.removeBtn = (ImageButton) convertView.findViewById(R.id.remove);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            Map map = getItem(position);
            holder.title.setText(map.getName());

            if(StringUtils.isNullOrEmpty(map.getDescription())) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(map.getDescription());
            }

            //jezeli api jest w wersji JellyBean
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // getId() yields an Integer that is unboxed here for the comparison with
                // selectedMapId. For example, id 3 with selectedMapId 3 gets the selected
                // background, and other rows get null, which clears a background left on a
                // recycled row.
                convertView.setBackground(map.getId() == selectedMapId ? getResources().getDrawable(R.drawable.selected_background_colordrawable) : null);
            } else {
                convertView.setBackgroundDrawable(map.getId() == selectedMapId ? getResources().getDrawable(R.drawable.selected_background_colordrawable) : null);
            }

            if(map.isAlterable()) {
                holder.removeBtn.setVisibility(View.VISIBLE);
                //przycisk nie moze przejmowac fokusu wiersza listy
                holder.removeBtn.setFocusable(false);
                // A new listener is attached on each bind so that the button acts on the map now
                // in this row, not on one from an earlier use of the row.
                holder.removeBtn.setOnClickListener(new MapRemoverListener(map));
            } else {
                holder.removeBtn.setVisibility(View.GONE);
            }

            return convertView;
        }


    }

    //nasluchuj wybranie mapy z listy
    private AdapterView.OnItemClickListener mapSelectionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast assumes the activity implements the interface.
            MapPickerDialogListener mapPickerListener = (MapPickerFragment.MapPickerDialogListener) getActivity();
            // The item comes from the adapter by position, so it is the Map bound to the tapped
            // row.
            Map selectedMap = (Map) parent.getItemAtPosition(position);
            mapPickerListener.onFinishMapPickerDialog(selectedMap.getId());
            dismiss();
        }
    };

    //interface dzieki ktoremu activity moze rejestrowac callbacki
    public interface MapPickerDialogListener {
        void onFinishMapPickerDialog(int mapId);
    }

    @Override
    public void onClick(View v) {
        // Both dialog buttons share this listener and are told apart by view id.
        if(v.getId() == R.id.map_picker_close) {
            dismiss();
        } else if(v.getId() == R.id.map_picker_add) {
            Intent newMapConfig = new Intent(getActivity(), MapLayerConfigActivity.class);
            // The extra tells the config activity that a new map is requested.
            newMapConfig.putExtra("newMapRequest",true);
            // The result goes to the activity, not to this fragment, under MLasMainActivity.LAYERS_REQUEST_CODE.
            getActivity().startActivityForResult(newMapConfig, MLasMainActivity.LAYERS_REQUEST_CODE);
            dismiss();
        }
    }

    private class MapRemoverListener implements View.OnClickListener {
        private Map map;

        public MapRemoverListener(Map map) {
            this.map = map;
        }

        @Override
        public void onClick(View v) {
            //jezeli mapa jest wybrana - nie mozna usunac...
            if(map.getId().equals(AppProperties.getInstance().getSelectedMapId())) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.map_remove_current), Toast.LENGTH_SHORT).show();
            } else {
                String removeMapMsgTemplate = getString(R.string.map_remove_message);
                // The map name is put into the message template, and the result is then rendered
                // as HTML so markup in the template shows in the dialog.
                String removeMapMsg = String.format(Locale.ENGLISH, removeMapMsgTemplate, map.getName());
                //pytaj o potwierdzenie
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.map_remove_title))
                    .setMessage(Html.fromHtml(removeMapMsg))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new RemoveMapTask(map).execute();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null);
                dialogBuilder.show();

            }
        }
    }

    /**
     * Deletes one map off the main thread. Screen rotation is locked and a progress dialog is
     * shown from onPreExecute until onPostExecute, which reloads the list and unlocks rotation
     * again.
     */
    private class RemoveMapTask extends AsyncTask<Void,Void,Boolean> {
        private final Map map;
        // the picker's activity, which the task still uses if the picker is closed meanwhile
        private MLasMainActivity activity;
        private ProgressInfoDialogFragment progressDialog;

        RemoveMapTask(Map map) {
            this.map = map;
        }

        @Override
        protected void onPreExecute() {
            // The activity is captured on the main thread before the background work starts, and
            // both doInBackground and onPostExecute use this reference.
            activity = (MLasMainActivity) getActivity();
            //zablokuj obrot ekranu
            ScreenOrientationHelper.lockScreenOrientation(activity);
            progressDialog = new ProgressInfoDialogFragment();
            String removingMapTemplate = activity.getString(R.string.removing_map);
            progressDialog.setProgressInfo(String.format(removingMapTemplate, map.getName()));
            progressDialog.show(activity.getFragmentManager(), "progress");
        }

        @Override
        protected void onPostExecute(Boolean removed) {
            // dismissAllowingStateLoss is used because the task may end after the activity has
            // saved its state, when a plain dismiss would throw.
            progressDialog.dismissAllowingStateLoss();
            if (!removed) {
                Toast.makeText(activity, activity.getString(R.string.error_removing_map), Toast.LENGTH_SHORT).show();
            }
            //przeladuj liste map
            loadMapList();
            //pozwol na obrot ekranu
            ScreenOrientationHelper.unlockScreenOrientation(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //usuwacz danych
            LayerRemover layerRemover = new LayerRemover();
            // Only an SQLException is turned into a false result that shows the error toast. Any
            // other exception is not caught here.
            try {
                layerRemover.removeMap(activity.getHelper(), map);
                return true;
            } catch (SQLException e) {
                return false;
            }
        }
    }


}
