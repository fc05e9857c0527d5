/*
 * Handles text-selection actions in a fixed-layout page WebView: highlighting, notes with a dialog
 * built here, highlight removal, dictionary lookup and search. Offsets come from
 * FixedLayoutActivity.selectionOffsets as "start:end", and the chapter comes from chapterIdx,
 * which is set through setChapterIndex(). Notes move through SharedPreferences keys prefixed
 * SP_NOTE_: addNote() writes them, and showNoteDialog() reads them into the dialog and sets
 * SP_NOTE_UPDATE_ID for an existing note. saveNote() then chooses insert or update from that id
 * and resets every key. Marks are drawn by calling the page's setselectionrange JavaScript through
 * javascript: URLs.
 */
package com.lanrito.androidwebviewselection;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.FixedLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.databinding.DialogNoteBinding;
import air.net.hkedcity.apps.edbookshelf.model.Annotation;
import air.net.hkedcity.apps.edbookshelf.PrefsUtil;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class BTWebView2 extends WebView implements View.OnTouchListener {
    protected Context mContext;
    /**
     * Selection text assigned from outside; getSelectedText() maps null to an empty string, but
     * the other methods read the field directly.
     */
    public String mSelectedText = "";
    SharedPreferences preferences;
    /**
     * Selects the edit path in addNote() when highlightsInRange also has an entry.
     */
    public boolean removeHigh = false;
    protected int startCT;
    protected int endCT;
    public boolean viewNote = false;
    /**
     * Annotations under the selection, filled by callers and null until then; only element 0 is
     * read.
     */
    public ArrayList<Annotation> highlightsInRange = null;

    /**
     * Chapter stored with every new highlight and note; -1 until setChapterIndex() is called.
     */
    int chapterIdx = -1;


    /**
     * Each constructor stores the context, runs setup() and then loads preferences; the other
     * methods read both.
     */
    public BTWebView2(Context context) {
        super(context);
        mContext = context;
        setup();
        preferences = PrefsUtil.getPrefs(mContext);
    }

    public BTWebView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
        preferences = PrefsUtil.getPrefs(mContext);
    }

    public BTWebView2(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        mContext = context;
        setup();
        preferences = PrefsUtil.getPrefs(mContext);
    }
    public void setChapterIndex(int chapterIdx) { this.chapterIdx = chapterIdx; }
    public int getChapterIndex() { return chapterIdx; }

    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @SuppressWarnings("deprecation")
    protected void setup() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        // DOM storage and pinch zoom are enabled; setDisplayZoomControls(false) keeps the zoom
        // gestures but hides the on-screen buttons.
        getSettings().setDomStorageEnabled(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);



        setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }
        });
    }

    // Move events are consumed here so the WebView does not receive them
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        // Other actions return false and reach the WebView's default handling.
        return false;
    }

    public void highlight(String color) {
        // Offsets come from FixedLayoutActivity.selectionOffsets as "start:end"; an empty range such
        // as "40:40" is not stored.
        if (!FixedLayoutActivity.selectionOffsets.contains(":")) return;
        String[] offsets = FixedLayoutActivity.selectionOffsets.split(":");
        startCT = Integer.parseInt(offsets[0]);
        endCT = Integer.parseInt(offsets[1]);
        if (startCT == endCT) return;
        // A theme value of 2 picks the night mark for drawing. The stored row always gets the
        // plain HIGHLIGHT type, chapterIdx as its chapter and empty note text.
        int themes = PrefsUtil.getPrefInt(mContext, "SP_THEMES", 0);
        String markType = (themes == 2) ? Annotation.AnnotationType.HIGHLIGHTNIGHT.getValue() : Annotation.AnnotationType.HIGHLIGHT.getValue();
        loadUrl("javascript:(function(){setselectionrange(document.body," + startCT + "," + endCT + ",'" + markType + "','"+ color +"');})()");
        BookshelfDao.insertHighlight(mContext, startCT, endCT, mSelectedText, preferences.getInt("SP_BOOK_ID", -1), chapterIdx, Annotation.AnnotationType.HIGHLIGHT.getValue(), "", color);
    }

    public void addNote() {
        // Reset on every call, before either branch fills the SP_NOTE_ keys that showNoteDialog()
        // reads.
        PrefsUtil.putPrefInt(getContext(), "SP_NOTE_UPDATE_ID", -1);
        // A null highlightsInRange with removeHigh set throws before the try.
        if (removeHigh && highlightsInRange.size() > 0) {
            try {
                // Edit path: the first annotation's book id goes to SP_NOTE_ID, which puts
                // showNoteDialog() in edit mode. Its end offset and page go to SP_NOTE_START and
                // SP_NOTE_END, and its version goes to SP_NOTE_SYNC_STATUS, which saveNote() reads
                // later. Exceptions in this block are swallowed.
                Annotation item = highlightsInRange.get(0);
                SharedPreferences.Editor ed = preferences.edit();
                ed.putInt("SP_NOTE_ID", item.getBookId());
                ed.putString("SP_NOTE_SEL_TEXT", item.getText());
                ed.putString("SP_NOTE_TEXT", item.getNote());
                ed.putInt("SP_NOTE_START", item.getEndOffset());
                ed.putInt("SP_NOTE_END", item.getPage());
                ed.putInt("SP_NOTE_SYNC_STATUS", item.getVersion());
                ed.apply();
                showNoteDialog();
            } catch (Exception e) {
            }
        } else {
            // New-note path: SP_NOTE_ID -1 keeps showNoteDialog() in add mode, so saveNote()
            // inserts a new row.
            PrefsUtil.putPrefInt(mContext, "SP_NOTE_ID", -1);
            PrefsUtil.putPrefInt(mContext, "SP_NOTE_SYNC_STATUS", 0);
            // A range such as "40:75" gives start 40 and end 75, which saveNote() later uses both
            // to draw and to insert.
            String[] offsets = FixedLayoutActivity.selectionOffsets.split(":");
            startCT = Integer.parseInt(offsets[0]);
            endCT = Integer.parseInt(offsets[1]);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString("SP_NOTE_SEL_TEXT", mSelectedText);
            ed.putInt("SP_NOTE_START", startCT);
            ed.putInt("SP_NOTE_END", endCT);
            ed.apply();
            // Shares the current hit list with ReflowableLayoutActivity's static field before the
            // dialog opens.
            ReflowableLayoutActivity.annotations = highlightsInRange;
            showNoteDialog();
        }
    }

    public void showNoteDialog() {
        // Builds the note dialog from the SP_NOTE_ preferences; its two buttons lead either to
        // saveNote() or to deleting the note.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        final DialogNoteBinding binding = DialogNoteBinding.inflate(LayoutInflater.from(getContext()), null, false);
        View noteView = binding.getRoot();
        dialogBuilder.setView(noteView);

        TextView selectNoteView = noteView.findViewById(R.id.selectNote);
        EditText etNote = noteView.findViewById(R.id.etNote);
        Button addNoteBtn = noteView.findViewById(R.id.btn_dialog_note_add);
        Button delNoteBtn = noteView.findViewById(R.id.btn_dialog_note_delete);

        AlertDialog dialog = dialogBuilder.create();

        addNoteBtn.setOnClickListener(v -> {
            String txtNote = etNote.getText().toString();
            String selectedText = selectNoteView.getText().toString();
            // An empty note leaves the dialog open and saves nothing; otherwise the dialog closes
            // and saveNote() stores the text with the shown selection.
            if (txtNote.length() > 0) {
                dialog.dismiss();
                saveNote(txtNote, selectedText);
            }
        });


        selectNoteView.setText(PrefsUtil.getPrefString(mContext, "SP_NOTE_SEL_TEXT", ""));
        etNote.setText(PrefsUtil.getPrefString(mContext, "SP_NOTE_TEXT", ""));
        // Places the caret after any existing note text.
        etNote.setSelection(etNote.getText().length());
        // Add mode by default: saveNote() inserts unless the block below sets an id.
        PrefsUtil.putPrefInt(mContext, "SP_NOTE_UPDATE_ID", -1);
        // Edit mode when addNote() stored an existing id. The stored texts are cleared once they
        // are copied into the views, and SP_NOTE_UPDATE_ID carries the id so saveNote() updates
        // that row instead of inserting.
        if (PrefsUtil.getPrefInt(mContext, "SP_NOTE_ID", -1) > -1) {
            int noteId = PrefsUtil.getPrefInt(mContext, "SP_NOTE_ID", -1);
            PrefsUtil.putPrefString(mContext, "SP_NOTE_SEL_TEXT", "");
            PrefsUtil.putPrefString(mContext, "SP_NOTE_TEXT", "");
            PrefsUtil.putPrefInt(mContext, "SP_NOTE_UPDATE_ID", noteId);
            delNoteBtn.setVisibility(View.VISIBLE);
            // Delete closes the dialog, removes the row, draws the erase mark from SP_NOTE_START
            // to SP_NOTE_END, shows a toast and asks the page fragment to refresh.
            delNoteBtn.setOnClickListener(v -> {
                dialog.dismiss();
                BookshelfDao.deleteHighlight(this.getContext(), noteId);
                int themes = PrefsUtil.getPrefInt(mContext, "SP_THEMES", 0);
                String markType = (themes == 2) ? Annotation.AnnotationType.REMOVENIGHT.getValue() : Annotation.AnnotationType.REMOVE.getValue();
                loadUrl("javascript:(function(){setselectionrange(document.body," + PrefsUtil.getPrefInt(mContext, "SP_NOTE_START", -1) + "," + PrefsUtil.getPrefInt(mContext, "SP_NOTE_END", -1) + ",'" + markType + "');})()");
                PrefsUtil.showToast(mContext, getResources().getString(R.string.noteDeleted));
                FixedLayoutActivity.pageFragment.refreshHighlights();
            });
        }
        dialog.show();
    }

    private void saveNote(String txtNote, String selectedText) {
        // A value above -1 means showNoteDialog() opened an existing note.
        int noteId = PrefsUtil.getPrefInt(mContext, "SP_NOTE_UPDATE_ID", -1);
        int themes = PrefsUtil.getPrefInt(mContext, "SP_THEMES", 0);
        String markType = (themes == 2) ? Annotation.AnnotationType.NOTENIGHT.getValue() : Annotation.AnnotationType.NOTE.getValue();
        // Draws the SP_NOTE_START and SP_NOTE_END range, the note's own when editing.
        loadUrl("javascript:(function(){setselectionrange(document.body," + PrefsUtil.getPrefInt(mContext, "SP_NOTE_START", -1) + "," + PrefsUtil.getPrefInt(mContext, "SP_NOTE_END", -1) + ",'" + markType + "');})()");
        if (noteId > -1) {
            PrefsUtil.putPrefInt(mContext, "SP_NOTE_UPDATE_ID", -1);
            // Sync status 1 records the edit as "update"; any other value, such as the 0 that
            // addNote() writes for new notes, records "add".
            int status = PrefsUtil.getPrefInt(getContext(), "SP_NOTE_SYNC_STATUS", 0);
            ContentValues cvUpdate = new ContentValues();
            cvUpdate.put("note_text", txtNote);
            cvUpdate.put("status", (status == 1) ? "update" : "add");
            BookshelfDao.updateHighlight(mContext, noteId, cvUpdate);
            PrefsUtil.showToast(mContext, getResources().getString(R.string.noteUpdated));
        } else {
            // New note: inserted with the stored offsets, book id and chapterIdx, the NOTE type
            // and a fixed color that does not depend on the theme.
            BookshelfDao.insertHighlight(mContext, PrefsUtil.getPrefInt(mContext, "SP_NOTE_START", -1), PrefsUtil.getPrefInt(mContext, "SP_NOTE_END", -1), selectedText, PrefsUtil.getPrefInt(mContext, "SP_BOOK_ID", -1), chapterIdx, Annotation.AnnotationType.NOTE.getValue(), txtNote, "#f2e265");
            PrefsUtil.showToast(mContext, getResources().getString(R.string.noteAdded));
        }
        // Resets every SP_NOTE_ key to its default so the next addNote() and dialog start from
        // defaults.
        PrefsUtil.putPrefInt(mContext, "SP_NOTE_ID", -1);
        PrefsUtil.putPrefInt(mContext, "SP_NOTE_UPDATE_ID", -1);
        PrefsUtil.putPrefString(mContext, "SP_NOTE_SEL_TEXT", "");
        PrefsUtil.putPrefString(mContext, "SP_NOTE_TEXT", "");
        PrefsUtil.putPrefInt(mContext, "SP_NOTE_START", -1);
        PrefsUtil.putPrefInt(mContext, "SP_NOTE_END", -1);
    }
    public void getDefinition() {
        // Opens the dictionary page for the encoded selection through ACTION_VIEW, letting the
        // system choose the app.
        String url = "https://dictionary.cambridge.org/dictionary/english-chinese-traditional/" + Uri.encode(mSelectedText);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getContext().startActivity(i);
    }

    public void doSearch() {
        String text = mSelectedText;
        // Text over 15 characters is lowercased and cut to its first 15, so "Photosynthesis in
        // plants" becomes "photosynthesis "; shorter text passes unchanged to the activity's
        // search dialog.
        if (text.length() > 15)
            text = text.toLowerCase().substring(0, 15);
        ((FixedLayoutActivity) getContext()).showSearchDialog(text);
    }

    public void removeHighlight() {
        // Throws if highlightsInRange is null or empty. Passes the annotation's book id to
        // deleteHighlight and erases from its end offset to its page value, the pair addNote()
        // stores as the note range.
        Annotation item = highlightsInRange.get(0);
        BookshelfDao.deleteHighlight(mContext, item.getBookId());
        int themes = PrefsUtil.getPrefInt(mContext, "SP_THEMES", 0);
        String markType = (themes == 2) ? Annotation.AnnotationType.REMOVENIGHT.getValue() : Annotation.AnnotationType.REMOVE.getValue();
        loadUrl("javascript:(function(){setselectionrange(document.body," + item.getEndOffset() + "," + item.getPage() + ",'" + markType + "');})()");
        // pageFragment is a static field of FixedLayoutActivity and must be set before this runs.
        FixedLayoutActivity.pageFragment.refreshHighlights();
    }

    public void onDestroy() {
    }

    /**
     * Return the current selection of the WebView
     *
     * @return String
     */
    public String getSelectedText() {
        if (null == mSelectedText) {
            return "";
        } else {
            return mSelectedText;
        }
    }
}
