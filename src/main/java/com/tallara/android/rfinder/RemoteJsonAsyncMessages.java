/*
 * Downloads a URL on a worker thread and reports the text to subclass hooks on the UI thread, with
 * a message-oriented JSON decoder alongside. onPreExecute runs synchronously in execute before the
 * TaskRunner is built. The TaskRunner runs the download, waits for it with a timeout and posts the
 * result to the main looper. A "-1" result, meaning the request threw ApiException, ends in a
 * connection-failure toast instead of onPostExecute.
 */
package com.tallara.android.rfinder;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This subroutine provides a rudimentary asynchronous task manager. */

public abstract class RemoteJsonAsyncMessages {

	/* This class runs a task off the main thread and delivers
	 the result on the main looper. */

	private static class TaskRunner<R>
	{
		private final ExecutorService executor;

		private final Handler handler;

		private int TIMEOUT = 5000;

		public TaskRunner() { // allows for asynch tasks

			// One worker thread runs the download and then the waiting runnable, in submission
			// order.
			executor = Executors.newSingleThreadExecutor();

			handler = new Handler(Looper.getMainLooper());
		}

		public interface Callback<R> {
			void onComplete(R result);
		}

		public <R> void executeAsync(final Callable<R> callable, final Callback<R> callback) {

			final Future<R> futureResult = executor.submit(callable);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Blocks the worker for at most TIMEOUT milliseconds. A timeout, an
						// interruption or an exception thrown by the callable is caught below, and
						// then no callback is posted.
						final R result = futureResult.get(TIMEOUT, TimeUnit.MILLISECONDS);
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onComplete(result);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// No further tasks are accepted after this, so each request needs a new TaskRunner,
			// which execute creates.
			executor.shutdown();

		}
		public void setTimeout(int timeout) {
			TIMEOUT = timeout;
		}
	}

	private static class LongRunningTask implements Callable<String> {

		private final String input;

		public LongRunningTask(String input) {
			this.input = input;
		}

		@Override
		public String call() {
			// The user agent is prepared on the worker thread before each request.
			WebRequestHelper23.prepareUserAgent(RFinderApplication.getAppContext());
			String results = "-1";

			try {
				results =  WebRequestHelper23.getUrlContent(input);
			}

			catch(WebRequestHelper23.ApiException ReadFailure) {

			}
			return(results);
		}
	}

	public RemoteJsonAsyncMessages() {

	}

	public void execute(String url) {

		// dispatch the work ahead
		onPreExecute();

		// A fresh runner per call gives each request its own executor thread.
		TaskRunner taskRunner = new TaskRunner<String>();
		taskRunner.executeAsync(

				new LongRunningTask(url), new TaskRunner.Callback<String>() {

					@Override
					public void onComplete(String result) {

						if ((result.equals("-1"))) {
							SpannableString s = new SpannableString("Could not establish a connection to: \n \n RFinder Network Services");
							s.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 64, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							Toast.makeText(RFinderApplication.getAppContext(), s, Toast.LENGTH_LONG).show();
						}

						// collection task has finished, call the callback
						else		 {
							onPostExecute(result);
						}
					}
				});
	}

	/* Decodes the version and message details from the first entry of "results" */
	public static HashMap<String, String> decodeJsonFromString(String str) {
		// All five fields must be present as strings in results[0]. If any lookup fails the whole
		// map is discarded, a toast is shown and null is returned.
		HashMap <String, String> map = new HashMap<String,String>();
		try {
			JSONObject root = new JSONObject(str);
			JSONArray thisResults = root.getJSONArray("results");
			JSONObject thisEntry = thisResults.getJSONObject(0);

			String version = thisEntry.getString("Version");
			String releaseDate = thisEntry.getString("ReleaseDate");
			// Values are stored under the same spellings used to read them, so callers must look
			// up "Reciever" exactly as written.
			String reciever = thisEntry.getString("Reciever");
			String sender = thisEntry.getString("Sender");
			String message = thisEntry.getString("Message");

			map.put("Version", version);
			map.put("ReleaseDate", releaseDate);
			map.put("Reciever", reciever);
			map.put("Sender", sender);
			map.put("Message", message);
		} catch(JSONException e){
			e.printStackTrace();
			Toast.makeText(RFinderApplication.getAppContext(),"Issue formatting remote data",
					Toast.LENGTH_SHORT).show();
			return null;
		}
		return map;
	}

	private static Map<String, Object> convertJSONObjectToHashMap(JSONObject object) {
		HashMap<String, Object> hashMap = new HashMap<>();
		object.names();
		return hashMap;
	}

	// Callbacks

	public abstract void onPostExecute(String result);

	public abstract void onPreExecute();
}
