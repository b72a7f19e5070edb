package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file on a background task, telling its feedback of the progress and of
 * the result of a download not cancelled. A failed or cancelled download leaves no file behind.
 */
public class FileDownloadTask {

	private static final String TAG = FileDownloadTask.class.getSimpleName();

	private static final int BUFFER_SIZE = 8192;

	private static final int TIMEOUT_MS = 60000;

	public enum DownloadResult {
		SUCCESS, FAILED, CANCELLED
	}

	public interface DownloadFeedback {
		/**
		 * resultLength is the size that the server gives, -1 when it gives none.
		 */
		void onDownloadProgress(int downloadedBytes, int resultLength);

		void onDownloadFinish(FileDownloadTask task, DownloadResult result);
	}

	private final URL url;

	private final File outputFile;

	private final DownloadFeedback feedback;

	private final DownloadAsyncTask asyncTask = new DownloadAsyncTask();

	private boolean executed = false;

	public FileDownloadTask(URL url, File outputFile, DownloadFeedback feedback) {
		this.url = url;
		this.outputFile = outputFile;
		this.feedback = feedback;
	}

	public void execute() {
		executed = true;
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void cancel() {
		asyncTask.cancel(true);
	}

	public boolean isExecuted() {
		return executed;
	}

	public AsyncTask.Status getTaskState() {
		return asyncTask.getStatus();
	}

	public File getOutputFile() {
		return outputFile;
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Integer, DownloadResult> {

		@Override
		protected DownloadResult doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "Download of " + url + " refused: " + connection.getResponseCode());
					return DownloadResult.FAILED;
				}
				int resultLength = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(outputFile);
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int downloadedBytes = 0;
					int read;
					while ((read = in.read(buffer)) != -1) {
						if (isCancelled()) {
							return DownloadResult.CANCELLED;
						}
						out.write(buffer, 0, read);
						downloadedBytes += read;
						publishProgress(downloadedBytes, resultLength);
					}
				} finally {
					out.close();
					in.close();
				}
				return DownloadResult.SUCCESS;
			} catch (IOException e) {
				Log.e(TAG, "Cannot download " + url + ": " + e.getMessage());
				return DownloadResult.FAILED;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// without a size from the server there is no percentage to show
			if (values[1] > 0) {
				feedback.onDownloadProgress(values[0], values[1]);
			}
		}

		@Override
		protected void onPostExecute(DownloadResult result) {
			if (result != DownloadResult.SUCCESS) {
				outputFile.delete();
			}
			feedback.onDownloadFinish(FileDownloadTask.this, result);
		}

		/**
		 * The one who cancelled knows: the feedback is not told.
		 */
		@Override
		protected void onCancelled(DownloadResult result) {
			outputFile.delete();
		}
	}
}
