/*
 * Shows a one-line text field for a goto point's description and hands the trimmed text to the
 * GotoPointMapComponent when OK is pressed. setupAddNew puts it in add mode (newPoint set, pointId
 * cleared) and setUpdateParams puts it in update mode (pointId set, newPoint cleared), so
 * whichever was called last decides the mode. onSaveInstanceState writes the four fields to the
 * bundle, and onCreateDialog reads them back before building the field and buttons. A recreated
 * fragment therefore keeps its mode.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotopoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

/**
 * Asks for the description of a goto point: of a new point to add (setupAddNew), or of an
 * existing point to change (setUpdateParams).
 */
public class GotoPointEditDescriptionDialog extends DialogFragment {
   public static final String TAG = GotoPointEditDescriptionDialog.class.getSimpleName();
   private static final String STATE_POINT_ID = "pointId";
   private static final String STATE_DESCRIPTION = "description";
   private static final String STATE_NEW_POINT = "newPoint";
   private static final String STATE_SELECT_NEW_POINT = "selectNewPoint";

   /**
    * A null value means there is no existing point to update; it is boxed so that "no id" differs
    * from id 0.
    */
   private Integer pointId = null;
   private String description = null;
   private Point newPoint = null;
   private boolean selectNewPoint = false;

   /**
    * Clearing newPoint matters because onClick checks newPoint before pointId.
    */
   public void setUpdateParams(int pointId, String description) {
      this.pointId = pointId;
      this.description = description;
      this.newPoint = null;
   }

   /**
    * Clearing pointId leaves newPoint as the only value that decides the add branch.
    */
   public void setupAddNew(Point point, boolean selectNewPoint) {
      this.newPoint = point;
      this.selectNewPoint = selectNewPoint;
      this.pointId = null;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // A Bundle cannot hold a null int, so a missing key stands for null; onCreateDialog tests it
      // with containsKey.
      if (pointId != null) {
         outState.putInt(STATE_POINT_ID, pointId);
      }
      outState.putString(STATE_DESCRIPTION, description);
      outState.putSerializable(STATE_NEW_POINT, newPoint);
      outState.putBoolean(STATE_SELECT_NEW_POINT, selectNewPoint);
   }

   private GotoPointMapComponent getGotoPointComponent() {
      return MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The bundle is non-null only when the fragment is being recreated; the fields set by the
      // setup methods are then restored from it.
      if (savedInstanceState != null) {
         pointId = savedInstanceState.containsKey(STATE_POINT_ID) ? Integer.valueOf(savedInstanceState.getInt(STATE_POINT_ID)) : null;
         description = savedInstanceState.getString(STATE_DESCRIPTION);
         newPoint = (Point) savedInstanceState.getSerializable(STATE_NEW_POINT);
         selectNewPoint = savedInstanceState.getBoolean(STATE_SELECT_NEW_POINT);
      }
      final GotoPointMapComponent component = getGotoPointComponent();
      // The default number is one above the highest existing number; for example, a maximum of 4
      // gives 5. The same value goes into the default text and into addGotoPoint, so they match.
      // It is computed again after recreation, not restored.
      final int newPointNumber = component.getMaxPointNumber() + 1;
      final EditText input = new EditText(getActivity());
      input.setSingleLine(true);
      // In add mode the stored description is ignored and the numbered default text is shown
      // instead.
      if (newPoint != null) {
         input.setText(getString(R.string.goto_point_default_description_format, newPointNumber));
      } else {
         input.setText(description);
      }
      // The whole text is selected so that typing replaces the default.
      input.selectAll();
      return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.goto_point_edit_description_title)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  String text = input.getText().toString().trim();
                  // If neither mode was set up, OK only closes the dialog. An empty trimmed text
                  // is passed on as it is.
                  if (newPoint != null) {
                     component.addGotoPoint(newPoint, text, Integer.valueOf(newPointNumber), selectNewPoint);
                  } else if (pointId != null) {
                     component.setPointDescription(pointId, text);
                  }
               }
            })
            .create();
   }
}
