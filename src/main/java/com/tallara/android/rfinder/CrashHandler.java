package com.tallara.android.rfinder;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an uncaught exception's stack trace, with user, device and version details, as an email
 * through the Mailgun messages API, then hands the exception to the default handler that was in
 * place before this one, which ends the app.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Locale.US keeps the timestamp's digits and separators fixed whatever the device locale is.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public String bodytext = "";
    private static final Object TAG = CrashHandler.class.getSimpleName();

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Catches everything, so a failure while building or sending the report never throws out
        // of the handler itself.
        try {
            Date dateNow = new Date();
            String date = this.dateFormat.format(dateNow);
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));
            String errorReport = stackTrace.toString();

            bodytext  = "User: "+ListResults.userCallsign+"\n\n";
            bodytext += "Device: "+Build.MODEL+"\n\n";
            bodytext += "OS Version: "+ ListResults.RomVersion+"\n\n";
            bodytext += "App Version: "+ListResults.OSver+"\n\n";
            bodytext += "Error:\n\n"+errorReport;

            OkHttpClient client = new OkHttpClient();
            String domainName = "mg.example";
            ListResults.userCallsign.equals("X0ABC");
            String subjecttext = "RFinder App Crash: "+ListResults.userCallsign;
            String textBody = bodytext;

            Request request = new Request.Builder()
                    .url("https://api.mailgun.net/v3/" + domainName + "/messages")
                    .addHeader("Authorization", Credentials.basic("api", "YOUR_MAILGUN_API_KEY"))
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(new FormBody.Builder()
                            .add("from", "RFinder App Crash <mailgun@"+domainName+">")
                            .add("to", "report@mail.example")
                            .add("subject", subjecttext)
                            .add("text", textBody)
                            .build())
                    .build();

            // The platform refuses a network call on the main thread, so the report is sent from
            // a thread of its own while the crashing thread waits for it.
            Thread sender = new Thread(() -> {
                try {
                    // execute() blocks this thread until the server answers or the call fails.
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        // A successful reply is JSON. A missing "message" field raises JSONException,
                        // which is caught below.
                        JSONObject rsp = new JSONObject(responseData);
                        Log.d(String.valueOf(TAG), "Email sent successfully with message: " + rsp.getString("message"));
                    } else {
                        Log.e(String.valueOf(TAG), "Failed to send email");
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            });
            sender.start();
            sender.join();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }
}
