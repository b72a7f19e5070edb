/*
 * Runs a SILP project import as a bound service. addTask starts a background task that asks
 * MLasForestryService for a project link, and a FileDownloadTask then fetches that link into the
 * mLas folder under the external Downloads directory. One notification under the NOTIFICATION id
 * tracks each stage, and the download callbacks turn it into a success or failure message. On
 * success the file path and update flag are stored in AppProperties and sent as a local broadcast.
 * After either download result the service stops itself. Clients reach the service through
 * LocalBinder, and addTask, cancelImport and isImportInProgress are synchronized on the service
 * instance.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.FileDownloadTask;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpDownloadService extends Service {

	/**
	 * Extra key holding the absolute path of the downloaded file in the broadcast.
	 */
	public static final String DOWNLOADED_PROJECT_URI = "DownloadedProjectUri";
	/**
	 * Extra key carrying the isUpdate flag of the import that produced the file.
	 */
	public static final String DOWNLOADED_PROJECT_IS_UPDATE_URI = "DownloadedProjectIsUpdate";
	/**
	 * Action of the local broadcast, the fully qualified class name; receivers must register with
	 * this same string.
	 */
	public static final String BROADCAST_MSG = SilpDownloadService.class.getName();
	/**
	 * A string resource id reused as the notification id, so every post and cancel in this class
	 * replaces or removes the same single notification.
	 */
	public static final int NOTIFICATION = R.string.silp_import_notification_title;
	
	private static final String TAG = SilpDownloadService.class.getSimpleName();
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private ProjectCreatorTask projectCreatorTask;
	private FileDownloadTask downloadTask;
	
	/**
	 * Set from each config in addTask and read later by the download callbacks, so it reflects the
	 * most recently added task.
	 */
	private boolean isUpdate = false;
	private final IBinder mBinder = new LocalBinder();
	
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate() {
    	// Must come before clearNotification, which uses this manager; it removes any notification
    	// left from an earlier run of the service.
    	notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    	clearNotification();
    	super.onCreate();
    }
    
    /**
     * True while the link task is running, or while the download task has been executed and its
     * state is RUNNING. A task that is pending or finished does not count as in progress.
     */
    public synchronized boolean isImportInProgress() {
		return (this.projectCreatorTask != null && this.projectCreatorTask.getStatus() == AsyncTask.Status.RUNNING)
				 || (this.downloadTask != null && this.downloadTask.isExecuted() && this.downloadTask.getTaskState() == AsyncTask.Status.RUNNING);
	}
	
	/**
	 * Only when an import is in progress, this cancels the link task unless it is finished or
	 * already cancelled, cancels the download, drops both references and removes the notification.
	 * stopService stops the service whether or not anything was cancelled.
	 */
	public synchronized void cancelImport(boolean stopService) {
		if (isImportInProgress()) {
			if (this.projectCreatorTask != null) {
				if (this.projectCreatorTask.getStatus() != AsyncTask.Status.FINISHED && !this.projectCreatorTask.isCancelled()) {
					this.projectCreatorTask.cancel(true);
				}
				this.projectCreatorTask = null;
			}
			
			if (this.downloadTask != null) {
				this.downloadTask.cancel();
				this.downloadTask = null;
			}
			clearNotification();
		}
		
		if (stopService) {
			stopSelf();
		}
	}
	
    @SuppressWarnings("deprecation")
	private void initNotification() {
		Intent notificationIntent = new Intent();
		PackageManager packMgr = getPackageManager();
		notificationIntent = packMgr.getLaunchIntentForPackage(getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
        this.notificationBuilder = new NotificationCompat.Builder(this)
		        .setContentTitle(getString(NOTIFICATION))
		        .setTicker(getString(R.string.silp_data_generating_project))
		        .setContentIntent(pendingNotificationIntent)
		        .setContentText(getString(R.string.silp_data_generating_project))
		        .setProgress(100, 100, true)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		        .setSmallIcon(R.drawable.ic_stat_notify)
		        .setContentIntent(pendingNotificationIntent);
        
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        this.notificationManager.notify(NOTIFICATION, notification);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateNotification(final String msg, int progressPercent, boolean canClear, boolean clearOnClick) {
    	this.notificationBuilder
	        .setTicker(msg)
	        .setContentText(msg);
    	
    	// a negative percent hides the progress bar
    	if (progressPercent > -1) {
    		this.notificationBuilder.setProgress(100, progressPercent, false);
    	} else {
    		this.notificationBuilder.setProgress(0, 0, false);
    	}
        
    	Notification notification =  this.notificationBuilder.build();
    	if (!canClear) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}
    	if (clearOnClick) {
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	}
        this.notificationManager.notify(NOTIFICATION, notification);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void addTask(SilpImportConfig packageConfig) {
    	clearNotification();
		
		this.isUpdate = packageConfig.isUpdate();
		if (this.projectCreatorTask == null) {
			this.projectCreatorTask = new ProjectCreatorTask();
		} else {
			cancelImport(false);
			this.projectCreatorTask = new ProjectCreatorTask();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.projectCreatorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, packageConfig);
		} else {
			this.projectCreatorTask.execute(packageConfig);
		}
	}
    
    private void clearNotification() {
    	this.notificationManager.cancel(NOTIFICATION);
    }
	
	/**
	 * Sends the path and the isUpdate flag only within this app through LocalBroadcastManager.
	 */
	private void broadcastDownloadedMsg(String path) {
		Intent intent = new Intent(BROADCAST_MSG);
		
		intent.putExtra(DOWNLOADED_PROJECT_URI, path);
		intent.putExtra(DOWNLOADED_PROJECT_IS_UPDATE_URI, isUpdate);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
    /**
     * Receives progress and result callbacks from the FileDownloadTask created in
     * ProjectCreatorTask.onPostExecute.
     */
    private class downloadFeedback implements FileDownloadTask.DownloadFeedback {

		@Override
		public void onDownloadProgress(int downloadedBytes, int resultLength) {
			updateNotification(
					getString(R.string.silp_data_project_download_progress), 
					getPercent(downloadedBytes, resultLength), 
					false,
					false
			);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onDownloadFinish(FileDownloadTask task, FileDownloadTask.DownloadResult result) {
			// On SUCCESS the path and update flag are saved before the broadcast, so they are kept
			// in AppProperties even if no receiver is listening. Every other result shows the
			// failure message. Both branches leave a clearable notification that closes on tap,
			// and both stop the service.
			switch (result) {
			case SUCCESS:
				AppProperties.getInstance().setSilpLastImportedProject(task.getOutputFile().getAbsolutePath());
				AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(isUpdate);
				updateNotification(
						getString(R.string.silp_data_project_download_success), 
						-1,
						true,
						true
				);
				broadcastDownloadedMsg(task.getOutputFile().getAbsolutePath());
				stopSelf();
				break;
				
			default:
				updateNotification(
						getString(R.string.silp_data_project_download_failed), 
						-1,
						true,
						true
				);
				stopSelf();
				break;
			}
			
			// Clearing both references makes isImportInProgress false and lets the next addTask
			// create fresh tasks.
			projectCreatorTask = null;
			downloadTask = null;
		}
		
		private int getPercent(int actual, int total) {
			// Multiplying by 100L first keeps the product in long range. For example, 1500 of 4000
			// bytes gives 150000 / 4000 = 37.
			return (int) ((actual * 100L) / total);
		}
		
	}
    
    /**
     * Runs the link lookup off the main thread, then starts the file download on the main thread.
     */
    private class ProjectCreatorTask extends AsyncTask<SilpImportConfig, Void, String> {
    	
    	private static final String MLAS_DOWNLOAD_DIR = "mLas";
    	
		@Override
		protected void onPreExecute() {
			initNotification();
			super.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(SilpImportConfig... params) {
			MLasForestryService downloadService = new MLasForestryService();
			SilpImportConfig config = params[0];
			
			String fromDate;
			String toDate;
			if (config.isUpdate()) {
				fromDate = String.valueOf(config.getFromDate() * -1);
				toDate = String.valueOf(config.getToDate() * -1);
			} else {
				fromDate = String.valueOf(config.getFromDate());
				toDate = String.valueOf(config.getToDate());
			}

			String result = downloadService.getProjectLink(
					config.getSilpConfig().getAddress(),
					config.getSilpConfig().getPort(),
					config.getSilpConfig().getLogin(),
					config.getSilpConfig().getPass(),
					config.getSilpConfig().getDbName(),
					fromDate, 
					toDate, 
					config.getSelectedLayers(), 
					config.getDataOptions(), 
					config.getForestries()							
			);
			
			if (isCancelled()) {
				result = null;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isCancelled()) {
				// A null or empty link shows the failure notification and starts no download.
				if (StringUtils.isNullOrEmpty(result)) {
					updateNotification(
							getString(R.string.silp_data_project_download_failed), 
							-1,
							true,
							true
					);
				} else {
					try {
						URL projectUrl = new URL(result);
						// Files go to Downloads/mLas on external storage, and mkdirs creates that
						// folder and any missing parents.
						File downloadDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		                File mLasDownloadDir = new File(downloadDir, MLAS_DOWNLOAD_DIR);
		                if (!mLasDownloadDir.exists()) {
		                	mLasDownloadDir.mkdirs();
		                }

		                // the last path segment of the URL is used as the file name
		                String fileName = "";
		                // For a path such as "/a/b/proj.zip" the loop keeps overwriting fileName
		                // and ends with "proj.zip".
		                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
		                splitter.setString(projectUrl.getFile());
		                while (splitter.hasNext()) {
		                    fileName = splitter.next();
		                }

		                downloadTask = new FileDownloadTask(
	                		projectUrl, 
	                		new File(mLasDownloadDir, fileName), 
	                		new downloadFeedback()
		                );
		                downloadTask.execute();
					} catch (MalformedURLException e) {
						// A link that is not a valid URL is logged and reported as a failure, and
						// no download starts.
						Log.e(TAG, "Param could not be parsed as a URL. " + e.toString());
						e.printStackTrace();
						updateNotification(
								getString(R.string.silp_data_project_download_failed), 
								-1,
								true,
								true
						);
					}
					
					super.onPostExecute(result);
				}
			}
		}
	}
    
    /**
     * Lets bound clients in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
    	public SilpDownloadService getService() {
            return SilpDownloadService.this;
        }
    }
}
