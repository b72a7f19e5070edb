package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.service.GpsComponentBluetooth;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentInternal;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.mapview.MapTestActivity;

@RunWith(RobolectricTestRunner.class)
public class GPSDialogTest {

	@Test
	public void listsTheRegisteredSources() {
		Application app = RuntimeEnvironment.getApplication();
		GpsComponentFactory.initInstance(app);
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentInternal());
		GpsComponentFactory.getInstance().registerGpsComponent(new GpsComponentBluetooth());
		MapProjectManager.openProject("main", 2180, app, MapProjectManager.NO_LISTENER);
		MapTestActivity activity = Robolectric.buildActivity(MapTestActivity.class).setup().get();

		GPSDialog dialog = new GPSDialog();
		dialog.setGpsComponent(activity.getMapView().getMapComponent().getGpsComponent());
		dialog.show(activity.getFragmentManager(), GPSDialog.TAG);
		ShadowLooper.idleMainLooper();

		LinearLayout content = (LinearLayout) dialog.getDialog().findViewById(R.id.gps_settings_linearLayout);
		RadioGroup sources = (RadioGroup) content.getChildAt(0);
		assertEquals(2, sources.getChildCount());
		assertEquals(app.getString(new GpsComponentInternal().getNameResId()), ((RadioButton) sources.getChildAt(0)).getText().toString());
		assertEquals(app.getString(new GpsComponentBluetooth().getNameResId()), ((RadioButton) sources.getChildAt(1)).getText().toString());
		assertEquals(sources.getCheckedRadioButtonId(), activity.getMapView().getMapComponent().getGpsComponent().getGpsComponent().getNameResId());
		activity.finish();
	}
}
