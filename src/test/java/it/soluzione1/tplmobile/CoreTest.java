package it.soluzione1.tplmobile;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.soluzione1.tplmobile._utils.Globals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void startShowsSplashOnceThenTheMenu() throws Exception {
        Activity main = App.launch();
        assertEquals(Activity_SplashDinamica.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Globals.getInstance().voceMenuArrayList.size() >= 9);
        assertTrue(App.texts(main).containsAll(java.util.Arrays.asList("Home", "Trasporti", "Parcheggi", "Account", "Info")));
        assertTrue(Globals.getInstance().servizioMap != null);
    }
}
