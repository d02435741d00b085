/*
 * Starts the app as the launcher would, with fine location granted and a GPS fix in Denver, then
 * saves the main screen as a PNG and prints its visible texts. The launch intent comes from the
 * package manager, so the test follows whichever activity the manifest marks as launcher, then
 * asserts that it is ListResults. After polling for list rows it draws the decor view into a
 * bitmap and writes it to the file named by the start.png system property. It then walks the view
 * tree, collecting non-empty text from visible views. The last assert requires the list to be
 * shown and non-empty.
 */
package com.tallara.android.rfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.tallara.android.rfinder.stubs.StandIns;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): on a handset with a GPS fix (Denver), launches the manifest's launcher
 * activity as the system would, waits for the repeaters found near it, then writes what the screen
 * shows to target/start.png and its visible texts to stdout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        // Confirms that Robolectric created the manifest's RFinderApplication as the application.
        assertTrue(context instanceof RFinderApplication);
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7392);
        fix.setLongitude(-104.9903);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(ListResults.class, launcher);
        ListView list = activity.findViewById(R.id.repeaterList);
        // Polls up to 750 times with 20 ms sleeps, about 15 seconds; it does not fail on timeout,
        // so the picture and texts are written either way and the final assert reports an empty
        // list.
        for (int i = 0; i < 750 && list.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path comes from the start.png system property, which the test run must set.
        File png = new File(System.getProperty("start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        visibleTexts(root, texts);
        System.out.println("Screen " + launcher.getSimpleName() + " (" + png + "):");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        assertTrue(list.isShown() && list.getCount() > 0);
    }

    /**
     * Depth-first walk: a view that is not VISIBLE is skipped together with its whole subtree;
     * non-empty TextView text is collected in tree order.
     */
    private static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }
}
