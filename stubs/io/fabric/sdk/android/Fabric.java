// Stand-in for Fabric's start-up entry point (crash reporting is a hosted service not had here):
// it takes the kits and does nothing with them.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
