/*
 * Exercises the radio handset paths end to end: the app's screens, broadcast receivers, services
 * and binder make the calls, and RadioModule records what reached the module as an int array read
 * through module(). Each test starts with the handset flag on and the radio powered off. plainHost
 * puts the static flags, S700 streams and suppression back afterwards, because these statics
 * outlive a test. Work posted to the main looper runs when the looper is idled, and await polls
 * for results that come from background threads.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.aidl.ReadAMBEData;
import com.tallara.android.rfinder.aidl.WriteAMBEData;
import com.tallara.android.rfinder.roip.service.MyKeyService;
import com.tallara.android.rfinder.service.AIDLService;
import com.tallara.android.rfinder.stubs.NetworkStandIn;
import com.tallara.android.rfinder.stubs.RadioModule;
import com.tallara.android.rfinder.stubs.RadioOffsetService;
import com.tallara.android.rfinder.stubs.StandIns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The radio handset: the module stand-in behind every call, the app's code in front. */
@RunWith(RobolectricTestRunner.class)
public class RadioDeviceTest {

    /**
     * The Robolectric application, used for broadcasts, shared preferences, strings and service
     * binding.
     */
    private Application app;

    /**
     * ListResults keeps radio state in static fields, so each test resets them. Powering the
     * intercom off leaves the module at POWER 0, which talkgroupLinkReachesTheRadio checks first.
     */
    @Before
    public void handset() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        ListResults.onRunbo = true;
        ListResults.radioOn = false;
        ListResults.runboVersion = 0;
        ListResults.radioDMRId = 0;
        RFinderApplication.mIntercom.intercomPowerOff();
    }

    /**
     * Restores a host with neither handset flag set, so later tests in the same process do not
     * take the handset or S700 paths. Suppression goes back to 0 after the binder test sets it to
     * 1.
     */
    @After
    public void plainHost() {
        ListResults.onRunbo = false;
        ListResults.onS700 = false;
        ListResults.radioOn = false;
        ListResults.mS700InputStream = null;
        ListResults.mS700OutputStream = null;
        RFinderApplication.mIntercom.intercomPowerOff();
        RFinderApplication.mIntercom.setTxRxSuppress(0);
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about ten seconds, idling the main looper each
     * round so posted results land. A final idle and an assertion fail the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Reads one slot of the module state array, indexed by RadioModule's constants.
     */
    private static int module(int what) {
        return RadioModule.state()[what];
    }

    /**
     * Builds the result a tuning row returns: the same frequency for receive and transmit,
     * talkgroup 91, colour code 3, timeslot 2, receive and transmit tone 14, and both DCS values
     * 0.
     */
    private static Intent userRadio(String freq, String mode) {
        return new Intent().putExtra("Freq", freq).putExtra("FreqTX", freq).putExtra("Mode", mode)
                .putExtra("Talkgroup", "91").putExtra("ColorCode", "3").putExtra("Timeslot", "2")
                .putExtra("RxTcs", "14").putExtra("TxTcs", "14").putExtra("RxDcs", "0").putExtra("TxDcs", "0");
    }

    /**
     * Idles the main looper after the broadcast so registered receivers have run before the test
     * asserts.
     */
    private void sendVendor(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 1: the main screen sends its radio state (with the band correction) to the module. */
    @Test
    public void mainScreenProgramsThePoweredRadio() throws Exception {
        ActivityController<ListResults> main = Robolectric.buildActivity(ListResults.class).setup();
        ListResults screen = main.get();
        // band corrections saved in Radio Settings count from the return to the main screen
        app.getSharedPreferences("runbo", 0).edit().putInt("QRGuhf", 14).putInt("QRGvhf", -3).commit();
        main.pause().resume();
        // Request code 3 carries a tuning row. With radioOn false the screen only warns, and the
        // module must not hold the corrected 44606264.
        screen.onActivityResult(3, Activity.RESULT_OK, userRadio("446.0625", "DMR"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You must first power on"));
        assertNotEquals(44606264, module(RadioModule.RX_FREQ));

        RFinderApplication.mIntercom.intercomPowerOn();
        ListResults.radioOn = true;
        screen.onActivityResult(3, Activity.RESULT_OK, userRadio("446.0625", "DMR"));
        // 446.0625 goes out as 44606250, plus the UHF correction 14, giving 44606264 for both
        // receive and transmit.
        await(() -> module(RadioModule.RX_FREQ) == 44606250 + 14);
        int[] radio = RadioModule.state();
        assertEquals(44606264, radio[RadioModule.TX_FREQ]);
        // DMR arrives as mode 0 and FM, below, as mode 1; talkgroup 91 becomes the call ID.
        assertEquals(0, radio[RadioModule.MODE]);
        assertEquals(14, radio[RadioModule.RX_TONE]);
        assertEquals(3, radio[RadioModule.COLOR_CODE]);
        assertEquals(2, radio[RadioModule.TIMESLOT]);
        assertEquals(91, radio[RadioModule.CALL_ID]);
        // The confirmation toast is waited for separately because it can land after the module
        // already holds the frequency.
        await(() -> "Device parameters set.".equals(ShadowToast.getTextOfLatestToast()));

        // VHF takes the VHF correction; "144.39" is 14439000, not one unit low
        screen.onActivityResult(3, Activity.RESULT_OK, userRadio("144.39", "FM"));
        // 14439000 - 3 = 14438997 reaches the module, and the mode switches to 1 for FM.
        await(() -> module(RadioModule.RX_FREQ) == 14439000 - 3);
        assertEquals(1, module(RadioModule.MODE));

        // a bad row leaves the tuning state as it was
        screen.onActivityResult(3, Activity.RESULT_OK, userRadio("439.0", "DMR").putExtra("Talkgroup", "9x"));
        // Talkgroup "9x" is not a number, so the whole row is rejected with this toast.
        assertEquals("Error: Invalid Frequency Data.", ShadowToast.getTextOfLatestToast());
        // The screen keeps the uncorrected 14439000 while the module holds 14438997, so the
        // correction is applied only on the way to the module.
        assertEquals(14439000, ListResults.radioRxFreq);
        assertEquals(1, ListResults.radioMode);
        assertEquals(14439000 - 3, module(RadioModule.RX_FREQ));
        main.destroy();
    }

    /** Job 2: a talkgroup link powers the radio on and puts the link's group on it. */
    @Test
    public void talkgroupLinkReachesTheRadio() throws Exception {
        // kept by Radio Setup and the last tuning; this process has no main screen yet
        app.getSharedPreferences("runbo", 0).edit().putInt("mode", 0).putInt("runboVersion", 500)
                .putInt("rxFreq", 43945000).putInt("groupCall", 9).putInt("colorCode", 1).commit();
        // A link whose path is not a number makes Hoseline finish during setup; the module is
        // still off afterwards.
        Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse("rfinder://hose/tg9x"));
        assertTrue(Robolectric.buildActivity(Hoseline.class, bad).setup().get().isFinishing());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rfinder://hose/3100"));
        assertEquals(Hoseline.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The module is still off, so the link itself has to power it on.
        assertEquals(0, module(RadioModule.POWER));
        Hoseline hose = Robolectric.buildActivity(Hoseline.class, link).setup().get();
        // no DMR ID kept yet: the link asks for it
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("3100001");
        // Confirming the entered ID lets the link go on; Hoseline finishes once the module is
        // programmed.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(hose::isFinishing);
        // The call and receive group both come from the link's 3100 and the user ID from the
        // prompt. The module version 500 and receive frequency 43945000 come from the stored
        // preferences, since no main screen has loaded them.
        int[] radio = RadioModule.state();
        assertEquals(1, radio[RadioModule.POWER]);
        assertEquals(3100, radio[RadioModule.CALL_ID]);
        assertEquals(3100, radio[RadioModule.RX_GROUP]);
        assertEquals(3100001, radio[RadioModule.USER_ID]);
        assertEquals(500, radio[RadioModule.MODULE]);
        assertEquals(43945000, radio[RadioModule.RX_FREQ]);   // sent the firmware-300 way
        assertTrue(ListResults.radioOn);
        // reduce keeps the last matching broadcast, so an earlier power intent cannot satisfy the
        // check.
        Intent power = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.runbo.walkietalkie.action.POWER".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("power=on", power.getStringExtra("parameter_power"));
        // The link's group replaces the 9 stored above, and the prompted ID is stored as radioId.
        assertEquals(3100, app.getSharedPreferences("runbo", 0).getInt("groupCall", 0));
        assertEquals(3100001, app.getSharedPreferences("runbo", 0).getInt("radioId", 0));
    }

    /** Job 3: offsets kept and uploaded, versions shown, firmware forced on a powered-off module. */
    @Test
    public void advancedSettingsSavesUploadsAndFlashes() throws Exception {
        // Offsets are uploaded under the device's ANDROID_ID, so it is fixed here and used as the
        // key into RadioOffsetService.OFFSETS.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a6e1");
        // The module version confirmed here is what the version line on the force-firmware button
        // shows.
        RFinderApplication.mIntercom.confirmModuleVersion(300);
        RFinderApplication.mIntercom.intercomPowerOn();
        ListResults.radioOn = true;
        AdvancedSettings screen = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        Button force = (Button) screen.findViewById(R.id.forcefirmwareUpdateButton);
        assertTrue(force.getText().toString().contains("Radio version: STANDIN-300."));
        assertTrue(force.getText().toString().contains("App Version: "));

        ((EditText) screen.findViewById(R.id.uhfInputAdvanced)).setText("145");
        ((EditText) screen.findViewById(R.id.vhfInputAdvanced)).setText("-20");
        ((EditText) screen.findViewById(R.id.dmrInputAdnvaced)).setText("0");
        // Entries are stored and sent divided by ten with truncation: 145 becomes 14, -20 becomes
        // -2 and 0 stays 0.
        screen.okayClick(null);
        await(() -> "uhf=14&vhf=-2&dmr=0".equals(RadioOffsetService.OFFSETS.get("a6e1")));
        SharedPreferences runbo = app.getSharedPreferences("runbo", 0);
        assertEquals(14, runbo.getInt("QRGuhf", 0));

        // a field that is no number keeps the stored offsets, which are sent again
        screen = Robolectric.buildActivity(AdvancedSettings.class).setup().get();
        ((EditText) screen.findViewById(R.id.uhfInputAdvanced)).setText("abc");
        // Clearing the recorded uploads makes the next wait prove a fresh upload rather than the
        // first one.
        RadioOffsetService.OFFSETS.clear();
        screen.okayClick(null);
        await(() -> "uhf=14&vhf=-2&dmr=0".equals(RadioOffsetService.OFFSETS.get("a6e1")));

        int firmware = module(RadioModule.FIRMWARE);
        // Forcing firmware shows the radio-off message, raises the module's firmware counter by
        // exactly one, and leaves both the module and radioOn off.
        screen.forcefirmwareClick(force);
        assertEquals(app.getString(R.string.radio_off), ShadowToast.getTextOfLatestToast());
        await(() -> module(RadioModule.FIRMWARE) == firmware + 1);
        assertEquals(0, module(RadioModule.POWER));
        assertFalse(ListResults.radioOn);
    }

    /** Job 4: the handset's keys, knob and squelch, as the vendor broadcasts them. */
    @Test
    public void hardwareEventsDriveRadioAndScreen() throws Exception {
        // A connected headset is registered through the adapter's headset profile proxy, so a
        // query through that profile reports it as connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("DellKing E2");
        BluetoothHeadset proxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(proxy).addConnectedDevice(headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
        ListResults screen = Robolectric.buildActivity(ListResults.class).setup().get();
        RFinderApplication.mIntercom.intercomPowerOn();
        ListResults.radioOn = true;
        RFinderApplication.mIntercom.setUserID(3107001);
        // 2351 among these parameters is the value that squelch opening reports back as the
        // incoming call ID.
        RFinderApplication.mIntercom.setRunboTRXparameters(0, 43900000, 43900000, 0, 0, 1, 0, 0, 1, 1, 1, 2351, 1);

        // Squelch opening reads the caller from the module: user ID 3107001 and call ID 2351. The
        // tuned-repeater line then ends with the heard ID.
        sendVendor(new Intent("com.runbo.ptt.sq.start"));
        assertEquals("3107001", ListResults.radioReceiveID);
        assertEquals(2351, ListResults.radioDMRIncomingCallID);
        assertTrue(((TextView) screen.findViewById(R.id.tunedRepeater)).getText().toString().endsWith("Heard: 3107001"));

        int volume = ListResults.radioVolume;
        // A knob position raises the volume by one, and the new value goes to the module and to
        // the volume preference.
        sendVendor(new Intent("com.runbo.knobkey.channel").putExtra("channel", 6));
        assertEquals(volume + 1, ListResults.radioVolume);
        assertEquals(ListResults.radioVolume, module(RadioModule.VOLUME));
        assertEquals(ListResults.radioVolume, app.getSharedPreferences("runbo", 0).getInt("volume", -1));
        sendVendor(new Intent("com.runbo.knobkey.channel"));   // no position: ignored
        assertEquals(volume + 1, module(RadioModule.VOLUME));

        // Send-key down and up start and stop transmission, and the other PTT down action keys the
        // module as well.
        sendVendor(new Intent("com.runbo.sendkey.key.down"));
        assertEquals(1, module(RadioModule.TRANSMITTING));
        sendVendor(new Intent("com.runbo.sendkey.key.up"));
        assertEquals(0, module(RadioModule.TRANSMITTING));
        sendVendor(new Intent("com.zello.ptt.down"));
        assertEquals(1, module(RadioModule.TRANSMITTING));
        sendVendor(new Intent("com.runbo.ptt.key.down"));   // the headset's PTT switches the codec
        // At runboVersion 0 the press is expected to show only the toast "1".
        assertEquals("1", ShadowToast.getTextOfLatestToast());
        // newer firmware: the press plays the admit tone with the microphone muted, then unmutes it
        ListResults.runboVersion = 300;
        sendVendor(new Intent("com.runbo.ptt.key.down"));
        assertEquals(1, module(RadioModule.MICROPHONE));

        // onKeyEvent is not callable from here, so reflection with setAccessible invokes it on a
        // created service.
        MyKeyService keys = Robolectric.buildService(MyKeyService.class).create().get();
        Method onKey = MyKeyService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
        onKey.setAccessible(true);
        // A press of key code 302 is not consumed (false). Releasing 301 must make pttDown the
        // latest broadcast.
        assertFalse((Boolean) onKey.invoke(keys, new KeyEvent(KeyEvent.ACTION_DOWN, 302)));
        onKey.invoke(keys, new KeyEvent(KeyEvent.ACTION_UP, 301));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.tallara.android.rfinder.roip.service.pttDown", sent.get(sent.size() - 1).getAction());
    }

    /** Job 5: the S700's voice-call check frame out, its replies decoded from the serial stream. */
    @Test
    public void s700SerialFramesOutAndIn() throws Exception {
        // With onS700 set, the record broadcast writes a check frame to mS700OutputStream, which
        // is captured here.
        ListResults.onS700 = true;
        ListResults.radioOn = true;
        ByteArrayOutputStream toModule = new ByteArrayOutputStream();
        ListResults.mS700OutputStream = toModule;
        sendVendor(new Intent("com.wwzl.djj.receive.start.record"));
        byte[] frame = toModule.toByteArray();
        assertEquals(9, frame.length);
        assertEquals(0x2b, frame[1]);
        // Bytes are masked with 0xff into chars because Java bytes are signed, so values above
        // 0x7f stay positive for PcCheckSum.
        char[] check = new char[9];
        for (int i = 0; i < 9; i++) check[i] = (char) (frame[i] & 0xff);
        assertEquals(0, ListResults.PcCheckSum(check, 9));   // a frame with its checksum sums to all ones

        // the main screen opens the module's serial port (here a pipe) and starts the responder
        File port = new File(System.getProperty("java.io.tmpdir"), "ttyS700-" + System.nanoTime());
        // mkfifo creates a named pipe, so the test needs a POSIX host with that command; exit code
        // 0 confirms it ran.
        assertEquals(0, new ProcessBuilder("mkfifo", port.getPath()).start().waitFor());
        port.deleteOnExit();
        // The port path is set before the main screen is built, since the screen opens the port
        // and starts the responder during setup.
        ListResults.S700_SERIAL_PORT = port.getPath();
        ActivityController<ListResults> main = Robolectric.buildActivity(ListResults.class).setup();
        // Robolectric only records started services, so the responder's intent is found and the
        // service is created and started by hand.
        Intent responder = shadowOf(app).getAllStartedServices().stream().filter(i ->
                S700SerialResponder.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // Cleared so the first caller ID can only come from the frames written below.
        ListResults.radioReceiveID = null;
        ServiceController<S700SerialResponder> service =
                Robolectric.buildService(S700SerialResponder.class, responder).create().startCommand(0, 1);
        // Opening a FIFO for writing blocks until a reader has it open, so this line waits until
        // the responder has opened the port.
        OutputStream module = new FileOutputStream(port);
        // no call (no data): nothing changes; then a call from 3120001 (0x2f9b81), contact type 2
        module.write(new byte[] {0x68, 0x2b, 0x02, 0x00, 0, 0, 0, 0, 0x10});
        // Frames start with 0x68 and a command byte, carry the data length at index 7 and end with
        // 0x10. The empty frame is 9 bytes; the call frame has length 5, giving 8 + 5 + 1 = 14
        // bytes.
        module.write(new byte[] {0x68, 0x2b, 0x02, 0x00, 0, 0, 0, 5, 0x02, 0x00, 0x2f, (byte) 0x9b, (byte) 0x81, 0x10});
        module.flush();
        await(() -> "3120001".equals(ListResults.radioReceiveID));
        assertEquals(2, ListResults.radioDMRIncomingCallType);

        // The version reply is 27 bytes: header with command 0x34 and length 18 at index 7, the 18
        // text characters at 8 to 25, and 0x10 at 26.
        byte[] version = new byte[27];
        byte[] text = "S700-DMR V1.02.003".getBytes("ISO-8859-1");
        version[0] = 0x68; version[1] = 0x34; version[2] = 0x02; version[7] = 18;
        System.arraycopy(text, 0, version, 8, 18);
        version[26] = 0x10;
        module.write(version);
        module.flush();
        // The decoded text is shown in a toast after a "Radio Version" prefix.
        await(() -> "Radio Version S700-DMR V1.02.003".equals(ShadowToast.getTextOfLatestToast()));

        // a call from 3120002, then a short checksum-error reply in a later read: the reply is read
        // from its own bytes, not from what the call left in the buffer
        module.write(new byte[] {0x68, 0x2b, 0x02, 0x00, 0, 0, 0, 5, 0x02, 0x00, 0x2f, (byte) 0x9b, (byte) 0x82, 0x10});
        module.flush();
        await(() -> "3120002".equals(ListResults.radioReceiveID));
        ListResults.radioReceiveID = null;
        module.write(new byte[] {0x68, 0x2b, 0x02, 0x02, 0x10});
        module.flush();
        // The pause keeps the 5-byte reply and the version-failure frame in separate reads.
        Thread.sleep(1500);
        module.write(new byte[] {0x68, 0x34, 0x02, 0x01, 0x10});
        module.flush();
        await(() -> "Check Radio Version Failure".equals(ShadowToast.getTextOfLatestToast()));
        // Still null: no short reply was decoded as a call from the bytes the earlier call left
        // behind.
        assertEquals(null, ListResults.radioReceiveID);

        // stopped, the responder's thread ends
        module.close();
        // Closing the writer ends the pipe for the reader. Destroying the service must then let
        // its worker thread, named ServiceStartArguments, finish within the wait.
        service.destroy();
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "ServiceStartArguments".equals(t.getName())));
        main.destroy();
    }

    /** Job 7: Radio Setup in the main menu takes the DMR ID and initializes the module with it. */
    @Test
    public void radioSetupInitializesTheModuleWithTheDmrId() throws Exception {
        ActivityController<ListResults> main = Robolectric.buildActivity(ListResults.class).setup();
        // Radio Setup prompts for a DMR ID, and 0 is rejected with the invalid-ID message.
        shadowOf(main.get()).clickMenuItem(R.id.ic_radiosetup);
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(setup).getView()).setText("0");
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.invalid_radioid), ShadowToast.getTextOfLatestToast());

        shadowOf(main.get()).clickMenuItem(R.id.ic_radiosetup);
        setup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(setup).getView()).setText("3100042");
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The version 500 is read back from the module after the ID is set. It is stored along
        // with the ID and the module's version text.
        await(() -> ListResults.runboVersion == 500);   // the module's own answer
        assertEquals(1, module(RadioModule.POWER));
        assertEquals(3100042, module(RadioModule.USER_ID));
        assertTrue(ListResults.radioOn);
        SharedPreferences runbo = app.getSharedPreferences("runbo", 0);
        assertEquals(3100042, runbo.getInt("radioId", 0));
        assertEquals(500, runbo.getInt("runboVersion", 0));
        assertTrue(runbo.getString("module_version", "").startsWith("STANDIN-"));

        // with the version known, PTT up releases and Set Radio on the on-air list tunes the radio
        sendVendor(new Intent("com.zello.ptt.down"));
        assertEquals(1, module(RadioModule.TRANSMITTING));
        sendVendor(new Intent("com.zello.ptt.up"));
        assertEquals(0, module(RadioModule.TRANSMITTING));
        // The on-air list is given one DMR repeater: receive 439.45, transmit 431.85, talkgroup
        // 3100.
        NetworkStandIn.clear();
        NetworkStandIn.checkin("Callsign", "W2DMR", "Mode", "DMR", "Freq", "439.45", "FreqTX", "431.85",
                "Talkgroup", "3100", "ColorCode", "3", "Timeslot", "2");
        shadowOf(main.get()).clickMenuItem(R.id.ic_onair);
        // The menu starts MapActivity2 for a result. Robolectric does not run it, so it is built
        // from the recorded intent and its result is fed back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        MapActivity2 onAir = Robolectric.buildActivity(MapActivity2.class, started.intent).setup().get();
        await(() -> NetworkListsTest.list(onAir).getCount() == 1);
        // button9 in the first row is the row's Set Radio button, which sets the activity's
        // result.
        LastHeardAndHelpersTest.row(onAir, R.id.mapListView, 0).findViewById(R.id.button9).performClick();
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(onAir).getResultCode(), shadowOf(onAir).getResultIntent());
        await(() -> module(RadioModule.CALL_ID) == 3100);
        // No band correction is stored in this test, so 439.45 reaches the module as exactly
        // 43945000.
        assertEquals(43945000, module(RadioModule.RX_FREQ));
        assertEquals(3100, module(RadioModule.RX_GROUP));
        // the DMR tuning is kept: a talkgroup link right after it changes the talkgroup
        Hoseline hose = Robolectric.buildActivity(Hoseline.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rfinder://hose/3101"))).setup().get();
        // No prompt appears this time because the DMR ID from Radio Setup is already stored.
        await(hose::isFinishing);
        assertEquals(3101, module(RadioModule.CALL_ID));
        assertEquals(3101, module(RadioModule.RX_GROUP));
        main.destroy();
    }

    /** Job 6: AMBE frames through AIDLService's binder, bound the way MainService binds it. */
    @Test
    public void ambeFramesOverTheBinder() throws Exception {
        Intent intent = new Intent(app, AIDLService.class);
        // The binder comes from onBind on a created service and is registered with the shadow
        // application, so bindService hands it to the connection.
        IBinder binder = Robolectric.buildService(AIDLService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AIDLService.class), binder);
        // A one-element array lets the anonymous connection hand the interface out, since captured
        // locals must be effectively final.
        IMyIntercomManager[] bound = new IMyIntercomManager[1];
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = IMyIntercomManager.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, android.content.Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, so the looper is idled before the interface
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        IMyIntercomManager radio = bound[0];

        assertEquals(0, radio.getPowerStatus());
        // The module version is confirmed before power-on, as in
        // advancedSettingsSavesUploadsAndFlashes.
        radio.confirmModuleVersion(300);
        radio.intercomPowerOn();
        assertEquals(1, radio.getPowerStatus());
        radio.setAMBEDateMode(4);
        assertEquals(4, module(RadioModule.AMBE_MODE));
        // setTxRxSuppress returns 0 here, and plainHost sets suppression back to 0 after the test.
        assertEquals(0, radio.setTxRxSuppress(1));

        byte[] voice = new byte[108];
        // A 108-byte frame filled with i * 7 (wrapping as bytes) makes misordered or truncated
        // copies show up.
        for (int i = 0; i < voice.length; i++) voice[i] = (byte) (i * 7);
        radio.writeAMBEData(new WriteAMBEData(108, voice));   // played on the speaker
        byte[] heard = new byte[108];
        // heard copies what the module played and returns its length, 108.
        assertEquals(108, RadioModule.heard(heard));
        assertArrayEquals(voice, heard);
        RadioModule.speak(voice);                             // encoded from the microphone
        byte[] read = new byte[108];
        assertEquals(108, radio.readAMBEData(new ReadAMBEData(read)));
        assertArrayEquals(voice, read);
        byte[] none = new byte[108];
        // A second read with nothing encoded returns 0 and leaves the buffer all zero, so each
        // frame is read only once.
        assertEquals(0, radio.readAMBEData(new ReadAMBEData(none)));
        assertArrayEquals(new byte[108], none);
    }
}
