/*
 * Reads NMEA from a Bluetooth GPS receiver whose address is stored in GpsProperties and feeds each
 * line into the base class parser. startReading launches an AsyncTask. Its background thread
 * connects through a reflected insecure RFCOMM socket, polls the stream every READ_INTERVAL and
 * publishes lines, and onProgressUpdate on the main thread parses them. readingGPS and state are
 * shared between the component and the task: stopReading clears the flag and cancels the task, and
 * a task that ends on its own calls stopReading. setAppContext has to run before startReading,
 * since the task formats messages with the context and parsing needs the parser.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogBlue;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

public class GpsComponentBluetooth extends GpsComponentBaseNmea implements
		GpsComponent {

	// TODO dorobić dialog o brak urządzenia bt 
	
	
	private static final String TAG = GpsComponentBluetooth.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * The reader loop checks this flag on each pass, so clearing it ends reading after the current
	 * sleep.
	 */
	private boolean readingGPS = false;
	private Context context;
	/**
	 * Passed to createPacketDataFromNmea, which replaces it when a GSA is present or after an NMEA
	 * error.
	 */
	private GpsComponentState state = new GpsComponentState(
			GpsComponentStateType.NOT_SEARCHING,
			GpsComponentStateType.NOT_SEARCHING.toString());

	private BluetoothGpsReaderTask btReaderTask = null;

	/**
	 * With no adapter it returns early, leaving the state unchanged and starting no task.
	 * Otherwise it clears any earlier NMEA error before the new task begins publishing lines.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void startReading() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		if (btAdapter == null) {
			Log.w(TAG, "There is no bluetooth device adapter");
			return;
		}

		state = new GpsComponentState(GpsComponentStateType.SEARCHING,
				GpsComponentStateType.SEARCHING.toString());
		resetNmeaError();
		readingGPS = true;
		btReaderTask = new BluetoothGpsReaderTask(btAdapter, getBluetootAddress());
		// On newer platforms plain execute runs tasks one after another on a serial executor, so
		// the pool lets this long-running reader run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			btReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			btReaderTask.execute();
	}

	/**
	 * cancel(true) interrupts the background thread, which breaks the reader loop out of its
	 * sleep. The task reference is dropped either way.
	 */
	@Override
	public void stopReading() {
		state = new GpsComponentState(GpsComponentStateType.NOT_SEARCHING,
				GpsComponentStateType.NOT_SEARCHING.toString());
		readingGPS = false;
		if (btReaderTask != null
				&& btReaderTask.getStatus() != AsyncTask.Status.FINISHED
				&& btReaderTask.isCancelled() == false) {
			btReaderTask.cancel(true);
		}
		btReaderTask = null;
	}

	@Override
	public boolean isReading() {
		return readingGPS;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		return createPacketDataFromNmea(state);
	}

	/**
	 * isConfigured reads the same preference key, spelled as stored.
	 */
	private String getBluetootAddress() {
		return GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
	}

	@Override
	public boolean hasConfig() {
		return true;
	}

	@Override
	public DialogFragment getConfigDialog(Context context,GpsComponentConfigDialogFeedback feedback) {
		GpsComponentConfigDialogBlue dialog = new GpsComponentConfigDialogBlue();
		dialog.setGpsComponentConfigDialogFeedback(feedback);
		return dialog;
	}

	@Override
	public boolean isConfigured() {
		
		// Counts as configured only when an address is stored and an adapter exists and is
		// enabled.
		return !StringUtils.isNullOrEmpty(GpsProperties.getInstance().getPreference("gpsBluetoohtAddress")) && isBluetoothAvailable();
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return R.string.bluetoothGPS;
	}

	@Override
	public void setAppContext(Context context) {
		this.context = context;
		this.initNmeaParser(this.context);
	}

	private boolean isBluetoothAvailable() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled();
	
	}
	
	/**
	 * Thrown after ten polls in a row with no data. doInBackground catches it and spends one
	 * connection trial.
	 */
	private class TooManyBluetoothReadTriesException extends Exception {

		private static final long serialVersionUID = 3088419708908454868L;

		public TooManyBluetoothReadTriesException() {
		}

	}

	/**
	 * Odczyt NMEA z urządzenia Bluetooth GPS. Wykorzystuje nieoficjalne API -
	 * metodę {@code BluetoothDevice.createInsecureRfcommSocket(int)}
	 * wywoływaną przez refleksję.
	 */

	private class BluetoothGpsReaderTask extends
			AsyncTask<Void, String, String> {

		/**
		 * There is one 2000 ms sleep after each of the first nine failed polls, so about 18
		 * seconds of silence between the first and the tenth failed poll ends the connection.
		 */
		private static final int READ_INTERVAL = 2000;
		
		private static final int maxFailedReads = 10;

		private final BluetoothAdapter bluetoothAdapter;
		private final String deviceAddress;

		/**
		 * Set only after connect succeeds, under the lock, so closeBtGpsSocket closes exactly the
		 * connected socket.
		 */
		private BluetoothSocket btGpsSocket = null;
		private Object btGpsSocketLock = new Object();

		public BluetoothGpsReaderTask(BluetoothAdapter btAdapter,
				String btDeviceAddress) {
			this.bluetoothAdapter = btAdapter;
			this.deviceAddress = btDeviceAddress;
		}

		/**
		 * Allows up to three trials. A connect IOException closes the socket and pauses 500 ms
		 * when trials remain; too many empty reads retry at once. A normal return from the reader,
		 * after stop, cancel, interrupt or a read IOException, ends the task with no retry. A null
		 * socket, from a missing device or a failed reflection call, reports an error and stops
		 * every trial.
		 */
		@Override
		protected String doInBackground(Void... params) {
			BluetoothDevice btGpsDevice = discoverGpsDevice();
			int connectionTrialsLeft = 3;
			while (connectionTrialsLeft > 0) {

				BluetoothSocket gpsBtSocket = createInsecureSocket(btGpsDevice);

				if (gpsBtSocket != null) {
					try {
						// Connecting and assigning under the lock keeps closeBtGpsSocket from
						// seeing a socket that is only half set up.
						synchronized (btGpsSocketLock) {
							gpsBtSocket.connect();
							btGpsSocket = gpsBtSocket;
						}
						publishProgress(getFormattedString(R.string.gpsservice_connection_was_established_format,
									btGpsDevice.getName()));

						// connection successful
						try {
							readGpsDataFromSocket(gpsBtSocket);
							return null;
						} catch (TooManyBluetoothReadTriesException e) {
							connectionTrialsLeft--;
						}

					} catch (IOException e) {
						Log.e(TAG, "doInBackground(...) - IOException: "
								+ e.toString());
						e.printStackTrace();

						publishProgress(getFormattedString(R.string.gpsservice_connection_error));

						try {
							gpsBtSocket.close();
						} catch (IOException closeEx) {
							Log.w(TAG, "doInBackground(...) - close IOException: " + closeEx.getMessage());
						}

						// Pre-decrement: after the third failure the count is 0, so there is no
						// pause and the loop ends.
						if (--connectionTrialsLeft > 0) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException ex) {
								Log.w(TAG, "Sleep was interrupted: " + ex.getMessage());
								// An interrupt here comes from cancellation, so the task ends
								// rather than retrying.
								return null;
							}
						}
					} finally {
						// close connection
						closeBtGpsSocket();
					}
				} else {
					publishProgress(getFormattedString(R.string.gpsservice_connection_error));
					break;
				}
			}

			return null;
		}

		/**
		 * Looks up the device for the stored address only when the adapter exists and is enabled,
		 * and otherwise returns null. Discovery still running during a connection slows it, so the
		 * finally block cancels discovery whatever the lookup does.
		 */
		private BluetoothDevice discoverGpsDevice() {
			BluetoothDevice btGpsDevice = null;

			if (bluetoothAdapter != null) {
				if (bluetoothAdapter.isEnabled()) {
					
					try {
						btGpsDevice = bluetoothAdapter.getRemoteDevice(this.deviceAddress);

					} finally {

						// Zawsze trzeba anulować procedurę wykrywania urządzeń
						// Bluetooth
						boolean result = bluetoothAdapter.cancelDiscovery();
						
						if (!result) {
							Log.w(TAG, "BluetoothAdapter cancelDiscovery() result with false, btGpsDevice="+btGpsDevice);
						}
					}

					if (btGpsDevice == null) {
						publishProgress(getFormattedString(R.string.gpsservice_device_not_found));
					}

				} else {
					Log.w(TAG, "Brak wsparcia dla Bluetooth");
				}
			} else {
				Log.w(TAG, "Bluetooth wyłączony");
			}
			return btGpsDevice;
		}

		/**
		 * Polls while reading is on and the task is not cancelled. When data is ready it drains
		 * lines until the stream ends, nothing more is ready, or the task is cancelled, publishing
		 * each non-null line and resetting the failure count. Only the too-many-tries exception
		 * leaves the method. Interrupts and IOExceptions are logged and the method returns
		 * normally, which doInBackground treats as finished.
		 */
		private void readGpsDataFromSocket(BluetoothSocket gpsBtSocket)	throws TooManyBluetoothReadTriesException {
			try {
				// NMEA sentences are ASCII text, so the stream is decoded as US-ASCII.
				InputStreamReader isr = new InputStreamReader(gpsBtSocket.getInputStream(), "US-ASCII");
				
				BufferedReader bufReader = null;
				try {
					bufReader = new BufferedReader(isr);
					int failedReads = 0;

					while (readingGPS && !isCancelled()) {

						if (bufReader.ready()) {
							
							failedReads = 0;

							// odczyt NMEA
							int linesRead = 0;
							while (true) {

								linesRead++;

								String s = bufReader.readLine();

								if (s != null) {
									publishProgress(s);
								}

								// Stopping when nothing more is ready hands control back to the
								// sleep, which sets the poll rhythm.
								if (s == null || !bufReader.ready()
										|| isCancelled()) {
									break;
								}
							}
						} else {
							failedReads++;

							if (failedReads >= maxFailedReads) {
								publishProgress(getFormattedString(R.string.gpsservice_too_many_read_tries));

								throw new TooManyBluetoothReadTriesException();
							}
							
						}

						Thread.sleep(READ_INTERVAL);
					}
					
				} finally {
					if (bufReader != null) {
						bufReader.close();
					}
					
					isr.close();
				}

			} catch (InterruptedException e) {
				Log.w(TAG, "readGpsDataFromSocket(...) - InterruptedException: " + e.getMessage());
				
			} catch (IOException e) {
				Log.e(TAG, "readGpsDataFromSocket(...) - IOException: "	+ e.toString());
				e.printStackTrace();	
			}
		}
		
		/**
		 * Uses the outer component's context, which is null until setAppContext has run.
		 */
		private String getFormattedString(int resId, Object... formatArgs) {
			String msg = context.getString(resId);
			return String.format(msg, formatArgs);
		}

		/**
		 * Publishes a connecting message, then reflectively calls createInsecureRfcommSocket with
		 * channel 1. Each caught reflection failure is logged and yields null, and doInBackground
		 * treats null as a connection error.
		 */
		private BluetoothSocket createInsecureSocket(BluetoothDevice btGpsDevice) {
			BluetoothSocket gpsBtSocket = null;

			if (btGpsDevice != null) {

				publishProgress(getFormattedString(R.string.gpsservice_connecting_with_format, btGpsDevice.getName()));

				try {
					// metoda ukryta w API, wywoływana przez refleksję
					Method m = btGpsDevice.getClass().getMethod(
							"createInsecureRfcommSocket", new Class[] { int.class });

					gpsBtSocket = (BluetoothSocket) m.invoke(btGpsDevice,	Integer.valueOf(1));

				} catch (SecurityException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
			
			return gpsBtSocket;
		}

		/**
		 * A failed close is only logged, and the field is cleared anyway so the same socket is
		 * never closed twice.
		 */
		private void closeBtGpsSocket() {
			synchronized (btGpsSocketLock) {
				if (btGpsSocket != null) {
					try {
						btGpsSocket.close();
					} catch (IOException ex) {
						Log.w(TAG,	"BluetoothGpsReaderTask.onCancelled() - IOException: " + ex.getMessage());
					}
					btGpsSocket = null;
				}
			}
		}

		/**
		 * Runs on the main thread when doInBackground returns. It resets the component to
		 * NOT_SEARCHING when the task ends on its own, after failed connections or the end of the
		 * read loop.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				stopReading();
			}
		}

		/**
		 * Status messages and NMEA lines both travel through publishProgress, so status text
		 * reaches parseNmeaSentence too. There it is rejected unless it starts with "$".
		 */
		@Override
		protected void onProgressUpdate(String... values) {
			// NMEA SENTENCE PARSING
			String nmea = values[0].trim();
			
			if (nmea.length() < 1)
				return;
			
			parseNmeaSentence(nmea);
		}
	}
}
