/*
 * Runs highlight and note flows on the reflowable reader, using a ReflowableLayoutActivityTest
 * instance as a helper. Its server, setup, open and show are called from here, and its reader,
 * page shadow and JavaScript interface are read through base. The Page shadow records every
 * loadUrl call in a static list that is cleared before each test, so scripts sent before the last
 * one can be checked. Each flow follows one order: select starts the floating mode and returns the
 * range, tap presses a menu item, and selectedText answers the pending script callback. rows then
 * dumps the highlight table for comparison.
 */
package air.net.hkedcity.apps.edbookshelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDbHelper;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Highlights and notes in the stand-in's book 101. The WebView starts its selection mode; the page's
 * answers (getNHJSValue, openMainBox, openHighlightColorBox, the selected text) are made as
 * NewHighlight.js makes them, and the menus are tapped as the floating toolbar taps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReflowableHighlightTest.Page.class)
public class ReflowableHighlightTest {
    /**
     * Created with each test instance; JUnit does not run it, so its setup and server hooks are
     * called by hand from this class.
     */
    final ReflowableLayoutActivityTest base = new ReflowableLayoutActivityTest();

    /** Keeps every script the reader sends to a page, not only the last. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static because Robolectric makes one shadow per WebView, so a single list collects the
         * calls of every page view.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before the normal shadow logic runs, so getLastLoadedUrl keeps
            // working as well.
            sent.add(url);
            super.loadUrl(url);
        }
    }

    final ActionMode.Callback selection = new ActionMode.Callback() {
        // Returning true from onCreateActionMode lets the mode start; the other methods add and
        // handle nothing.
        public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        public void onDestroyActionMode(ActionMode mode) { }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // The server lives in ReflowableLayoutActivityTest's static field and is started once for
        // this class.
        ReflowableLayoutActivityTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ReflowableLayoutActivityTest.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        // Cleared first so no script recorded in an earlier test is counted in this one.
        Page.sent.clear();
        base.setUp();
        // Networks are cleared after base.setUp, so the reader opens the book offline.
        shadowOf((ConnectivityManager) base.app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        base.open();
        // Waits for chapter 1 and reports two pages, leaving the reader ready for a selection.
        base.show("Chapter 1. Seeds", 2);
    }

    /** The user selects [start, end) of the chapter: the selection mode starts and the page answers. */
    void select(String range) {
        // Starting the floating mode makes the reader ask the page for its main box. The range and
        // openMainBox then follow, in the order the page sends them.
        base.reader.readerView.startActionMode(selection, ActionMode.TYPE_FLOATING);
        assertEquals("javascript:CreateMainBox();", base.page.getLastLoadedUrl());
        base.js.getNHJSValue(range);
        base.js.openMainBox();
        base.idle();
    }

    MenuItem item(int id) {
        return base.reader.actionMode.getMenu().findItem(id);
    }

    void tap(int id) {
        // performIdentifierAction runs the item's handler as a toolbar tap would, and the idle
        // lets the work it queues finish.
        base.reader.actionMode.getMenu().performIdentifierAction(id, 0);
        base.idle();
    }

    /** The page's answer to window.getSelection().toString(). */
    void selectedText(String text) {
        // JSONObject.quote wraps and escapes the text the way evaluateJavascript returns a string;
        // a newline travels as an escaped \n inside the quotes.
        base.page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
        base.idle();
    }

    String rows() {
        // Opens the reader's database by the same name and version 2 the reader uses.
        SQLiteDatabase db = new BookshelfDbHelper(base.app, "HKEdCity", null, 2).getReadableDatabase();
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT highlight_id, book_id, file_seq, start_pos, end_pos, selected_text,"
                + " note_text, color_code, type, status FROM highlight ORDER BY highlight_id", null)) {
            while (c.moveToNext()) {
                // Columns are joined by commas and rows end with a semicolon, in highlight_id
                // order, for example "2,101,0,40,48,leaves,,#f2e265,highlight,add;".
                for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : ",").append(c.getString(i));
                out.append(';');
            }
        }
        return out.toString();
    }

    String draw(int start, int end, String type, String colour) {
        // The colour argument is left out when colour is null, so draw(10, 20, "remove", null)
        // ends in setselectionrange(document.body,10,20,'remove');})().
        return "javascript:(function(){setselectionrange(document.body," + start + "," + end + ",'" + type + "'"
                + (colour == null ? "" : ",'" + colour + "'") + ");})()";
    }

    @Test
    public void highlightsInFiveColoursAreStoredAndDrawnAgainOnReopening() throws Exception {
        int[] items = {R.id.menu_color_c1, R.id.menu_color_c2, R.id.menu_color_c3, R.id.menu_color_c4, R.id.menu_color_c5};
        String[] colours = {"#f2e265", "#cdde71", "#9ed1e5", "#f895bb", "#b698d8"};
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Pass i selects i*10 to i*10+5, so the ranges are 0:5, 10:15 and on to 40:45, and
            // picks the i-th colour item.
            select(i * 10 + ":" + (i * 10 + 5));
            tap(R.id.menu_ic_highlight);
            assertEquals("javascript:CreateHighlightcolor();", base.page.getLastLoadedUrl());
            selectedText("word" + i);
            base.js.openHighlightColorBox();
            base.idle();
            // Once the colour box is open, the menu has six items, the five colour entries among
            // them.
            assertEquals(6, base.reader.actionMode.getMenu().size());
            tap(items[i]);
            assertEquals(draw(i * 10, i * 10 + 5, "highlight", colours[i]), base.page.getLastLoadedUrl());
            // Expected row for pass i: id i+1, book 101, file_seq 0, the range, the text, an empty
            // note, the colour, type highlight and status add.
            expected.append(i + 1).append(",101,0,").append(i * 10).append(',').append(i * 10 + 5)
                    .append(",word").append(i).append(",,").append(colours[i]).append(",highlight,add;");
        }
        assertEquals(expected.toString(), rows());

        // back on the shelf and into the book again: the chapter's layout sends each one to the page
        base.click(R.id.ivERHome);
        base.open();
        // Sent scripts are cleared after open, so only what show triggers is checked.
        Page.sent.clear();
        base.show("Chapter 1. Seeds", 2);
        for (int i = 0; i < 5; i++) {
            assertTrue(Page.sent.contains(draw(i * 10, i * 10 + 5, "highlight", colours[i])));
        }
    }

    @Test
    public void removesAHighlightAndAddsEditsAndDeletesANote() throws Exception {
        // Two highlights are made: 10:20 "falls" in the second colour and 40:48 "leaves" in the
        // first.
        select("10:20");
        tap(R.id.menu_ic_highlight);
        selectedText("falls");
        base.js.openHighlightColorBox();
        tap(R.id.menu_color_c2);
        select("40:48");
        tap(R.id.menu_ic_highlight);
        selectedText("leaves");
        base.js.openHighlightColorBox();
        tap(R.id.menu_color_c1);

        // inside the first highlight the menu offers to remove it; the unsynced row goes
        select("12:15");
        // The highlight item carries the remove icon because 12:15 lies inside 10:20.
        assertEquals(R.drawable.ic_menu_remove, shadowOf(item(R.id.menu_ic_highlight).getIcon()).getCreatedFromResId());
        Page.sent.clear();
        tap(R.id.menu_ic_highlight);
        // Index 1 of the sent scripts erases 10:20, and index 2 draws 40:48 again in #f2e265, so
        // the remaining highlight is redrawn after the removal.
        assertEquals(draw(10, 20, "remove", null), Page.sent.get(1));
        assertEquals(draw(40, 48, "highlight", "#f2e265"), Page.sent.get(2));
        assertEquals("2,101,0,40,48,leaves,,#f2e265,highlight,add;", rows());

        // a note on a new selection
        select("50:60");
        tap(R.id.menu_ic_note);
        selectedText("rain\ndrops");
        Dialog note = ShadowDialog.getLatestDialog();
        // The selected text keeps its newline in the dialog, and the delete button is GONE for a
        // new note.
        assertEquals("rain\ndrops", ((TextView) note.findViewById(R.id.selectNote)).getText().toString());
        assertEquals(View.GONE, note.findViewById(R.id.btn_dialog_note_delete).getVisibility());
        ((EditText) note.findViewById(R.id.etNote)).setText("Wet");
        note.findViewById(R.id.btn_dialog_note_add).performClick();
        assertEquals(base.reader.getString(R.string.noteAdded), ShadowToast.getTextOfLatestToast());
        assertEquals(draw(50, 60, "note", null), base.page.getLastLoadedUrl());
        // Row template for highlight 3, with the note text and the status filled in by
        // String.format; the note carries #f2e265.
        String note3 = "3,101,0,50,60,rain\ndrops,%s,#f2e265,note,%s;";
        assertEquals("2,101,0,40,48,leaves,,#f2e265,highlight,add;" + String.format(note3, "Wet", "add"), rows());

        // once synced, an edit from a selection inside it marks the row as updated
        new BookshelfDbHelper(base.app, "HKEdCity", null, 2).getWritableDatabase().execSQL("UPDATE highlight SET sync_status = 1");
        // 52:55 lies inside 50:60, so the dialog opens with the stored "Wet", and saving changes
        // the status from add to update.
        select("52:55");
        tap(R.id.menu_ic_note);
        selectedText("in");
        note = ShadowDialog.getLatestDialog();
        assertEquals("Wet", ((EditText) note.findViewById(R.id.etNote)).getText().toString());
        ((EditText) note.findViewById(R.id.etNote)).setText("Very wet");
        note.findViewById(R.id.btn_dialog_note_add).performClick();
        assertEquals(base.reader.getString(R.string.noteUpdated), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().endsWith(String.format(note3, "Very wet", "update")));

        // the notes tab opens it at its place; delete marks the synced row for the next upload
        base.click(R.id.ivERMenu);
        ListView notes = ShadowDialog.getLatestDialog().findViewById(R.id.lvTOCHighlight);
        assertEquals(2, notes.getAdapter().getCount());
        notes.performItemClick(null, 1, 1);
        // Tapping the note asks the page to move to offset 50. The answer
        // setLastReadPageJsReturn(0, false) then opens the note.
        assertEquals("javascript:setLastReadPageJs(50,false,false);", base.page.getLastLoadedUrl());
        // Robolectric's WebView keeps no frame (0 wide); the page width turns the mark's x into a page
        ReflectionHelpers.setField(base.reader.readerView, "mRight", 320);
        base.js.setLastReadPageJsReturn(0, false);
        base.idle();
        note = ShadowDialog.getLatestDialog();
        assertEquals("Very wet", ((EditText) note.findViewById(R.id.etNote)).getText().toString());
        note.findViewById(R.id.btn_dialog_note_delete).performClick();
        assertEquals(base.reader.getString(R.string.noteDeleted), ShadowToast.getTextOfLatestToast());
        assertTrue(Page.sent.contains(draw(50, 60, "remove", null)));
        assertEquals("2,101,0,40,48,leaves,,#f2e265,highlight,add;" + String.format(note3, "Very wet", "remove"), rows());

        // the dictionary, offline, says so in a dialog
        select("40:48");
        tap(R.id.menu_text_dictionary);
        Dialog message = ShadowDialog.getLatestDialog();
        // a window the reader holds: one on the application context has no token and fails on a device
        assertSame(base.reader.getWindow().getAttributes().token, message.getWindow().getAttributes().token);
        assertEquals(base.reader.getString(R.string.unabletoconnect),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }
}
