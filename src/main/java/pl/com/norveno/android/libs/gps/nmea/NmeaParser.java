package pl.com.norveno.android.libs.gps.nmea;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.com.norveno.android.libs.gps.R;

/**
 * Parses NMEA 0183 sentences one at a time (GGA, GSA, GSV, VTG of any talker). After parseSentence
 * only the getter of the sentence just parsed returns a value and the others return null; the
 * satellites in view come out when the last sentence of a GSV group is read, together with the
 * last complete groups of the other talkers (GPS, GLONASS, ...).
 */
public class NmeaParser {

	private static final String TAG = NmeaParser.class.getSimpleName();

	private final Resources resources;

	private GGA gga;
	private GSA gsa;
	private GSV[] gsv;
	private VTG vtg;

	private final ArrayList<GSV> gsvGroup = new ArrayList<GSV>();
	private final Map<String, GSV[]> gsvByTalker = new LinkedHashMap<String, GSV[]>();

	public NmeaParser(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Returns false for a sentence without a valid "*hh" checksum and for a type that is not
	 * handled. A handled sentence with too few or malformed fields throws
	 * IllegalArgumentException.
	 */
	public boolean parseSentence(String sentence) {
		gga = null;
		gsa = null;
		gsv = null;
		vtg = null;

		int star = sentence.lastIndexOf('*');
		if (!sentence.startsWith("$") || star < 0 || !hasValidChecksum(sentence, star)) {
			Log.d(TAG, "Sentence rejected: " + sentence);
			return false;
		}
		String[] f = sentence.substring(1, star).split(",", -1);
		if (f[0].length() != 5) {
			return false;
		}
		String talker = f[0].substring(0, 2);
		String type = f[0].substring(2);

		if ("GGA".equals(type)) {
			checkFieldCount(f, 15);
			gga = new GGA(f, System.currentTimeMillis());
		} else if ("GSA".equals(type)) {
			checkFieldCount(f, 18);
			gsa = new GSA(f);
		} else if ("GSV".equals(type)) {
			checkFieldCount(f, 4);
			parseGsv(talker, f);
		} else if ("VTG".equals(type)) {
			checkFieldCount(f, 9);
			vtg = new VTG(f);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * One GSV sentence: total count, number, satellites in view, then four fields for each
	 * satellite (PRN, elevation, azimuth, SNR).
	 */
	private void parseGsv(String talker, String[] f) {
		int total = toInt(f[1]);
		int number = toInt(f[2]);
		if (number == 1) {
			gsvGroup.clear();
		}
		for (int i = 4; i + 3 < f.length; i += 4) {
			if (f[i].length() > 0) {
				gsvGroup.add(new GSV(f[i], f[i + 3]));
			}
		}
		if (number == total) {
			gsvByTalker.put(talker, gsvGroup.toArray(new GSV[gsvGroup.size()]));
			gsvGroup.clear();
			ArrayList<GSV> all = new ArrayList<GSV>();
			for (GSV[] group : gsvByTalker.values()) {
				for (GSV s : group) {
					all.add(s);
				}
			}
			gsv = all.toArray(new GSV[all.size()]);
		}
	}

	private void checkFieldCount(String[] f, int min) {
		if (f.length < min) {
			throw new IllegalArgumentException(resources.getString(
					R.string.nmea_too_few_fields_format, f[0], f.length, min));
		}
	}

	/**
	 * The two hex digits after '*' must equal the XOR of all characters between '$' and '*'.
	 */
	private static boolean hasValidChecksum(String sentence, int star) {
		if (sentence.length() != star + 3) {
			return false;
		}
		int sum = 0;
		for (int i = 1; i < star; i++) {
			sum ^= sentence.charAt(i);
		}
		try {
			return sum == Integer.parseInt(sentence.substring(star + 1), 16);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** An empty field (no data) gives 0. */
	static double toDouble(String field) {
		return field.length() == 0 ? 0.0 : Double.parseDouble(field);
	}

	/** An empty field (no data) gives 0. */
	static int toInt(String field) {
		return field.length() == 0 ? 0 : Integer.parseInt(field);
	}

	public GGA getGga() {
		return gga;
	}

	public GSA getGsa() {
		return gsa;
	}

	public GSV[] getGsv() {
		return gsv;
	}

	public VTG getVtg() {
		return vtg;
	}
}
