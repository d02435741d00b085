/*
 * Drives registration, the RFinderPi address screen and the subscription screen through their
 * click handlers under Robolectric. Each test starts with AppRun.start to reset the app's shared
 * static state, then seeds the web service with accounts or settings.db with a registration row.
 * Results are checked as toasts, rows in the registration and auxsettings tables, and the next
 * activity started. Web calls run on real threads, so checks after a click wait through
 * AppRun.waitFor or waitForToast instead of asserting at once.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.tallara.android.rfinder.stubs.RFinderWeb;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3, 4 and SubInfo (5): registration, the RFinderPi address and the subscription. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aNewUserIsSentToRegisterWhichKeepsTheRegistration() throws Exception {
        AppRun.start();
        RFinder search = Robolectric.buildActivity(RFinder.class).setup().get();
        // With no registration row yet, opening the search screen at once starts Register.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());

        Register screen = Robolectric.buildActivity(Register.class, next).setup().get();
        type(screen, R.id.regCallsignEditText, "n0new");
        // Only the callsign is filled, so the screen refuses before anything reaches the service,
        // as the null account lookup confirms.
        screen.onRegisterClick(null);
        AppRun.waitForToast("Enter your callsign, e-mail and password.");
        assertNull(RFinderWeb.account("new@example.com"));

        type(screen, R.id.regEmailEditText, "new@example.com");
        type(screen, R.id.regPasswordEditText, "Secret 1");
        screen.onRegisterClick(null);
        // The screen finishes only after the service accepts the registration, so this wait also
        // orders the database checks after it.
        AppRun.waitFor(screen::isFinishing);
        // The callsign typed as "n0new" comes back upper-cased, both from the service and in the
        // stored row.
        assertEquals("N0NEW", RFinderWeb.account("new@example.com")[0]);
        assertEquals("N0NEW new@example.com Secret 1", AppRun.first(ListResults.settingsHelper.getReadableDatabase()
                .rawQuery("SELECT callsign || ' ' || email || ' ' || password FROM registration", null)));

        // Now that the row exists, a fresh search screen starts nothing and shows the stored
        // e-mail.
        search = Robolectric.buildActivity(RFinder.class).setup().get();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals("new@example.com", ((TextView) search.findViewById(R.id.emailcaption)).getText().toString());
    }

    /** The service refuses an e-mail taken with another password, and a registration it does not know. */
    @Test
    public void theServiceChecksTheRegistration() throws Exception {
        AppRun.start();
        AppRun.serverAccount("K0OLD", "taken@example.com", "first");
        Register screen = Robolectric.buildActivity(Register.class).setup().get();
        type(screen, R.id.regCallsignEditText, "K0NEW");
        type(screen, R.id.regEmailEditText, "taken@example.com");
        type(screen, R.id.regPasswordEditText, "second");
        screen.onRegisterClick(null);
        AppRun.waitForToast("This e-mail is registered with another password.");
        // A refused registration stores no row, so the count stays at zero.
        assertEquals("0", AppRun.first(ListResults.settingsHelper.getReadableDatabase()
                .rawQuery("SELECT count(*) FROM registration", null)));

        // At start the main screen checks this row's wrong password with the service, shows the
        // toast, then sends the user to Register.
        AppRun.registrationRow("K0OLD", "taken@example.com", "wrong");
        ActivityController<ListResults> main = Robolectric.buildActivity(ListResults.class).setup();
        AppRun.waitForToast("Unknown e-mail or wrong password.");
        assertEquals(Register.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRFinderPiAddressIsShownAndSaved() throws Exception {
        AppRun.start();
        ActivityController<RFPSettings> c = Robolectric.buildActivity(RFPSettings.class).setup();
        EditText address = c.get().findViewById(R.id.piAddressEditText);
        assertEquals(DatabaseHelper.DEFAULT_IPADDRESSPI, address.getText().toString());

        // A blank address is refused and auxsettings keeps the default.
        address.setText(" ");
        c.get().onSaveClick(null);
        AppRun.waitForToast("Enter the address of the RFinderPi box.");
        assertEquals(DatabaseHelper.DEFAULT_IPADDRESSPI, AppRun.aux("ipaddresspi"));

        address.setText("rfinderpi.local");
        c.get().onSaveClick(null);
        assertTrue(c.get().isFinishing());
        assertEquals("rfinderpi.local", AppRun.aux("ipaddresspi"));
        // Saving also updates the static address the rest of the app reads, and a new settings
        // screen shows the saved value.
        assertEquals("rfinderpi.local", RFinder.RFinderPiAddress);
        address = Robolectric.buildActivity(RFPSettings.class).setup().get().findViewById(R.id.piAddressEditText);
        assertEquals("rfinderpi.local", address.getText().toString());
    }

    /**
     * A new SubInfo each call, so every call asks the service again.
     */
    private static TextView expiry() {
        return Robolectric.buildActivity(SubInfo.class).setup().get().findViewById(R.id.txtExpires);
    }

    @Test
    public void subscriptionInfoIsUnpaidUntilSetAndThePurchaseOpensTheBrowser() throws Exception {
        AppRun.start();
        AppRun.serverAccount("K0SUB", "Sub@Example.com", "Pass");
        AppRun.registrationRow("K0SUB", "Sub@Example.com", "Pass");
        // SubInfo reads the static e-mail, which AppRun.start clears to an empty string.
        ListResults.userEmail = "Sub@Example.com"; // as the main screen reads it at its start
        TextView expires = expiry();
        // The expiry text stays empty until the service answers, so the wait ends on the first
        // non-empty text.
        AppRun.waitFor(() -> expires.getText().length() > 0);
        assertEquals("unpaid", expires.getText().toString());

        // The subscription is keyed by the lower-case e-mail while the account uses mixed case, so
        // the date shown depends on the lookup ignoring case.
        RFinderWeb.setSubscription("sub@example.com", "2027-06-30", "TRIAL");
        SubInfo screen = Robolectric.buildActivity(SubInfo.class).setup().get();
        TextView paid = screen.findViewById(R.id.txtExpires);
        AppRun.waitFor(() -> paid.getText().length() > 0);
        assertEquals("2027-06-30 (TRIAL)", paid.getText().toString());

        screen.onPurchaseClick(null);
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The purchase link keeps the e-mail's case and encodes only the at sign.
        assertEquals("https://rfinder.example/purchase.php?email=Sub%40Example.com", browser.getDataString());
        screen.onResetClick(null);
        assertEquals(Register.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With the stored password changed, the service refuses the lookup and the expiry stays
        // empty.
        ListResults.settingsHelper.getWritableDatabase().execSQL("UPDATE registration SET password = 'nope'");
        TextView refused = expiry();
        AppRun.waitForToast("Unknown e-mail or wrong password.");
        assertEquals("", refused.getText().toString());
    }
}
