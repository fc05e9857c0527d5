/*
 * Checks how a newly created activity sets its window brightness from stored preferences. A stored
 * brightness alone leaves the window on the system setting. Only after the system-brightness flag
 * is stored as false does a new activity take the stored value.
 */
package air.net.hkedcity.apps.edbookshelf;

import static org.junit.Assert.assertEquals;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    private float brightnessOfNewActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void newActivityTakesStoredBrightnessOnlyWhenSystemBrightnessIsOff() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        AppUtils.putPrefInt(ctx, "SP_BRIGHTNESS", 51);

        // Each call to brightnessOfNewActivity creates a new activity, so every assertion sees the
        // preferences as they stand at that moment.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightnessOfNewActivity(), 0f);

        AppUtils.putPrefBoolean(ctx, "SP_SYS_BRIGHTNESS_ENABLED", false);
        // The stored 51 on a 0 to 255 scale becomes 51 / 255 = 0.2 in the window's 0 to 1 range.
        assertEquals(0.2f, brightnessOfNewActivity(), 0.001f);
    }
}
