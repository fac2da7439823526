/*
 * Inflates every layout file under src/main/res/layout inside a plain activity using the app
 * theme, looking up each file's R.layout id by reflection. A RuntimeException from any layout is
 * rethrown as an AssertionError naming it.
 */
package cn.valrolor.shopkeeper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout of the app inflates in the app's theme, custom views and all. */
    @Test
    public void everyLayoutInflates() throws Exception {
        AppRun.pointAppAtServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        String[] files = new File("src/main/res/layout").list();
        // The path is relative to the working directory, so more than 70 files shows the real
        // layout folder was found.
        assertTrue(files.length > 70);
        for (String file : files) {
            String name = file.replace(".xml", "");
            try {
                // A file with no matching R.layout field makes getField throw a checked exception,
                // which propagates as it is.
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }
    }
}
