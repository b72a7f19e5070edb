/*
 * Shows the goto points kept by the map's GotoPointMapComponent as a list in a dialog. The list
 * has actions to add a point by coordinates or from the last GPS fix, show or hide all points or
 * one point, select and center a point, edit its description, remove it and share it.
 * onCreateDialog fetches the component, wires the views and registers a list-change listener.
 * onDestroyView unregisters that listener, refreshes the map and dismisses the secondary dialog it
 * tracks. Every list change rebuilds the adapter from the component's current list and recomputes
 * the state of the all-visible checkbox, while each row keeps its per-point state in a
 * GotoPointItemView stored as the row's view tag.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotopoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.amldata.gotopoint.MLasGotoPoint;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.views.ShowContentDescriptoinOnLongClick;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent.OnPointListChangeListener;

/**
 * Wyświetla dialog z listą wszystkich zdefiniowanych punktów goto.
 *
 * Użycie w menu:
 * <pre>
 * item.setOnMenuItemClickListener(new OnMenuItemClickListener() {
 *    public boolean onMenuItemClick(MenuItem item) {
 *       GotoPointListDialog dialog = new GotoPointListDialog();
 *       dialog.show(getFragmentManager(), GotoPointListDialog.TAG);
 *       return true;
 *    }
 * });
 * </pre>
 *
 */
public class GotoPointListDialog extends DialogFragment {

   /**
    * Tag under which the fragment is shown through a FragmentManager, as in the class usage
    * example.
    */
   public static final String TAG = GotoPointListDialog.class.getSimpleName();
   private final static boolean DEBUG = false;

   /**
    * View references are assigned only in onCreateDialog, and the helper methods below dereference
    * them, so those methods must not run before the dialog is created.
    */
   private View addPointCoords;
   private View addPointFromGps;
   private CheckBox allVisibleCheckBox;
   private ListView pointsListView;
   private GotoPointArrayAdapter pointsListAdapter;
   private View pointsContainer;

   /**
    * Cached result of comparing the visible point count with the total count; the checkbox
    * listener keeps restoring the box to this value.
    */
   private boolean allVisibilityChecked = false;
   /**
    * The single secondary AlertDialog (remove all or visibility options) currently shown; it is
    * dismissed before another one opens and when the view is destroyed, so at most one stays
    * tracked.
    */
   private Dialog lastDialog = null;
   /**
    * Słuchacz na kliknięcie w punkt listy.
    */
   private final OnItemClickListener pointsListViewOnItemClick = new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Shows the item's text followed by its position, e.g. an item at position 2 gives text
         // ending in ":2".
         Toast.makeText(view.getContext(),parent.getItemAtPosition(position).toString()+":"+position, Toast.LENGTH_SHORT).show();
      }
   };

   /**
    * Słuchacz na kliknięcie na opcję dodania punktu.
    */
   private final OnClickListener addPointViewOnClickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
         // Both add-point views share this listener, so the action is chosen by the id of the
         // clicked view.
         if (v.getId() == R.id.goto_point_list_add_point_coords) {
            showAddPointCoordsDialog();
         } else if (v.getId() == R.id.goto_point_list_add_point_from_gps){
            // The boolean result is ignored here; addPointFromGpsLocation reports its own failures
            // with toasts.
            addPointFromGpsLocation(v.getContext());
         }
      }
   };
   /**
    * Słuchaczna kliknięcie na opcje usunięcia wszystkich punktów.
    */
   private final OnClickListener allRemoveOnClickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
         // With no points, the method returns false and shows no dialog at all.
         showRemoveAllPointsDialog();
         // nie ma znaczenia czy usuniecie punktow powiodlo się
      }
   };

   /**
    * Słuchacz zmiany stanu pola wyboru widoczności wszystkich punktów - przywraca stan wynikający z widoczności punktów.
    */
   private final OnCheckedChangeListener allVisibleOnCheckChangedListener = new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
         // Any change of check state, from a tap or from setChecked, is reverted to the cached
         // aggregate value. CompoundButton only notifies when the state really changes, so setting
         // the same value does not loop.
         allVisibleCheckBox.setChecked(allVisibilityChecked);
      }
   };

   /**
    * Słuchacz na kliknięcie opcji wyświetlania punktów - wyświetl dialog.
    */
   private final OnClickListener allVisibleOnClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
         // The tap that reaches this listener has already been reverted by the change listener;
         // the actual change is made through the options dialog.
         showVisibilityOptions();
      }
   };

   /**
    * Słuchacz na zmiane listy punktow goto.
    */
   private final OnPointListChangeListener onPointListChangeListener = new OnPointListChangeListener() {

      @Override
      public void onPointListChange() {
         // Rebuilds the list and the all-visible state whenever the component reports a change to
         // its point list.
         updatePointsListViewAdapter();
      }
   };

   /**
    * Obtained from the MapComponent singleton in onCreateDialog; it stays null before that.
    */
   private GotoPointMapComponent gotoPointComponent = null;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // Pobierz referencję do obiektu zarządzającego punktami goto na mapie
      gotoPointComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);
      // Stwórz widok
      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent because AlertDialog supplies the container through setView.
      View view = inflater.inflate(R.layout.goto_point_list_dialog, null);
      addPointCoords = view.findViewById(R.id.goto_point_list_add_point_coords);
      addPointCoords.setOnClickListener(addPointViewOnClickListener);
      // A long click shows the view's content description as a hint; the same handler is reused
      // for every action view.
      addPointCoords.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
      addPointFromGps = view.findViewById(R.id.goto_point_list_add_point_from_gps);
      addPointFromGps.setOnClickListener(addPointViewOnClickListener);
      addPointFromGps.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
      allVisibleCheckBox = (CheckBox) view.findViewById(R.id.goto_point_list_all_visible);
      allVisibleCheckBox.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
      // Both listeners are needed: on a tap, CompoundButton toggles first, so the change listener
      // reverts the state, and the click listener then opens the visibility options.
      allVisibleCheckBox.setOnCheckedChangeListener(allVisibleOnCheckChangedListener);
      allVisibleCheckBox.setOnClickListener(allVisibleOnClickListener);
      View allRemove = view.findViewById(R.id.goto_point_list_all_remove);
      allRemove.setOnClickListener(allRemoveOnClickListener);
      allRemove.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
      pointsContainer = view.findViewById(R.id.goto_point_list_points_container);
      pointsListView = (ListView) view.findViewById(R.id.goto_point_list_points);
      pointsListView.setOnItemClickListener(pointsListViewOnItemClick);
      // Must run after gotoPointComponent, pointsContainer, pointsListView and allVisibleCheckBox
      // are assigned above, because the method reads all of them.
      updatePointsListViewAdapter();
      builder.setTitle(R.string.goto_point_list_dialog_title);
      // Dodaj słuchacza zmiany punktu goto
      gotoPointComponent.addOnPointListChangeListener(onPointListChangeListener);
      // A null listener makes the neutral button only close the dialog.
      builder.setNeutralButton(R.string.close, null);
      builder.setView(view);
      final AlertDialog dialog = builder.create();
      // Lets the user close the list by tapping outside it, in addition to the neutral button.
      dialog.setCanceledOnTouchOutside(true);
      return dialog;
   }

   @Override
   public void onDestroyView() {
      // Usuń słuchacza zmiany na liście punktów
      gotoPointComponent.removeOnPointListChangeListener(onPointListChangeListener);
      // Redraws points on the map after the list closes, so visibility and selection changes made
      // here take effect.
      gotoPointComponent.refreshPointsOnMap();
      
      // Keeps a secondary dialog from outliving this fragment.
      if(lastDialog != null) {
         lastDialog.dismiss();
         lastDialog = null;
      }
      
      // The superclass call comes last, after the listener has been removed and the secondary
      // dialog dismissed.
      super.onDestroyView();
   }   
   
   /**
    * Pokazuje dialog dodawania punktu, o ile możliwe jest dodanie nowego punktu.
    */
   private void showAddPointCoordsDialog() {
      // When the component refuses a new point, nothing is shown and the click has no visible
      // effect here.
      if (gotoPointComponent.checkIfNewPointCanBeAdded()) {
         FragmentManager fm = getFragmentManager();
         FragmentTransaction transaction = fm.beginTransaction();
         // Tworzy DialogFragment
         GotoPointAddCoordsDialog addCoordsDialog = new GotoPointAddCoordsDialog();
         // Wyświetl DialogFragment
         transaction.add(addCoordsDialog, GotoPointAddCoordsDialog.TAG);
         // Commits even if the activity state has already been saved, accepting that this dialog
         // may then be lost on restore.
         transaction.commitAllowingStateLoss();
      }
   }

   /**
    * Przelicza listę wyświetlanych punktów goto.
    */
   private void updatePointsListViewAdapter() {
      final List<MLasGotoPoint> gotoPoints = gotoPointComponent.getGotoPointsList();
      // A fresh adapter is built on every call, wrapping the list exactly as the component returns
      // it.
      pointsListAdapter = new GotoPointArrayAdapter(gotoPoints);
      pointsListView.setAdapter(pointsListAdapter);
      // By być może nie wyświetlać pustego kontenera
      pointsContainer.setVisibility(gotoPoints.size() > 0 ? View.VISIBLE : View.GONE);
      // The aggregate checkbox is recomputed after each rebuild, because adding or removing points
      // changes the counts.
      updateAllVisibilityChecked();
   }

   private void updateAllVisibilityChecked() {
      // Example: 3 visible of 3 gives true, 2 of 3 gives false, and 0 of 0 also gives true.
      allVisibilityChecked = gotoPointComponent.getVisiblePointCount() == gotoPointComponent.getGotoPointsCount();
      // This setChecked fires allVisibleOnCheckChangedListener, which sets the same value again
      // and causes no further change.
      allVisibleCheckBox.setChecked(allVisibilityChecked);
   }

   private void editPointDescription(int pointId) {
      // Both the description dialog and its fragment handling are left to the component.
      gotoPointComponent.showEditPointDescriptionDialog(getFragmentManager(), pointId);
   }

   private void removeGotoPoint(int gotoPointId) {
      if (gotoPointComponent != null) {
         // The callback rebuilds the list after the component has handled the removal confirmed in
         // its dialog.
         gotoPointComponent.showRemovePointDialog(gotoPointId, new Runnable() {

            @Override
            public void run() {
               updatePointsListViewAdapter();
            }
         });
      }
   }

   /**
    * Ustawia widczność wszystkich punktów.
    * @param visible określa czy ustawić je na widoczne, czy nie.
    */
   private void setAllPointsVisible(boolean visible) {
      // The whole visibility change is delegated to the component.
      gotoPointComponent.setAllPointsVisibility(visible);
   }

   /**
    * Ustawia widoczność punktu goto
    * @param gotoPointId identyfikator punktu goto
    */
   private void setPointVisible(int gotoPointId, boolean visible) {
      if (gotoPointComponent != null) {
         // After one point changes, the aggregate checkbox is recomputed, e.g. hiding one of 3
         // visible points sets it to false.
         gotoPointComponent.setPointVisibility(gotoPointId, visible);
         updateAllVisibilityChecked();
      }
   }
   /**
    * Wyświetla dialog usunięcia wszystkich punktów. Usunięcie powiedzie się, o ile istnieje odpowiednio wiele punktów goto.
    * @return <code>false</code> w przypadku braków punktów goto.
    */
   public boolean showRemoveAllPointsDialog() {
      boolean result;
      final int count = gotoPointComponent.getGotoPointsCount();
      // With zero points, no confirmation is shown and false is returned.
      if (count == 0) {
         result = false;
      } else {
         // Closes any other tracked dialog first, so only one secondary dialog is open at a time.
         if(lastDialog != null) {
            lastDialog.dismiss();
            lastDialog = null;
         }
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setIcon(R.drawable.ic_action_warning).
         setTitle(R.string.dialog_title_remove).
         setMessage(R.string.goto_point_tool_question_remove_all_points).
         setNegativeButton(R.string.cancel, null).
         setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Removal happens only after the positive button is pressed.
               gotoPointComponent.removeAllPoints();
               lastDialog = null;               
            }
         });         
         final AlertDialog dialog = builder.create();
         dialog.setCanceledOnTouchOutside(true);
         dialog.show();
         lastDialog = dialog;
         
         // True means the confirmation was shown, not that points were removed.
         result = true;
      }
      return result;
   }

   /**
    * Wyświetla dialog wybory, czy ukryć czy pokazać wszystkie punkty.
    */
   private void showVisibilityOptions() {
      // Any earlier tracked dialog is closed before the options appear.
      if(lastDialog != null) {
         lastDialog.dismiss();
         lastDialog = null;
      }
      // The order of the items matters: index 0 is "all visible" and index 1 is "all hidden", and
      // the click handler below matches on these indexes.
      final CharSequence[] items = new String[]{
            getString(R.string.goto_point_list_all_points_visible),
            getString(R.string.goto_point_list_all_points_hidden),
      };
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.goto_point_list_all_points_visibility_title);
      builder.setItems(items, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // Any other index leaves visibility unchanged.
            if (which == 0) {
               setAllPointsVisible(true);
            } else if (which == 1){
               setAllPointsVisible(false);
            }
            // Choosing an item closes the dialog, so the reference is cleared.
            lastDialog = null;
         }
      });
      final AlertDialog dialog = builder.create();
      dialog.setCanceledOnTouchOutside(true);
      dialog.show();
      // Stored so that the next secondary dialog or onDestroyView can dismiss it.
      lastDialog = dialog;
   }
   /**
    * Punkt GPS na punkt goto.
    * @param context
    * @return true jeśli dodanie się powiedzie, przeciwnie false.
    */
   private boolean addPointFromGpsLocation(Context context){
      boolean result = false;
      final GpsMapComponent gpsComponent = MapComponent.getInstance().getGpsComponent();
      // Localization must be enabled before a packet is read; otherwise a long toast explains why
      // nothing was added.
      if (!gpsComponent.isLocalizationEnabled()) {
         Toast.makeText(context, R.string.goto_point_list_warning_gps_location_is_disabled, Toast.LENGTH_LONG).show();
      } else {
         // The packet's longitude and latitude are passed to the component in that order, as WGS84
         // coordinates.
         final GpsPacketData gpsPacket = gpsComponent.getLastGpsPacket();
         if (!gpsComponent.isValidLocationPacket(gpsPacket, true)) {
            // A packet rejected by the GPS component's check adds no point.
            Toast.makeText(context, R.string.goto_point_list_warning_gps_location_packet_is_invalid, Toast.LENGTH_LONG).show();
         } else {
            // tworzenie punktu goto
            result = gotoPointComponent.addRealCoords(SpatialReferenceSystem.WGS84, gpsPacket.longitude, gpsPacket.latitude);
         }
      }
      // The result is true only when both checks pass and the component accepts the coordinates.
      return result;
   }   
   /**
    * Klasa reprezentująca pojedynczy wiersz punktu goto.
    */
   private class GotoPointItemView {

      /**
       * Rebound whenever the row is recycled for another point.
       */
      private Integer gotoPointId;
      /**
       * True only while updateIsVisible sets the checkbox, so the change listener can skip changes
       * that do not come from the user.
       */
      private boolean isVisibleLocked = false;
      /**
       * Whether the point's geometry fits the selected map reference system; when false, selecting
       * a point or making it visible is refused with a warning.
       */
      private boolean enabled;
      private final TextView title;
      private final CheckBox isVisible;
      private final ImageButton changeSelection;
      private final ImageButton shareButton;

      /**
       * The listener fields declared below are instance initializers, so they are already set when
       * this constructor body runs.
       */
      public GotoPointItemView(Integer gotoPointId, TextView title, CheckBox isVisible, ImageButton changeSelection,
            ImageButton shareButton, View editDescription, ImageButton remove, boolean enabled) {
         this.gotoPointId = gotoPointId;
         this.title = title;
         this.isVisible = isVisible;
         this.changeSelection = changeSelection;
         this.shareButton = shareButton;
         this.enabled = enabled;
         // The initial state is applied before the checkbox listener is attached.
         updateIsVisible();
         updateIsSelected();
         changeSelection.setOnClickListener(gotoPointClickListener);
         editDescription.setOnClickListener(gotoPointClickListener);
         remove.setOnClickListener(gotoPointClickListener);
         shareButton.setOnClickListener(gotoPointClickListener);
         isVisible.setOnCheckedChangeListener(isVisibleCheckedChangeListener);
         // rejestrator pokazywania podpowiedzi
         changeSelection.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
         editDescription.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
         remove.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
         isVisible.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
         shareButton.setOnLongClickListener(ShowContentDescriptoinOnLongClick.getInstance());
      }

      /**
       * Ustawia identyfikator punktu, który reprezentuje ten item listy.
       */
      public void setGotoPointId(Integer pointId) {
         // After rebinding, the checkbox is refreshed for the new point.
         this.gotoPointId = pointId;
         updateIsVisible();
      }

      /**
       * Only stores the flag; the listeners read it on the next interaction.
       */
      public void setGotoEnabled(boolean enabled) {
         this.enabled = enabled;
      }

      /**
       * Przeliczanie czy ten punkt powinien byc zaznaczony czy nie.
       */
      public void updateIsSelected() {
         // The selection button is highlighted only in the row whose id matches the component's
         // selected point id.
         boolean isSelected = NumberUtils.equals(gotoPointComponent.getSelectedPointId(), gotoPointId);
         changeSelection.setSelected(isSelected);
      }

      /**
       * Przeliczanie czy ten punkt powinien byc widoczny czy nie.
       */
      public void updateIsVisible() {
         if (gotoPointComponent != null) {
            // The try/finally makes sure the lock is released even if the component call throws,
            // so later user changes are not ignored.
            isVisibleLocked = true;            
            try{               
               isVisible.setChecked(gotoPointComponent.isPointVisible(gotoPointId));
            }finally{
               isVisibleLocked = false;
            }
         }
      }

      /**
       * Słuchacz naciskania przycisków pojedynczego punktu goto.
       */
      private final OnClickListener gotoPointClickListener = new OnClickListener() {
         @Override
         public void onClick(View v) {
            // All row buttons share this listener, so the action is chosen by the id of the
            // clicked view.
            if (v.getId() == R.id.goto_point_list_item_change_selection) {
               // Przełączanie punktu jako wybranego
               if(gotoPointComponent != null){
                  if(enabled){
                     // A selected button means this row's point is already selected, so clicking
                     // it clears the selection. Otherwise the point is selected, centered on the
                     // map, and the list dialog is closed.
                     if (v.isSelected()) {
                        // odznacz wybrany
                        v.setSelected(false);
                        gotoPointComponent.setSelectedPointId(null);
                     } else {
                        gotoPointComponent.setSelectedPointId(gotoPointId);
                        gotoPointComponent.centerToPointOnMap(gotoPointId);
                        dismiss();
                     }
                  } else {
                     // A point that does not fit the map reference system cannot be selected.
                     showIncompatibilityPoint();
                  }
               }
            } else if (v.getId() == R.id.goto_point_list_item_remove) {
               // Removal goes through the component's confirmation dialog and then rebuilds the
               // list.
               removeGotoPoint(gotoPointId);
            } else if (v.getId() == R.id.goto_point_list_item_edit_description) {
               editPointDescription(gotoPointId);
            } else if (v.getId() == R.id.goto_point_list_item_share) {
               showShareDialog(gotoPointId);
            }
         }
      };

      /**
       * Słuchacz zmiany stanu, czy punkt ma być wyświetlany.
       */
      private final OnCheckedChangeListener isVisibleCheckedChangeListener = new OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // zmiany wykonywane programowo w updateIsVisible są pomijane
            if (!isVisibleLocked) {    
               // For a disabled point, a warning is shown and a check made by the user is undone.
               // Unchecking it is not undone.
               if(!enabled){
                  showIncompatibilityPoint();
                  if(isChecked){
                     CheckBox cb = (CheckBox) buttonView;
                     cb.setChecked(false);
                  }
               } else {
                  // Updates the point and the aggregate checkbox, then refreshes this row's
                  // selection highlight.
                  setPointVisible(gotoPointId, isChecked);
                  updateIsSelected();
               }
            }
         }
      };

      /**
       * Sends the share text prepared by the component as plain text through ACTION_SEND, letting
       * the system choose the receiving app.
       */
      private void showShareDialog(int gotoPointId) {
         if (gotoPointComponent != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, gotoPointComponent.prepareShareUrl(gotoPointId));
            sendIntent.setType("text/plain");
            getActivity().startActivity(sendIntent);
         }
      }
      
      private void showIncompatibilityPoint() {

         // The warning has only an OK button and is not tracked in lastDialog.
         new AlertDialog.Builder(getActivity())
               .setTitle(R.string.dialog_title_warning)
               .setIcon(R.drawable.ic_action_warning)
               .setNeutralButton(R.string.ok, null)
               .setMessage(R.string.goto_point_list_can_not_activate)
               .show();
      }      
   }
   /**
    * Adapter listy punktow goto.
    */
   private class GotoPointArrayAdapter extends ArrayAdapter<MLasGotoPoint> {

      public GotoPointArrayAdapter(List<MLasGotoPoint> items) {
         // The layout and title id are passed to ArrayAdapter, but getView below builds and fills
         // the rows itself.
         super(getActivity(), R.layout.goto_point_list_item, R.id.goto_point_list_item_title, items);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         final MLasGotoPoint item = getItem(position);
         // Compatibility is recomputed on every getView call against the map reference system
         // selected at that moment.
         boolean enabled = false;
         // Sprawdzanie czy rysunek jest kompatybilny z aktualnym systemem
         if(ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(item.geometry, AppProperties.getInstance().getSelectedMapCrs())){
            enabled = true;
         }
         GotoPointItemView itemView;
         // A new row creates its holder and stores it in the view tag. A recycled row reuses that
         // holder and rebinds it to the current point.
         if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.goto_point_list_item, parent, false);
            final CheckBox visible = (CheckBox) convertView.findViewById(R.id.goto_point_list_item_visible);
            final TextView title = (TextView) convertView.findViewById(R.id.goto_point_list_item_title);
            final ImageButton changeSelection = (ImageButton) convertView.findViewById(R.id.goto_point_list_item_change_selection);
            final ImageButton shareButton = (ImageButton) convertView.findViewById(R.id.goto_point_list_item_share);
            final View editDescription = convertView.findViewById(R.id.goto_point_list_item_edit_description);
            final ImageButton remove = (ImageButton) convertView.findViewById(R.id.goto_point_list_item_remove);
            // The holder is created with the compatibility already computed, so its listeners see
            // the right flag from the start.
            itemView = new GotoPointItemView(item.gotoPointId.intValue(), title, visible, changeSelection, shareButton, editDescription, remove, enabled);
            convertView.setTag(itemView);
         }  else {
            itemView = (GotoPointItemView) convertView.getTag();
            // Ponieważ obiekt może być stary, trzeba od nowa ustawić identyfikator punktu goto
            itemView.setGotoPointId(item.gotoPointId);
            // Without this, a recycled row would keep the enabled flag of the point it showed
            // before.
            itemView.setGotoEnabled(enabled);
         }
         // The row title shows the point's description.
         itemView.title.setText(item.description);
         // Ustawienie odpowiedniego stanu zaznaczenia
         itemView.updateIsSelected();
         // Ustawienie odpowiedniego stanu wyświetlania
         itemView.updateIsVisible();
         // Selection and visibility have just been refreshed, so a recycled view shows only the
         // current point's state.
         return convertView;
      }
   }
}
