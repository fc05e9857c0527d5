/*
 * Sets up app-wide behaviour when the process starts. It enables vector drawables from resources
 * through AppCompat, starts Crashlytics reporting and starts UnzipService. It also registers
 * activity lifecycle callbacks. When the user has turned off system brightness, each newly created
 * activity's window gets the saved brightness; every other callback is empty.
 */
package air.net.hkedcity.apps.edbookshelf;

import io.fabric.sdk.android.Fabric;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.service.UnzipService;

import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

public class Application extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Fabric.with(this, new Crashlytics());
        // Unpacks the bundled MathJax once; later starts find it unpacked.
        startService(new Intent(this, UnzipService.class));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
                // The preference defaults to true, so windows keep system brightness until the
                // user turns it off. Doing this in onActivityCreated sets the override before the
                // activity is first shown.
                if(false == AppUtils.getPrefBoolean(getApplicationContext(), "SP_SYS_BRIGHTNESS_ENABLED", true)) {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    // The saved value is divided by 255 because window brightness is a 0 to 1
                    // float; the default 0x80 gives 128 / 255, about 0.50.
                    lp.screenBrightness = ((float) AppUtils.getPrefInt(getApplicationContext(), "SP_BRIGHTNESS", 0x80)) / 0xff;
                    activity.getWindow().setAttributes(lp);
                }
            }

            @Override public void onActivityStarted(android.app.Activity activity) {}
            @Override public void onActivityResumed(android.app.Activity activity) {}
            @Override public void onActivityPaused(android.app.Activity activity) {}
            @Override public void onActivityStopped(android.app.Activity activity) {}
            @Override public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(android.app.Activity activity) {}
        });
    }
}
