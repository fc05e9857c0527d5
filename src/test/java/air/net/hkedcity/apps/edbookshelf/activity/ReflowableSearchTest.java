package air.net.hkedcity.apps.edbookshelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.search.SearchResult;
import air.net.hkedcity.apps.edbookshelf.search.SearchScripts;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.StandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Search, read aloud and dictionary in the stand-in's book 101, whose two chapters both speak of
 * the school. The search dialog's hidden view is answered as searchselectedtext.js answers; the
 * selection menu's items are tapped through the menu's own onClick wiring.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReflowableSearchTest.RecordingWebView.class)
public class ReflowableSearchTest {
    final ReflowableLayoutActivityTest base = new ReflowableLayoutActivityTest();
    Object searched;

    /**
     * Keeps every URL a WebView is sent, so that a script sent before others can be seen, and takes
     * the frame its layout gives it, as on a device: the search works out pages from its width.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            ReflectionHelpers.setField(real, "mLeft", left);
            ReflectionHelpers.setField(real, "mTop", top);
            ReflectionHelpers.setField(real, "mRight", right);
            ReflectionHelpers.setField(real, "mBottom", bottom);
            return true;
        }

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ReflowableLayoutActivityTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ReflowableLayoutActivityTest.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        base.setUp();
    }

    /** Waits for the search view to load the chapter, finishes the load and checks the search is run. */
    void chapter(String title) throws InterruptedException {
        ShadowWebView view = shadowOf(ReflowableLayoutActivity.searchWebView);
        StandIn.await(() -> view.getLastLoadDataWithBaseURL() != searched && view.getLastLoadDataWithBaseURL().data.contains(title));
        searched = view.getLastLoadDataWithBaseURL();
        view.getWebViewClient().onPageFinished(ReflowableLayoutActivity.searchWebView, view.getLastLoadDataWithBaseURL().baseUrl);
        base.idle();
        assertEquals("javascript:(function(){getsearchtext();})()", view.getLastLoadedUrl());
    }

    /** The page script's report of one match: its words, then the x of its start in CSS pixels. */
    void hit(String words, int x) {
        Object js = shadowOf(ReflowableLayoutActivity.searchWebView).getJavascriptInterface("interface");
        assertEquals("school", ReflectionHelpers.callInstanceMethod(js, "getSearchDone"));
        ReflectionHelpers.callInstanceMethod(js, "setSearchTxt", from(String.class, words));
        ReflectionHelpers.callInstanceMethod(js, "setxy", from(int.class, x), from(boolean.class, false));
        ReflectionHelpers.callInstanceMethod(js, "chapterFinished");
        base.idle();
    }

    @Test
    public void searchesEachChapterJumpsToAResultAndSearchesAgainAfterAFontChange() throws Exception {
        shadowOf((ConnectivityManager) base.app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        base.open();
        base.show("Chapter 1. Seeds", 2);
        base.count(2, 3);
        base.click(R.id.search_book);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.findTxt);
        TextView count = dialog.findViewById(R.id.search_count_et);
        input.setText("school");
        dialog.findViewById(R.id.search_btn).performClick();

        // one match on the first page of chapter 1, one on the second page of chapter 2
        chapter("Chapter 1. Seeds");
        hit("Lin planted seven seeds in a row behind the school.", 10);
        assertEquals("1" + base.reader.getString(R.string.resultsSearching), count.getText().toString());
        chapter("Chapter 2. Rain");
        WebView view = ReflowableLayoutActivity.searchWebView;
        hit("the row behind the school was full", (int) ((view.getWidth() + base.reader.columnGap + 10) / base.reader.density));
        assertEquals("2" + base.reader.getString(R.string.results), count.getText().toString());
        ListView list = dialog.findViewById(R.id.searchList);
        assertEquals(2, list.getAdapter().getCount());
        SearchResult first = (SearchResult) list.getAdapter().getItem(0), second = (SearchResult) list.getAdapter().getItem(1);
        assertEquals("... Lin planted seven seeds in a row behind the school.", first.getText());
        assertEquals("0 1", first.getChapter() + " " + first.getPosition());
        assertEquals("... the row behind the school was full ...", second.getText());
        assertEquals("1 2", second.getChapter() + " " + second.getPosition());

        // the second result opens page 2 of chapter 2 (page 4 of the book) with the keyword marked once
        list.performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        base.show("Chapter 2. Rain", 3);
        assertEquals(2, ReflowableLayoutActivity.pageInFile);
        assertEquals("4 of 5 (80%)", base.pageText());
        List<String> sent = ((RecordingWebView) Shadow.extract(base.reader.readerView)).urls;
        String mark = "javascript:(function(){" + SearchScripts.highlightScript("school") + "})()";
        assertEquals(1, Collections.frequency(sent, mark));

        // a larger font lays the chapter out again, unmarked, and the dialog searches the keyword again
        base.click(R.id.font);
        ShadowDialog.getLatestDialog().findViewById(R.id.img_plus).performClick();
        base.show("Chapter 2. Rain", 4);
        assertEquals(1, Collections.frequency(sent, mark));
        base.click(R.id.search_book);
        assertTrue(dialog.isShowing());
        chapter("Chapter 1. Seeds");
        assertFalse(input.isEnabled());

        // stop tells the page script and empties the dialog; close hides it
        dialog.findViewById(R.id.stopBtn).performClick();
        assertEquals("Javascript:setRunProcess(false);", shadowOf(view).getLastLoadedUrl());
        assertEquals("0" + base.reader.getString(R.string.results), count.getText().toString());
        assertTrue(input.isEnabled() && input.getText().length() == 0);
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    Menu menu(int res) {
        Menu menu = new PopupMenu(base.reader, base.reader.readerView).getMenu();
        base.reader.getMenuInflater().inflate(res, menu);
        return menu;
    }

    /** Taps a menu item; the page answers the selection script with the selected text. */
    void tap(Menu menu, int item, String selection) {
        menu.performIdentifierAction(item, 0);
        base.idle();
        if (selection != null) {
            base.page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + selection + "\"");
            base.idle();
        }
    }

    @Test
    public void selectionIsSearchedReadAloudAndLookedUp() throws Exception {
        base.open();
        base.show("Chapter 1. Seeds", 2);
        Menu menu = menu(R.menu.highlight_menu);

        // the dialog opens with the selection, lower-cased and cut to 15 characters
        tap(menu, R.id.menu_text_search, "Behind The School");
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search.isShowing());
        assertEquals("behind the scho", ((EditText) search.findViewById(R.id.findTxt)).getText().toString());
        search.dismiss();

        // read aloud in English; stop ends the speech and nothing else
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        tap(menu, R.id.menu_ic_volume, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        base.page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Lin planted seven seeds.\"");
        ShadowTextToSpeech tts = shadowOf((TextToSpeech) ReflectionHelpers.getField(base.reader, "tts"));
        assertEquals("Lin planted seven seeds.", tts.getLastSpokenText());
        assertEquals(Locale.UK, tts.getCurrentLanguage());
        assertFalse(tts.isStopped());
        boolean[] stopped = {false};
        base.reader.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (p, m, a) -> stopped[0] |= m.getName().equals("onActivityStopped")));
        tap(menu(R.menu.language_menu), R.id.lang_speak_out_stop, null);
        assertTrue(tts.isStopped());
        assertFalse(stopped[0]);
        // Cantonese, which this engine lacks, is refused with a message
        tap(menu, R.id.menu_ic_volume, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        base.page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"seeds\"");
        assertEquals(base.reader.getString(R.string.langNotSupport), ShadowToast.getTextOfLatestToast());

        // the dictionary opens the word's page in the browser; offline it says so
        tap(menu, R.id.menu_text_dictionary, "seeds");
        Intent browse = shadowOf(base.reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().startsWith("https://") && browse.getDataString().endsWith("/seeds"));
        shadowOf((ConnectivityManager) base.app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        tap(menu, R.id.menu_text_dictionary, null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(base.reader.getString(R.string.unabletoconnect), message.getText().toString());
    }
}
