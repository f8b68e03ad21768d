package it.soluzione1.tplmobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, for a person: launches the launcher Activity under Robolectric with the
 * backend stand-in running and prints what the screen shows.
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity main = App.launch();
        App.settle(1000);
        System.out.println("=== " + main.getClass().getSimpleName());
        for (String text : App.texts(main)) System.out.println(text);
    }
}
