/*
 * Each test registers a fresh GpsComponentBluetooth with the factory singleton. It then feeds
 * sentences straight to parseNmeaSentence, without any Bluetooth connection. Each test then reads
 * the last packet the component built.
 */
package pl.com.norveno.android.libs.gps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;

/**
 * The error paths of NMEA parsing in GpsComponentBaseNmea, through the Bluetooth component.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsComponentBaseNmeaTest {

	/**
	 * Latitude 5213.5000 is 52 degrees 13.5 minutes: 52 + 13.5 / 60 = 52.225. Longitude 02100.6000
	 * gives 21 + 0.6 / 60 = 21.01.
	 */
	private static final String GGA = "$GPGGA,101530.00,5213.5000,N,02100.6000,E,1,07,1.1,112.4,M,33.2,M,,*6C";
	/**
	 * Mode 3 with seven satellite numbers and PDOP 1.8.
	 */
	private static final String GSA = "$GPGSA,A,3,02,05,12,14,24,25,29,,,,,,1.8,1.1,1.4*35";

	private Application app;
	private GpsComponentBluetooth nmea;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		GpsComponentFactory.initInstance(app);
		nmea = new GpsComponentBluetooth();
		GpsComponentFactory.getInstance().registerGpsComponent(nmea);
	}

	@Test
	public void sentenceWithBadChecksumIsRejected() {
		assertTrue(nmea.parseNmeaSentence(GGA));
		assertTrue(nmea.parseNmeaSentence(GSA));
		// one digit of the latitude changed in transmission
		assertFalse(nmea.parseNmeaSentence(GGA.replace("5213.5000", "5213.7000")));
		// The same sentence with its checksum cut off is rejected too.
		assertFalse(nmea.parseNmeaSentence(GGA.substring(0, GGA.indexOf('*'))));

		// The two rejected sentences leave the packet from the first, valid GGA in place, so the
		// latitude is still 52.225.
		GpsPacketData packet = nmea.getLastGpsPacketData();
		assertEquals(GpsComponentStateType.FIX, packet.state.stateType);
		assertEquals(52.225, packet.latitude, 1e-9);
	}

	@Test
	public void noFixSentencesGiveSearchingWithoutPosition() {
		// Fix quality 0 in GGA and mode 1 in GSA; together they must give SEARCHING with
		// description NO_FIX and a zero position.
		assertTrue(nmea.parseNmeaSentence("$GPGGA,101531.00,,,,,0,00,99.99,,,,,,*61"));
		assertTrue(nmea.parseNmeaSentence("$GPGSA,A,1,,,,,,,,,,,,,99.99,99.99,99.99*30"));

		GpsPacketData packet = nmea.getLastGpsPacketData();
		assertEquals(GpsComponentStateType.SEARCHING, packet.state.stateType);
		assertEquals("NO_FIX", packet.state.description);
		assertEquals(0.0, packet.latitude, 0.0);
		assertEquals(0.0, packet.longitude, 0.0);
	}

	@Test
	public void unparsableSentenceIsLoggedAndStopsTheSourceAfterSixtySentences() throws Exception {
		File log = new File(app.getExternalFilesDir(null), GpsComponentBaseNmea.NMEA_LOG_FILE);
		assertTrue(nmea.parseNmeaSentence(GGA));
		// right checksum, malformed latitude
		assertTrue(nmea.parseNmeaSentence("$GPGGA,101532.00,52x3.5000,N,02100.6000,E,1,07,1.1,112.4,M,33.2,M,,*27"));
		assertTrue(log.isFile());
		// Counting the bad sentence as the first, these are sentences 2 to 59. The check below
		// shows the state is still not NMEA_ERROR after them.
		for (int i = 0; i < 58; i++) {
			assertTrue(nmea.parseNmeaSentence(GSA));
		}
		assertFalse(nmea.getLastGpsPacketData().state.stateType == GpsComponentStateType.NMEA_ERROR);
		assertTrue(nmea.parseNmeaSentence(GSA));
		// Sentence 60 (the GSA just above) is still accepted. The 61st is rejected, and the state
		// is now NMEA_ERROR.
		assertFalse(nmea.parseNmeaSentence(GGA));
		assertEquals(GpsComponentStateType.NMEA_ERROR, nmea.getLastGpsPacketData().state.stateType);

		// The log must hold the exception's name, the log header and the bad sentence itself.
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII);
		assertTrue(text.contains("NumberFormatException"));
		assertTrue(text.contains("=== NMEA LOG ==="));
		assertTrue(text.contains("52x3.5000"));
	}
}
