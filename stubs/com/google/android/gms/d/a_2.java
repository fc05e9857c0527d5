// Stand-in for the obfuscated Google Play Services security-provider installer that the SOAP client
// runs on devices older than API 21 (a device service not had here): there is nothing to install.
package com.google.android.gms.d;

import android.content.Context;

import com.google.android.gms.common.f;
import com.google.android.gms.common.g;

public class a_2 {

    public static void a(Context context) throws g, f {
    }
}
