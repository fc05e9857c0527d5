/*
 * Restyles the page in a WebView by loading javascript: URLs. Most of them add a CSS rule to the
 * page's first stylesheet, using app color resources formatted as #RRGGBB. The sepia and night
 * themes recolor background and text for a list of tags with !important. applyTextColor styles the
 * active media-overlay element per theme. setFontFamily runs caller script and then page
 * functions. Each call affects only the document loaded at that moment.
 */
package air.net.hkedcity.apps.edbookshelf.reader;

import air.net.hkedcity.apps.edbookshelf.R;

import android.content.Context;
import android.webkit.WebView;

public class WebViewStyler {

    public static void applySepiaTheme(Context context, WebView webView) {
        // Masking with 0xffffff drops the alpha byte, e.g. 0xFF704214 becomes "#704214". If the
        // page has no stylesheet, styleSheets[0] is undefined and the script changes nothing.
        webView.loadUrl("javascript:(function(){" + String.format("var mySheet = document.styleSheets[0];mySheet.addRule('%s', 'background-color:%s !important;color:%s !important;');",
                "body,ol,ul,title,article,footer,header,section",
                String.format("#%06X", (context.getResources().getColor(R.color.themeSepia) & 0xffffff)),
                String.format("#%06X", (context.getResources().getColor(R.color.themeTextSepia) & 0xffffff))) + "})()");
    }

    public static void applyTextColor(Context context, WebView webView, int theme) {
        // Themes 0, 1 and 2 pair yellow, yellow and orange backgrounds with the default, sepia and
        // night text colors. Only theme 2 uses !important, and any other value does nothing.
        switch (theme) {
            case 0:
                webView.loadUrl("javascript:(function(){" + String.format("var mySheet = document.styleSheets[0];mySheet.addRule('%s', 'background-color:%s;color:%s;');",
                        ".-epub-media-overlay-active", "yellow", String.format("#%06X", (context.getResources().getColor(R.color.themeTextDefault) & 0xffffff))) + "})()");
                break;
            case 1:
                webView.loadUrl("javascript:(function(){" + String.format("var mySheet = document.styleSheets[0];mySheet.addRule('%s', 'background-color:%s;color:%s;');",
                        ".-epub-media-overlay-active", "yellow", String.format("#%06X", (context.getResources().getColor(R.color.themeTextSepia) & 0xffffff))) + "})()");
                break;
            case 2:
                webView.loadUrl("javascript:(function(){" + String.format("var mySheet = document.styleSheets[0];mySheet.addRule('%s', 'background-color:%s !important;color:%s !important;');",
                        ".-epub-media-overlay-active", "orange", String.format("#%06X", (context.getResources().getColor(R.color.themeTextNight) & 0xffffff))) + "})()");
                break;
        }
    }

    public static void setFontFamily(WebView webView, String fontFamily, String prefsScript) {
        // prefsScript is run before initDocTags and updatePreference, which must exist in the
        // loaded page.
        String js = prefsScript + "initDocTags();updatePreference('font-family','" + fontFamily + "');";
        webView.loadUrl("javascript:(function(){" + js + "})()");
    }

    public static void applyNightTheme(Context context, WebView webView) {
        // Unlike sepia, this list also covers p, div, li, a and headings, so night recolors those
        // too.
        webView.loadUrl("javascript:(function(){" + String.format("var mySheet = document.styleSheets[0];mySheet.addRule('%s', 'background-color:%s !important;color:%s !important;');",
                "body,p,div,li,a,ol,ul,h1,h2,h3,h4,h5,h6,title,article,footer,header,section",
                String.format("#%06X", (context.getResources().getColor(R.color.themeNight) & 0xffffff)),
                String.format("#%06X", (context.getResources().getColor(R.color.themeTextNight) & 0xffffff))) + "})()");
    }
}
