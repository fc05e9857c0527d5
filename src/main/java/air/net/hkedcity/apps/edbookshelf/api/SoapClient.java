/*
 * Wraps a SOAP web service. Each public method builds a SoapObject for one remote operation and
 * adds the API key. Most methods also add the session token stored under the "SP_JWT" preference.
 * callService sends the request over HTTPS and returns the reply as a string, or null on any
 * failure. The endpoint URL is used only as the request namespace; the transport is given the
 * host, port and path separately.
 */
package air.net.hkedcity.apps.edbookshelf.api;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebSettings;

import soap.base.SoapBase;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class SoapClient extends SoapBase {

    /**
     * Supplies stored preferences, the MAC address, package info and the WebView user agent, and
     * is passed to ProviderInstaller.
     */
    private Context ctx;

    public SoapClient(Context c) {
        ctx = c;
    }

    //endpoint
    private String endpointUrl() {
        // Serves as the namespace of every request. callService joins it with the method name to
        // form the SOAP action, e.g. ".../index.php/AppInfo".
        return "https://" + "service.example" + "/reading/deviceAPI2/index.php";
    }

    // shared request call used by all service methods
    private String callService(SoapObject request) {// returns response
        // ProviderInstaller updates the security provider through Google Play services before TLS
        // is used on pre-Lollipop devices. If Play services is missing or needs repair, the method
        // returns null without sending anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {// older devices: update the security provider before connecting
            try {
                ProviderInstaller.installIfNeeded(ctx);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                return null;
            }
        }

        //create and set the SOAP Envelope required
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        // The envelope version 110 is ksoap2's SOAP 1.1 constant, and the request becomes the body
        // of the outgoing message.
        envelope.setOutputSoapObject(request);

        //creating the transport with the host and path
        HttpsTransportSE androidHttpTransport = new HttpsTransportSE("service.example", 443, "/reading/deviceAPI2/index.php", 120 * 1000);
        // Stays null if the call or reading the result throws, so every public method can return
        // null.
        String response = null;
        try {
            //included SOAP Action
            androidHttpTransport.call(request.getNamespace() + "/" + request.getName(), envelope);
            // toString flattens whatever result object the envelope parsed into one string;
            // callers get no typed data.
            response = envelope.getResponse().toString();
        } catch (Exception e) {
        }

        return response;
    }

    /**
     * Sends only the key, with no token, so it does not depend on a stored login.
     */
    public String getAppInfo() {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "AppInfo";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        //return response
        return callService(request);
    }

    public String downloadBook(int bookID) {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "DownloadBook";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        // An empty string is sent when no token has been stored.
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        request.addProperty("BookID", String.valueOf(bookID));
        request.addProperty("MACAddr", AppUtils.getMacAddress(ctx));
        //return response
        return callService(request);
    }

    /**
     * seq and offset are sent as decimal strings together with the layout name, so the server can
     * record the reading position.
     */
    public String setLastReadPage(int bookID, String layout, int seq, int offset) {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "SetLastReadPage";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        request.addProperty("BookID", String.valueOf(bookID));
        request.addProperty("Layout", layout);
        request.addProperty("FileSeq", String.valueOf(seq)); //current read page index
        request.addProperty("Offset", String.valueOf(offset));  //current read page offset
        //return response
        return callService(request);
    }

    /**
     * Record is passed through unchanged as the Data property.
     */
    public String setUserBookData(String Record) {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "SetUserBookData";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        request.addProperty("Data", Record);
        //return response
        return callService(request);
    }

    /**
     * Unlike the other methods, this one takes its token from the caller instead of the SP_JWT
     * preference.
     */
    public String userLogin(String Token, int userId) {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "UserLogin";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        //user key and token properties if applicable
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", Token);
        request.addProperty("UserID", String.valueOf(userId));
        request.addProperty("MACAddr", AppUtils.getMacAddress(ctx));
        request.addProperty("DeviceName", "");
        // Defaults keep the UA well formed if the package lookup fails, giving "App:()".
        String versionName = "";
        String versionCode = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = String.valueOf(pInfo.versionCode);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // version strings stay empty
        }

        // Example result: "App:42(1.2.3)|Device:brand model|Android:30(11)|Chrome:<WebView UA>",
        // with sections joined by "|".
        String appUA = "App:" + versionCode + "(" + versionName + ")";
        String deviceUA = "Device:" + Build.BRAND + " " + Build.MODEL;
        String androidUA =  "Android:" + Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")";
        String chromeUA = "Chrome:" + WebSettings.getDefaultUserAgent(ctx);
        String ua = appUA + "|" + deviceUA + "|" + androidUA + "|" + chromeUA;
        if (ua.length() > 500) ua = ua.substring(0, 499);
        request.addProperty("UADetails", ua);
        //return response
        return callService(request);
    }

    /**
     * Sends only the key and stored token.
     */
    public String concurrentUser() {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "ConcurrentUser";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        //user key and token properties if applicable
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        //return response
        return callService(request);
    }

    /**
     * bookID is sent as its decimal string form.
     */
    public String getUserBookData(int bookID) {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "GetUserBookData";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        request.addProperty("BookID", String.valueOf(bookID));
        //return response
        return callService(request);
    }

    /**
     * data is passed through unchanged as the Data property.
     */
    public String readingStatistics(String data) {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "ReadingStatistics";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        request.addProperty("Data", data);
        //return response
        return callService(request);
    }

    /**
     * Sends only the key and stored token.
     */
    public String userBooks() {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "UserBooks";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        //return response
        return callService(request);
    }

    /**
     * Sends only the key and stored token; no stored preference is cleared here.
     */
    public String userLogout() {
        String SOAP_METHOD_NAME;
        SoapObject request;
        SOAP_METHOD_NAME = "UserLogout";

        request = new SoapObject(endpointUrl(), SOAP_METHOD_NAME);
        request.addProperty("Key", "YOUR_API_KEY");
        request.addProperty("Token", AppUtils.getPrefString(ctx, "SP_JWT", ""));
        //return response
        return callService(request);
    }
}
