package it.soluzione1.tplmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import it.soluzione1.tplmobile._utils.Globals;
import stubs.Backend;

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
        Activity main = launch();
        shadowOf(main).clearNextStartedActivities();
        tapTop(main, top);
        RecyclerView list = main.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        list.scrollToPosition(sub);
        waitFor(() -> list.findViewHolderForAdapterPosition(sub) != null);
        list.findViewHolderForAdapterPosition(sub).itemView.performClick();
        return next(main);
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
