/*
 * Fetches a URL with a GET on AsyncTask's thread pool and writes the joined response body, or the
 * exception, to the app log under the given tag. The caller gets nothing back.
 */
package cars;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET to the race server off the UI thread and logs its answer.
 */
public class HttpUtils {

	public static void query(Context c, SharedPreferences pref, final String url, final String tag) {
		// executeOnExecutor with THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks instead
		// of queueing it behind them on the default serial executor.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					StringBuilder answer = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// Lines are appended without separators, so a multi-line answer is logged as
					// one line.
					for (String line; (line = reader.readLine()) != null;) {
						answer.append(line);
					}
					reader.close();
					connection.disconnect();
					C.log(tag + " race server: " + answer);
				} catch (Exception e) {
					C.log(tag + " race server failed: " + e);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
