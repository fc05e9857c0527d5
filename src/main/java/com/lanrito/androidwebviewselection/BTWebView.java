/*
 * Handles text-selection actions in a reflowable-book WebView: highlighting, notes, highlight
 * removal, dictionary lookup and search. The host activity puts the selection offsets in
 * ReflowableLayoutActivity.selectionRange, and the selected text is assigned to mSelectedText.
 * highlight() and addNote() parse those offsets, draw marks by calling the page's
 * setselectionrange JavaScript through javascript: URLs, and store rows through BookshelfDao. Note
 * data reaches the activity's note dialog through SharedPreferences keys prefixed SP_NOTE_, which
 * are written before showNoteDialog() is called. The context must be a ReflowableLayoutActivity,
 * because several methods cast it.
 */
package com.lanrito.androidwebviewselection;

import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.model.Annotation;
import air.net.hkedcity.apps.edbookshelf.PrefsUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class BTWebView extends WebView implements View.OnTouchListener {
    protected Context mContext;
    /**
     * Text of the current selection, assigned from outside; highlight(), addNote(),
     * getDefinition() and doSearch() read it as is.
     */
    public String mSelectedText = "";
    SharedPreferences preferences;
    /**
     * When true and highlightsInRange has an entry, addNote() opens the first existing annotation
     * instead of starting a new note.
     */
    public boolean removeHigh = false;
    /**
     * Last start and end offsets parsed from the selection range by highlight() or addNote().
     */
    protected int startCT;
    protected int endCT;
    public boolean viewNote = false;
    /**
     * Annotations under the current selection, filled by callers and null until then; only element
     * 0 is read.
     */
    public ArrayList<Annotation> highlightsInRange = null;

    /**
     * Each constructor stores the context, runs setup() and then loads preferences, so all three
     * leave the view in the same state.
     */
    public BTWebView(Context context) {
        super(context);
        mContext = context;
        setup();
        preferences = PrefsUtil.getPrefs(mContext);
    }

    public BTWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
        preferences = PrefsUtil.getPrefs(mContext);
    }

    public BTWebView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        mContext = context;
        setup();
        preferences = PrefsUtil.getPrefs(mContext);
    }

    /**
     * Turns clickable off and back on; highlight() calls this when start equals end instead of
     * drawing a mark.
     */
    private void removeSelectionFromWebview() {
        setClickable(false);
        setClickable(true);
    }


    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @SuppressWarnings("deprecation")
    protected void setup() {
        setOnTouchListener(this);
        // JavaScript must be on, since highlight() and removeHighlight() drive the page through
        // javascript: URLs.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);

        setWebViewClient(new WebViewClient() {

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }
        });
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean requestSendAccessibilityEvent(View view, AccessibilityEvent event) {
        return super.requestSendAccessibilityEvent(view, event);
    }

    // Move events are consumed here so the WebView does not receive them
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Every other action returns false, so taps and long presses still reach the WebView's
        // default handling.
        return false;
    }

    public void addNote() {
        PrefsUtil.putPrefInt(getContext(), "SP_NOTE_UPDATE_ID", -1);
        // removeHigh set with highlightsInRange still null throws here, outside the try.
        if (removeHigh && highlightsInRange.size() > 0) {
            try {
                // Edit path: the first annotation's book id goes to SP_NOTE_ID, its end offset to
                // SP_NOTE_START, its page to SP_NOTE_END and its version to SP_NOTE_SYNC_STATUS.
                // Any exception in this block, including one from the cast below, is swallowed and
                // no dialog appears.
                Annotation item = highlightsInRange.get(0);
                SharedPreferences.Editor ed = preferences.edit();
                ed.putInt("SP_NOTE_ID", item.getBookId());
                ed.putString("SP_NOTE_SEL_TEXT", item.getText());
                ed.putString("SP_NOTE_TEXT", item.getNote());
                ed.putInt("SP_NOTE_START", item.getEndOffset());
                ed.putInt("SP_NOTE_END", item.getPage());
                ed.putInt("SP_NOTE_SYNC_STATUS", item.getVersion());
                ed.apply();
                ((ReflowableLayoutActivity) mContext).showNoteDialog();
            } catch (Exception e) {
            }
        } else {
            // New-note path: SP_NOTE_ID -1 and sync status 0 are written before the offsets and
            // selected text.
            PrefsUtil.putPrefInt(mContext, "SP_NOTE_ID", -1);
            PrefsUtil.putPrefInt(mContext, "SP_NOTE_SYNC_STATUS", 0);
            // selectionRange is expected as "start:end", for example "120:185" gives start 120
            // and end 185. As in highlight(), with no pair there is nothing to attach a note to.
            if (!ReflowableLayoutActivity.selectionRange.contains(":")) return;
            String[] offsets = ReflowableLayoutActivity.selectionRange.split(":");
            startCT = Integer.parseInt(offsets[0]);
            endCT = Integer.parseInt(offsets[1]);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("SP_NOTE_SEL_TEXT", mSelectedText);
            ed.putInt("SP_NOTE_START", startCT);
            ed.putInt("SP_NOTE_END", endCT);
            ed.apply();
            // Hands the current hit list to the activity's static field before its dialog opens;
            // it may still be null here.
            ReflowableLayoutActivity.annotations = highlightsInRange;
            ((ReflowableLayoutActivity) mContext).showNoteDialog();
        }
    }

    public void highlight(String color) {
        if (!ReflowableLayoutActivity.selectionRange.contains(":")) return;
        String[] offsets = ReflowableLayoutActivity.selectionRange.split(":");
        startCT = Integer.parseInt(offsets[0]);
        endCT = Integer.parseInt(offsets[1]);
        if (startCT == endCT) {
            removeSelectionFromWebview();
        } else {
            // A theme value of 2 selects the night variant of the mark drawn on the page, but the
            // row stored below always uses the plain HIGHLIGHT type.
            int themes = PrefsUtil.getPrefInt(mContext, "SP_THEMES", 0);
            String markType = (themes == 2) ? Annotation.AnnotationType.HIGHLIGHTNIGHT.getValue() : Annotation.AnnotationType.HIGHLIGHT.getValue();
            // Both offsets are ints and the type comes from the enum; color is placed between
            // single quotes without escaping, so it must not contain a quote.
            loadUrl("javascript:(function(){setselectionrange(document.body," + startCT + "," + endCT + ",'" + markType + "','" + color + "');})()");
            // Book id and chapter come from SP_BOOK_ID and SP_CHAPTER, which default to -1 when
            // absent; the note text is stored empty.
            BookshelfDao.insertHighlight(mContext, startCT, endCT, mSelectedText, preferences.getInt("SP_BOOK_ID", -1), preferences.getInt("SP_CHAPTER", -1), Annotation.AnnotationType.HIGHLIGHT.getValue(), "", color);
        }
    }

    public void getDefinition() {
        // The selection is encoded as one path segment, so spaces or reserved characters stay in
        // the word looked up.
        String url = "https://dictionary.cambridge.org/dictionary/english-chinese-traditional/" + Uri.encode(mSelectedText);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getContext().startActivity(i);
    }

    public void doSearch() {
        String text = mSelectedText;
        // Only text longer than 15 characters is lowercased and cut. For example, "Photosynthesis
        // in plants" becomes "photosynthesis ", while "Leaf" stays "Leaf".
        if (text.length() > 15)
            text = text.toLowerCase().substring(0, 15);
        ((ReflowableLayoutActivity) mContext).searchKeyword(text);
    }

    public void removeHighlight() {
        // Throws if highlightsInRange is null or empty, so call this only after a hit-test has filled
        // it.
        Annotation item = highlightsInRange.get(0);
        // Passes the annotation's book id to deleteHighlight. The erase mark then spans from its
        // end offset to its page value, the same pair addNote() stores as SP_NOTE_START and
        // SP_NOTE_END.
        BookshelfDao.deleteHighlight(mContext, item.getBookId());
        int themes = PrefsUtil.getPrefInt(mContext, "SP_THEMES", 0);
        String markType = (themes == 2) ? Annotation.AnnotationType.REMOVENIGHT.getValue() : Annotation.AnnotationType.REMOVE.getValue();
        loadUrl("javascript:(function(){setselectionrange(document.body," + item.getEndOffset() + "," + item.getPage() + ",'" + markType + "');})()");
        ((ReflowableLayoutActivity) getContext()).refreshHighlights();
    }

    public void onDestroy() {

    }
}
