/*
 * Fetches a URL's content on a background thread and hands it to subclass callbacks on the main
 * thread. execute calls onPreExecute on the caller's thread, then a one-shot TaskRunner runs
 * LongRunningTask, which returns the body, or "-1" when the request throws ApiException. Back on
 * the main looper, "-1" produces a centred connection toast and anything else goes to
 * onPostExecute. decodeJsonFromString is a separate static helper that pulls Version and
 * ReleaseDate out of the first element of a "results" array.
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

public abstract class RemoteJsonAsync {

	/* This class runs a task off the main thread and delivers
	 the result on the main looper. */

	private static class TaskRunner<R>
	{
		private final ExecutorService executor;

		private final Handler handler;

		/**
		 * Milliseconds the waiter passes to Future.get; defaults to 5000 and can be changed with
		 * setTimeout.
		 */
		private int TIMEOUT = 5000;

		public TaskRunner() { // allows for asynch tasks

			executor = Executors.newSingleThreadExecutor();

			// Bound to the main looper so the callback runs on the UI thread whatever thread
			// called executeAsync.
			handler = new Handler(Looper.getMainLooper());
		}

		public interface Callback<R> {
			void onComplete(R result);
		}

		public <R> void executeAsync(final Callable<R> callable, final Callback<R> callback) {

			final Future<R> futureResult = executor.submit(callable);
			// With one worker thread, this waiter runs only after the callable has finished, so
			// get returns the stored result. Any exception from the callable or the wait is
			// printed and the callback is never called.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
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
			// Shutdown still lets both queued tasks run but rejects further submissions, so each
			// TaskRunner serves one executeAsync call.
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
			WebRequestHelper23.prepareUserAgent(RFinderApplication.getAppContext());
			// "-1" is the failure marker that execute checks; it is returned when getUrlContent
			// throws ApiException.
			String results = "-1";

			try {
				results =  WebRequestHelper23.getUrlContent(input);
			}

			catch(WebRequestHelper23.ApiException ReadFailure) {

			}
			return(results);
		}
	}

	public RemoteJsonAsync() {

	}

	public void execute(String url) {

		// dispatch the work ahead
		onPreExecute();

		TaskRunner taskRunner = new TaskRunner<String>();
		taskRunner.executeAsync(

				new LongRunningTask(url), new TaskRunner.Callback<String>() {

					@Override
					public void onComplete(String result) {

						// Only the exact string "-1" counts as failure; a failed request shows the
						// toast and onPostExecute is not called.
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

	/* Decodes the version details from the first entry of "results" */
	public static HashMap<String, String> decodeJsonFromString(String str) {
		// Example: {"results":[{"Version":"2.1","ReleaseDate":"x"}]} yields a map with those two
		// keys. A missing key, a non-array results or an empty array throws JSONException, which
		// shows a toast and returns null.
		HashMap <String, String> map = new HashMap<String,String>();
		try {
			JSONObject root = new JSONObject(str);
			JSONArray thisResults = root.getJSONArray("results");
			JSONObject thisEntry = thisResults.getJSONObject(0);

			String version = thisEntry.getString("Version");
			String releaseDate = thisEntry.getString("ReleaseDate");

			map.put("Version", version);
			map.put("ReleaseDate",releaseDate);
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
		// Nested JSONObject values are converted recursively; arrays and scalars are stored as get
		// returns them, and a key that fails to read is skipped.
		JSONArray keysArray = object.names();
		for (int i = 0; i < keysArray.length(); i++) {
			try {
				String key = keysArray.getString(i);
				Object value = object.get(key);

				if (value instanceof JSONObject) {
					value = convertJSONObjectToHashMap((JSONObject)value);
				}
				hashMap.put(key, value);
			} catch (JSONException e) {
			}
		}
		return hashMap;
	}

	// Callbacks

	public abstract void onPostExecute(String result);

	public abstract void onPreExecute();
}
