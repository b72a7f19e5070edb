/*
 * Parses NMEA sentences that subclasses feed in, keeps the latest GGA, GSA, GSV and VTG results,
 * and turns them into a GpsPacketData snapshot. Subclasses call initNmeaParser before parsing,
 * resetNmeaError when a new reading starts, parseNmeaSentence for each line, and
 * createPacketDataFromNmea when data is requested. On the first parser exception it writes a
 * diagnostic header to a log file in the app's external files directory. It then appends raw
 * sentences until a counter runs out, after which every sentence is rejected and packets report
 * NMEA_ERROR.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.VTG;

public abstract class GpsComponentBaseNmea {

    private static final String TAG = GpsComponentBaseNmea.class.getSimpleName();

    private Context context;

    /**
     * Latest result of each sentence type. A field keeps its old value when the parser yields null
     * for that type, so one packet can combine results from different sentences.
     */
    private GGA gga;
    private GSA gsa;
    private GSV[] gsv;
    private VTG vtg;

    private NmeaParser nmeaParser;

    /**
     * Guards the four sentence fields so a packet is never built while one parse is still copying
     * its results in.
     */
    private Object nmeaSync = new Object();

    /**
     * Stays null until initNmeaParser runs, and both log writers dereference it, so initialisation
     * has to come first.
     */
    private File nmeaFileLog = null;

    private static final boolean DEBUG = false;

    private static final boolean logToFile = false;

    public static final String NMEA_LOG_FILE = "nmea_log.txt";

    private static final String TAB_SIGN = "\t";
    private static final String NEW_LINE = "\n";
    private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String NMEA_LOG_SEPARATOR = "=== NMEA LOG ===";

    /**
     * Once saveToFile is true, sentences are appended to the log instead of being parsed. Once
     * stopGpsComponent is true, all input is rejected and packets carry NMEA_ERROR. Only
     * resetNmeaError clears them.
     */
    private boolean saveToFile = false;
    private boolean stopGpsComponent = false;

    /**
     * After a parser exception, 60 sentences in total, the failing one included, go to the log
     * file before the component stops, until it starts reading again.
     */
    private static final int LOG_SENTENCES = 60;
    private int sentenceCounter = LOG_SENTENCES;

    /**
     * Holds the trimmed copy of the newest sentence, and is set even when that sentence is then
     * rejected.
     */
    private String lastSentence = "";

    /**
     * Sets the context used for the log header, the parser built from its resources, and the log
     * file location.
     */
    protected void initNmeaParser(Context context) {
        this.context = context;
        this.nmeaParser = new NmeaParser(context.getResources());
        this.nmeaFileLog = new File(context.getExternalFilesDir(null), NMEA_LOG_FILE);
    }

    /**
     * A new reading starts without the log and the stop of an earlier parser exception.
     */
    protected void resetNmeaError() {
        saveToFile = false;
        stopGpsComponent = false;
        sentenceCounter = LOG_SENTENCES;
    }

    /**
     * Returns false when the component is stopped, when the trimmed sentence does not start with
     * "$", or when the parser reports it unparsed. It returns true otherwise, including when the
     * sentence was only logged. Trace: the failing sentence takes the counter from 60 to 59, the
     * 59 sentences after it bring it to 0, and that last call sets the stop flag yet still returns
     * true.
     */
    protected boolean parseNmeaSentence(String nmeaSentence) {
        // The trimmed form is used for the checks and the parsing, but the untrimmed argument is
        // what is written to the log.
        lastSentence = nmeaSentence.trim();
        // common validation
        if (stopGpsComponent || !lastSentence.startsWith("$")) {
            return false;
        }

        if (!saveToFile) {
            try {
                boolean parsed = nmeaParser.parseSentence(lastSentence);
                if (!parsed) {
                    return false;
                }

                // Only non-null results overwrite, which keeps earlier data when a sentence of
                // another type arrives.
                synchronized (nmeaSync) {
                    if (nmeaParser.getGga() != null) {
                        gga = nmeaParser.getGga();
                    }
                    if (nmeaParser.getGsa() != null) {
                        gsa = nmeaParser.getGsa();
                    }
                    if (nmeaParser.getGsv() != null) {
                        gsv = nmeaParser.getGsv();
                    }
                    if (nmeaParser.getVtg() != null) {
                        vtg = nmeaParser.getVtg();
                    }
                }

            }
            // a parser failure starts a log file with the error and the
            // following sentences
            catch (Exception e) {
                // The header is written first, then the failing sentence itself becomes the first
                // logged line.
                prepareNmeaFile(e);
                saveToFile = true;
                appendNmeaSentence(nmeaSentence);
                sentenceCounter--;
            }
        } else {
            appendNmeaSentence(nmeaSentence);
            sentenceCounter--;
        }

        // The check runs after the decrement, so the sentence that brings the counter to zero is
        // still logged.
        if (saveToFile && sentenceCounter <= 0) {
            stopGpsComponent = true;
        }

        return true;
    }

    /**
     * Deletes any earlier log, creates missing parent directories, then writes a tab and date, app
     * info, device info, the stack trace and the separator line. IOExceptions are only printed, so
     * the caller switches to logging even when the header could not be written.
     */
    private void prepareNmeaFile(Exception e) {

        if (nmeaFileLog.isFile() && nmeaFileLog.exists()) {
            nmeaFileLog.delete();
        }

        if (!nmeaFileLog.getParentFile().exists()) {
            nmeaFileLog.getParentFile().mkdirs();
        }

        try {
            StringWriter exceptionStringWriter = null;
            // Passing false overwrites rather than appends, so the file holds only the latest
            // error.
            FileWriter writer = new FileWriter(nmeaFileLog, false);
            try {
                writer.write(TAB_SIGN);

                writer.write("Date: ");
                writer.write(this.getNowDateTime(LOG_DATE_TIME_FORMAT));
                writer.write(NEW_LINE);

                writer.write(DeviceInfoHelper.prepareAppInfo(context));
                writer.write(NEW_LINE);
                writer.write(NEW_LINE);

                writer.write(DeviceInfoHelper.prepareDeviceInfo(context));
                writer.write(NEW_LINE);
                writer.write(NEW_LINE);

                writer.write(NEW_LINE);

                exceptionStringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(exceptionStringWriter));
                writer.write(exceptionStringWriter.toString());

                writer.write(NEW_LINE);
                writer.write(NEW_LINE);

                writer.write(NMEA_LOG_SEPARATOR);
                writer.write(NEW_LINE);

            } finally {
                if (writer != null) {
                    writer.close();
                }
                if (exceptionStringWriter != null) {
                    exceptionStringWriter.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Opens and closes the file for each sentence and writes it on a line of its own.
     */
    private void appendNmeaSentence(String nmeaSentence) {
        FileWriter writer;
        try {
            writer = new FileWriter(nmeaFileLog, true);
            try {
                writer.write(nmeaSentence);
                writer.write(NEW_LINE);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * A new formatter on each call, with an English locale so the date text does not depend on the
     * device language.
     */
    private String getNowDateTime(String dateTimeFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat,
                Locale.ENGLISH);
        return dateFormat.format(new Date());
    }

    /**
     * Starts from defaults: zero coordinates and altitude, accuracy -1.0, null speed and bearing,
     * no satellites, null base list, time 0 and the caller's state. When stopped, only the state
     * changes, to NMEA_ERROR. Otherwise a GSA decides the state and the PDOP accuracy, and without
     * a GSA the caller's state is kept.
     */
    protected GpsPacketData createPacketDataFromNmea(GpsComponentState state) {
        double longitude = 0.0d;
        double latitude = 0.0d;
        double altitude = 0.0d;
        GpsAccuracy accuracy = new NmeaAccuracy(-1.0);
        Float speed = null;
        Float bearing = null;

        ArrayList<Satellite> deviceSats = new ArrayList<Satellite>();
        ArrayList<Satellite> baseSats = null; // not parsed yet
        long locationTime = 0l;

        if (stopGpsComponent) {
            state = new GpsComponentState(GpsComponentStateType.NMEA_ERROR,
                    "error");
        } else {
            synchronized (nmeaSync) {
                if (gsa != null) {
                    // getNumericValue turns the fix type character into its digit, so '3' gives 3.
                    // A value equal to the NO_FIX id means still searching, and any other value is
                    // named through NmeaFixTypes.valueOf.
                    if (Character.getNumericValue(gsa.getFixType()) == NmeaFixTypes.NO_FIX.id) {
                        state = new GpsComponentState(
                                GpsComponentStateType.SEARCHING,
                                NmeaFixTypes.NO_FIX.toString());
                    } else {
                        state = new GpsComponentState(
                                GpsComponentStateType.FIX,
                                NmeaFixTypes.valueOf(
                                        Character.getNumericValue(gsa
                                                .getFixType()))
                                        .toString());
                    }
                    accuracy = new NmeaAccuracy(gsa.getPdop());
                }
                if (gga != null) {
                    longitude = NmeaHelper.coordNmeaToDouble(gga.getLon());
                    latitude = NmeaHelper.coordNmeaToDouble(gga.getLat());
                    altitude = gga.getAlt();
                    locationTime = gga.getUpdateTime();
                }

                if (vtg != null) {
                    speed = vtg.getSpeedKm();
                    bearing = vtg.getMagn();
                }

                if (gsv != null) {
                    for (int i = 0; i < gsv.length; i++) {
                        // Without a GSA no satellite can be marked as used in the fix, so each one
                        // gets false.
                        Satellite s = new Satellite(gsv[i], (gsa != null)? NmeaHelper.isSatFixed(gsv[i], gsa) : false);
                        deviceSats.add(s);
                    }
                }
            }
        }

        return new GpsPacketData(state, longitude, latitude, altitude, accuracy,
                speed, bearing, deviceSats, baseSats, locationTime);
    }

    /**
     * Appends the message, with no newline added, to nmea.txt at the root of external storage.
     */
    @SuppressWarnings("unused")
    private void nmeaLog(String message) {
        try {
            FileWriter f = new FileWriter(new File(
                    Environment.getExternalStorageDirectory(), "nmea.txt"), true);
            f.write(message);
            f.flush();
            f.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

}
