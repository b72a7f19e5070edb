/*
 * Reads two typed coordinates and a choice of reference system, then adds the point to the map's
 * goto-point component. On OK, both fields are parsed and passed as easting then northing. If
 * either field does not parse as a number, no point is added and a toast says the input is
 * invalid.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotopoint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import pl.com.norveno.android.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoPointMapComponent;

/**
 * Adds a goto point from typed coordinates: WGS84 latitude and longitude in degrees, or PL-1992
 * x (northing) and y (easting) in metres.
 */
public class GotoPointAddCoordsDialog extends DialogFragment {
   public static final String TAG = GotoPointAddCoordsDialog.class.getSimpleName();

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      final View view = getActivity().getLayoutInflater().inflate(R.layout.goto_point_add_coords_dialog, null);
      final RadioButton wgs84Button = (RadioButton) view.findViewById(R.id.goto_point_add_coords_wgs84);
      final EditText northInput = (EditText) view.findViewById(R.id.goto_point_add_coords_north);
      final EditText eastInput = (EditText) view.findViewById(R.id.goto_point_add_coords_east);
      return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.goto_point_add_coords_title)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Looked up from the shared map component each time OK is pressed.
                  GotoPointMapComponent component = MapComponent.getInstance().getMapViewComponents()
                        .getComponent(GotoPointMapComponent.class);
                  try {
                     // Turns a decimal comma into a point, so "52,23" parses as 52.23. An empty
                     // field throws and ends in the toast below.
                     double north = Double.parseDouble(northInput.getText().toString().replace(',', '.'));
                     double east = Double.parseDouble(eastInput.getText().toString().replace(',', '.'));
                     // Any state other than WGS84 ticked means PL-1992, so the second radio button
                     // needs no check of its own.
                     SpatialReferenceSystem srs = wgs84Button.isChecked()
                           ? SpatialReferenceSystem.WGS84 : SpatialReferenceSystem.PL1992;
                     // Map points hold x as easting (longitude) and y as northing (latitude).
                     component.addRealCoords(srs, east, north);
                  } catch (NumberFormatException e) {
                     // The dialog closes anyway, so the numbers must be typed again.
                     Toast.makeText(getActivity(), R.string.goto_point_add_coords_invalid, Toast.LENGTH_LONG).show();
                  }
               }
            })
            .create();
   }
}
