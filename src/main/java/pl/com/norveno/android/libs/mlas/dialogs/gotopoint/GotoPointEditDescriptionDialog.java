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

   private Integer pointId = null;
   private String description = null;
   private Point newPoint = null;
   private boolean selectNewPoint = false;

   public void setUpdateParams(int pointId, String description) {
      this.pointId = pointId;
      this.description = description;
      this.newPoint = null;
   }

   public void setupAddNew(Point point, boolean selectNewPoint) {
      this.newPoint = point;
      this.selectNewPoint = selectNewPoint;
      this.pointId = null;
   }

   private GotoPointMapComponent getGotoPointComponent() {
      return MapComponent.getInstance().getMapViewComponents().getComponent(GotoPointMapComponent.class);
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final GotoPointMapComponent component = getGotoPointComponent();
      final int newPointNumber = component.getMaxPointNumber() + 1;
      final EditText input = new EditText(getActivity());
      input.setSingleLine(true);
      if (newPoint != null) {
         input.setText(getString(R.string.goto_point_default_description_format, newPointNumber));
      } else {
         input.setText(description);
      }
      input.selectAll();
      return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.goto_point_edit_description_title)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  String text = input.getText().toString().trim();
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
