/*
 * Stand-in for Fabric, which starts the crash-report kits (the service is not rebuilt here): it
 * logs the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getName());
        }
    }
}
