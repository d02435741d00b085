package com.tallara.android.rfinder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import com.tallara.android.rfinder.stubs.StandIns;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** What the tests of the main screen share: the stand-ins, the main screen, waiting for the web tasks. */
final class AppRun {

    private AppRun() {
    }

    /** Stand-ins up, the app's shared state as a fresh start has it, the main screen open. */
    static ListResults start() throws Exception {
        StandIns.start();
        ListResults.userEmail = ListResults.userPassword = ListResults.userCallsign = "";
        ListResults.currentLocation = null;
        ListResults.tracking = true;
        ListResults.listArray = new ArrayList<RepeaterData>();
        ShadowToast.reset();
        return Robolectric.buildActivity(ListResults.class).setup().get();
    }

    /** Runs the main looper until done holds (the web tasks run on real threads). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An account the web service knows. */
    static void serverAccount(String callsign, String email, String password) throws Exception {
        try (InputStream in = new URL("https://rfinder.example/register.php?callsign=" + callsign + "&email="
                + email + "&password=" + password).openStream()) {
            in.readAllBytes();
        }
    }

    /** The registration row the app keeps. */
    static void registrationRow(String callsign, String email, String password) {
        ContentValues values = new ContentValues();
        values.put("callsign", callsign);
        values.put("email", email);
        values.put("password", password);
        ListResults.settingsHelper.getWritableDatabase().insert("registration", null, values);
    }

    /** A column of settings.db's preferences row. */
    static String pref(String column) {
        return first(ListResults.settingsHelper.getReadableDatabase().query("preferences", new String[]{column},
                null, null, null, null, null));
    }

    /** A column of repeaters.db's auxsettings row. */
    static String aux(String column) {
        return first(ListResults.databaseHelper.getReadableDatabase().query("auxsettings", new String[]{column},
                null, null, null, null, null));
    }

    static String first(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
