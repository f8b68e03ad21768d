package it.soluzione1.tplmobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import it.soluzione1.tplmobile._utils.Globals;
import stubs.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the app started from its launcher with the backend stand-in running, waiting for
 * the network, following started activities, and reading what a screen shows.
 */
public class App {

    /** Starts the backend stand-in and the Activity the manifest marks MAIN/LAUNCHER. */
    public static Activity launch() throws Exception {
        Backend.start();
        Globals.getInstance().splashVisualizzata = false;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(main.getPackage(), launchers.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        waitFor(() -> Globals.getInstance().primoAggiornamentoServizi);
        return activity;
    }

    /** Taps top-level menu entry `top` in the Activity_Main strip. */
    public static void tapTop(Activity main, int top) throws Exception {
        ((ViewGroup) main.findViewById(R.id.llMenu)).getChildAt(top).findViewById(R.id.btn).performClick();
        settle(100);
    }

    /** From the launcher: top-level entry `top`, then its row `sub`; the screen that row opens. */
    public static <T extends Activity> T openMenu(int top, int sub) throws Exception {
        return openMenu(launch(), top, sub);
    }

    public static <T extends Activity> T openMenu(Activity main, int top, int sub) throws Exception {
        shadowOf(main).clearNextStartedActivities();
        tapTop(main, top);
        RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        list.scrollToPosition(sub);
        waitFor(() -> list.findViewHolderForAdapterPosition(sub) != null);
        list.findViewHolderForAdapterPosition(sub).itemView.performClick();
        return next(main);
    }

    /** A finger's tap at the middle of the view where the screen shows it; fails when the view is not on the screen. */
    public static void tap(Activity screen, View view) {
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        assertTrue(view.isShown() && view.getHeight() > 0 && y < screen.getWindow().getDecorView().getHeight());
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Taps row `position` of the list on the screen. */
    public static void tapRow(Activity screen, ListView list, int position) {
        ShadowLooper.idleMainLooper();
        tap(screen, list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** The user allows the location permission that the start asks for; then the device gets a fix there. */
    public static void allowLocation(Activity main, double latitude, double longitude) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (network answers arrive there), 60 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met");
    }

    /** Runs the main looper for the given time, for answers that change nothing a test can poll. */
    public static void settle(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The stand-in server answers PATH with an error after DELAY ms; returns its handler, to be routed back. */
    public static Backend.Handler failing(String path, long delay) {
        Map<String, Backend.Handler> handlers = ReflectionHelpers.getStaticField(Backend.class, "routes");
        Backend.Handler handler = handlers.get(path);
        Backend.route(path, request -> {
            Thread.sleep(delay);
            throw new Backend.Status(503, Backend.error(503, "servizio non disponibile"));
        });
        return handler;
    }

    /** The next activity that `from` started, created and resumed with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) fail("no activity started from " + from.getClass().getSimpleName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts of the visible TextViews (buttons included) under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
