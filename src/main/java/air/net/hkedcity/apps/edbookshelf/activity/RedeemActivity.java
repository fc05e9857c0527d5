package air.net.hkedcity.apps.edbookshelf.activity;

import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.openid.appauthdemo.Configuration;

/**
 * The service's redeem page, opened with the user's JWT; a redeemed code adds a book to the
 * user's shelf, which the library's re-sync shows on return.
 */
public class RedeemActivity extends AppCompatActivity {
    private static final String REDEEM_PAGE = "https://service.example/reading/redeem";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // The page's form posts and links stay in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        Uri page = Configuration.onServiceHost(Uri.parse(REDEEM_PAGE)).buildUpon()
                .appendQueryParameter("token", AppUtils.getPrefString(this, "SP_JWT", ""))
                .build();
        webView.loadUrl(page.toString());
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
