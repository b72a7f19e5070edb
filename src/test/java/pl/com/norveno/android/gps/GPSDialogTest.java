package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.apps.mlas.MLasMiniMainActivity;
import pl.com.norveno.android.apps.mlas.MainScreen;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.service.GpsComponentBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.mapview.MapComponent;

@RunWith(RobolectricTestRunner.class)
public class GPSDialogTest {

	/**
	 * The main screen's menu opens the GPS settings of the map's GPS component, which list the
	 * sources that the application registers.
	 */
	@Test
	public void listsTheRegisteredSources() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<MLasMiniMainActivity> controller = MainScreen.start();
		try {
			MainScreen.clickMenuItem(controller.get(), R.id.map_menu_gps);
			GPSDialog dialog = (GPSDialog) controller.get().getFragmentManager().findFragmentByTag(GPSDialog.TAG);

			LinearLayout content = (LinearLayout) dialog.getDialog().findViewById(R.id.gps_settings_linearLayout);
			RadioGroup sources = (RadioGroup) content.getChildAt(0);
			assertEquals(2, sources.getChildCount());
			assertEquals(app.getString(new GpsComponentInternal().getNameResId()), ((RadioButton) sources.getChildAt(0)).getText().toString());
			assertEquals(app.getString(new GpsComponentBluetooth().getNameResId()), ((RadioButton) sources.getChildAt(1)).getText().toString());
			assertEquals(sources.getCheckedRadioButtonId(), MapComponent.getInstance().getGpsComponent().getGpsComponent().getNameResId());
		} finally {
			MainScreen.stop(controller);
		}
	}
}
