/*
 * Checks that app start queues UnzipService, and that the service unpacks the MathJax script into
 * files/mathjax on its first run only: once the script is deleted, a second onHandleIntent does
 * not bring it back. The service is called directly with a null intent rather than through its
 * queue.
 */
package air.net.hkedcity.apps.edbookshelf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnzipServiceTest {

    @Test
    public void appStartRunsItAndItUnpacksMathJaxOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records the service that was started while the application was created.
        assertEquals(UnzipService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        UnzipService service = Robolectric.setupService(UnzipService.class);
        service.onHandleIntent(null);
        File script = new File(app.getFilesDir(), "mathjax/tex-mml-chtml.js");
        assertTrue(script.length() > 0);

        assertTrue(script.delete());
        // The second run skips extraction, which shows in the deleted script staying absent.
        service.onHandleIntent(null);
        assertFalse(script.exists());
    }
}
