// Stand-in for the obfuscated Google Play Services exception the SOAP client catches
// (a device service not had here).
package com.google.android.gms.common;

public class f extends Exception {
}
