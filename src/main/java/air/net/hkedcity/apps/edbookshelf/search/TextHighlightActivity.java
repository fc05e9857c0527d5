/*
 * Runs a whole-book keyword search in a dialog by loading each chapter in turn into a WebView and
 * letting page scripts report the matches. startSearch resets chapterIndex and starts a
 * PageLoadTask, which decrypts the chapter file and loads it with injected styles and scripts.
 * PageWebViewClient then lays the page out in screen-wide columns and calls getsearchtext. The
 * page calls back through JSInterface with each match's text and x offset, and chapterFinished
 * posts to handler, which merges the matches into SearchState.resultMap and then loads the next
 * chapter or ends the search. Picking a result moves the reader to that chapter and page.
 */
package air.net.hkedcity.apps.edbookshelf.search;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.ReflowableLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.book.ContentDecryptor;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.WebViewStyler;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;

public class TextHighlightActivity {
    /**
     * Filled by collectResults with keys 0 to n-1 in match order, then copied into
     * SearchState.resultMap. It is static, so it is shared by every instance, and clearResults
     * empties it.
     */
    private static TreeMap<Integer, SearchResult> results = new TreeMap();
    /**
     * Index into ReflowableLayoutActivity.filePaths of the chapter being searched; startSearch
     * resets it to 0.
     */
    private static int chapterIndex = 0;
    private Dialog dialog;
    private EditText searchInput;
    private Context context;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView countText;
    private String keyword;
    private ListView resultList;
    private PageLoadTask loadTask;
    private TextView noItemText;
    private SearchAdapter adapter = null;
    private int padding;
    private int columnGap;
    private float scale;
    /**
     * Snippets and page numbers reported by the page for the current chapter. collectResults pairs
     * the two lists purely by order. handler clears them after merging each chapter but the last.
     */
    private ArrayList<String> texts = new ArrayList();
    private ArrayList<Integer> positions = new ArrayList();
    /**
     * Chapter index of every snippet since the search began, one entry per accepted setSearchTxt
     * call. Only clearResults empties it, so it stays aligned with resultHolder.resultTexts across
     * chapters.
     */
    private ArrayList<String> chapterIndexes = new ArrayList();
    /**
     * Set true once the last chapter is merged or the search is stopped. After that, handler
     * starts no further chapter, and closing or dismissing the dialog skips stopSearch.
     */
    private boolean finished = false;
    private boolean rtl;
    /**
     * Holds resultTexts and resultPositions accumulated over all chapters; collectResults pairs
     * them with chapterIndexes.
     */
    private SearchState resultHolder = new SearchState();
    // Called after each chapter has been searched; loads the next chapter or finishes the search.
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Only message 0, sent by chapterFinished, drives the search.
            if (msg.what != 0) {
                return true;
            } else if (TextHighlightActivity.this.searchInput.getText().toString().trim().isEmpty()) {
                return true;
            } else {
                // Not yet on the last chapter, so the index moves forward before the next task
                // reads chapterPaths[chapterIndex].
                if (TextHighlightActivity.chapterIndex != ReflowableLayoutActivity.filePaths.length - 1) {
                    ++TextHighlightActivity.chapterIndex;
                    // Checked after the increment. A search marked finished loads no further
                    // chapter, even though the index has already moved.
                    if (TextHighlightActivity.this.finished) {
                        return true;
                    }

                    // The next chapter is requested first. The current chapter's matches are then
                    // merged and shown with the in-progress label.
                    TextHighlightActivity.this.loadTask = TextHighlightActivity.this.new PageLoadTask();
                    TextHighlightActivity.this.loadTask.execute(new Void[0]);
                    SearchState.resultMap.clear();
                    SearchState.resultMap.putAll(TextHighlightActivity.this.collectResults());
                    TextHighlightActivity.this.countText.setText(SearchState.resultMap.size() + TextHighlightActivity.this.context.getResources().getString(R.string.resultsSearching));
                    if (TextHighlightActivity.this.adapter != null) {
                        TextHighlightActivity.this.adapter.notifyDataSetChanged();
                    }

                    // The merged pairs now live in resultHolder, so the per-chapter lists are
                    // emptied to keep the next merge from adding them again.
                    TextHighlightActivity.this.texts.clear();
                    TextHighlightActivity.this.positions.clear();
                } else if (TextHighlightActivity.chapterIndex == ReflowableLayoutActivity.filePaths.length - 1) {
                    // On the last chapter the same merge runs, but the count uses the final label
                    // and the controls return to idle.
                    SearchState.resultMap.clear();
                    SearchState.resultMap.putAll(TextHighlightActivity.this.collectResults());
                    TextHighlightActivity.this.countText.setText(SearchState.resultMap.size() + TextHighlightActivity.this.context.getResources().getString(R.string.results));
                    if (TextHighlightActivity.this.adapter != null) {
                        TextHighlightActivity.this.adapter.notifyDataSetChanged();
                    }

                    if (SearchState.resultMap.size() == 0) {
                        AppUtils.showToast(TextHighlightActivity.this.context, TextHighlightActivity.this.context.getResources().getString(R.string.noresult));
                        TextHighlightActivity.this.noItemText.setVisibility(View.VISIBLE);
                        TextHighlightActivity.this.noItemText.setText(TextHighlightActivity.this.context.getResources().getString(R.string.noresult));
                    }

                    TextHighlightActivity.this.progressBar.setVisibility(View.INVISIBLE);
                    TextHighlightActivity.this.searchInput.setEnabled(true);
                    TextHighlightActivity.this.finished = true;
                }

                return true;
            }
        }
    });

    /**
     * Builds the dialog and shows it at once through setupDialog. A repeat search flagged in
     * BookshelfHelper is then replayed by filling in the saved keyword and clicking the search
     * button. The flag is cleared first, so the replay runs only once.
     */
    public TextHighlightActivity(Context context, WebView webView, String keyword, float scale, int columnGaps, int padding, boolean rtl) {
        this.rtl = rtl;
        this.webView = webView;
        this.context = context;
        this.keyword = keyword;
        this.scale = scale;
        this.columnGap = columnGaps;
        this.padding = padding;
        this.setupDialog();
        if (BookshelfHelper.repeatSearch) {
            BookshelfHelper.repeatSearch = false;
            this.searchInput.setText(BookshelfHelper.pendingSearchKeyword);
            this.dialog.findViewById(R.id.search_btn).performClick();
        }

    }

    /**
     * Java platforms must support UTF-8, so the empty-string fallback is not reached for this
     * charset. The caller turns backslashes into slashes after decoding.
     */
    private String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Dismissal, including a touch outside the dialog, stops a search still in progress. A
     * finished search keeps its results for the next show.
     */
    private void onDialogDismiss(DialogInterface dialog) {
        if (!this.finished) {
            this.stopSearch();
        }

    }

    private void onStopClick(View view) {
        this.stopSearch();
    }

    /**
     * Jumps the reader to the chosen match. A running chapter load is cancelled, the keyword is
     * saved in BookshelfHelper with hasPendingSearch set, and ReflowableLayoutActivity's static
     * position fields are set before reloadPage. The context must be that activity, or the cast
     * throws ClassCastException.
     */
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.dialog.dismiss();
        BookshelfHelper.hasPendingSearch = true;
        // The list position is mapped to a key through the map's key order. The result stores the
        // chapter index in chapter and the page number in position.
        SearchResult result = SearchState.resultMap.get(SearchState.resultMap.keySet().toArray()[position]);
        // collectResults keys run from 0 to n-1, so list position 2 picks key 2. For example, a
        // result with chapter 4 and position 3 opens chapter 4 at page 3.
        int chapterIdx = result.getChapter();
        int page = result.getPosition();
        BookshelfHelper.pendingSearchKeyword = this.keyword;
        BookshelfHelper.hasPendingSearch = true;
        if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.loadTask.cancel(true);
        }

        // The offsets are zeroed so that only fileIndex and pageInFile choose where the reader
        // opens.
        ReflowableLayoutActivity.fileOffset = 0;
        ReflowableLayoutActivity.pageInFile = page;
        ReflowableLayoutActivity.scrollOffset = 0;
        ReflowableLayoutActivity.fileIndex = chapterIdx;
        ((ReflowableLayoutActivity)this.context).reloadPage();
    }

    /**
     * Handles the keyboard's search key the same way onSearchClick handles the button. Returning
     * false leaves the IME event to its default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            this.keyword = this.searchInput.getText().toString();
            this.noItemText.setText("");
            if (this.keyword.length() != 0) {
                BookshelfHelper.isSearching = true;
                this.clearResults();
                SearchState.resultMap.clear();
                this.resultHolder.resultTexts.clear();
                this.startSearch();
            } else {
                AppUtils.showToast(this.context, this.context.getResources().getString(R.string.searchWarning));
            }
        }

        return false;
    }

    /**
     * On each show, replays a pending repeat search. If BookshelfHelper asks for a reset, it also
     * clears the shared results and binds a fresh adapter. Each flag is cleared before use, so it
     * acts only once.
     */
    private void onDialogShow(DialogInterface dialog) {
        if (BookshelfHelper.repeatSearch) {
            BookshelfHelper.repeatSearch = false;
            this.searchInput.setText(BookshelfHelper.pendingSearchKeyword);
            this.dialog.findViewById(R.id.search_btn).performClick();
        }

        if (BookshelfHelper.resetSearchResults) {
            BookshelfHelper.resetSearchResults = false;
            SearchState.resultMap.clear();
            this.adapter = new SearchAdapter(this.context);
            this.resultList.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
            this.resultList.invalidateViews();
        }

    }

    private void onCloseClick(View view) {
        if (!this.finished) {
            this.stopSearch();
        }

        this.dialog.dismiss();
    }

    /**
     * An empty keyword only shows a warning. Otherwise every result store is cleared before
     * startSearch, so no match from an earlier search is merged into the new one.
     */
    private void onSearchClick(View view) {
        this.keyword = this.searchInput.getText().toString();
        this.noItemText.setText("");
        if (this.keyword.length() != 0) {
            BookshelfHelper.isSearching = true;
            this.clearResults();
            SearchState.resultMap.clear();
            this.resultHolder.resultTexts.clear();
            this.startSearch();
        } else {
            AppUtils.showToast(this.context, this.context.getResources().getString(R.string.searchWarning));
        }

    }

    /**
     * Empties every match store, including chapterIndexes, which nothing else clears. Without this
     * step before a search, new snippets would be paired with old chapter indexes.
     */
    private void clearResults() {
        SearchState.resultMap.clear();
        results.clear();
        this.texts.clear();
        this.positions.clear();
        this.resultHolder.resultTexts.clear();
        this.chapterIndexes.clear();
        this.resultHolder.resultPositions.clear();
        this.resultHolder.resultTexts.clear();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupDialog() {
        this.dialog = new Dialog(this.context);
        // Android requires the no-title feature to be requested before setContentView.
        // requireNonNull fails at once if the dialog has no window.
        Objects.requireNonNull(this.dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.context.getResources().getColor(android.R.color.transparent)));
        this.dialog.setContentView(R.layout.reflowable_search);
        this.dialog.setCanceledOnTouchOutside(true);
        this.searchInput = this.dialog.findViewById(R.id.findTxt);
        this.countText = this.dialog.findViewById(R.id.search_count_et);
        this.countText.setText("");
        this.searchInput.setOnEditorActionListener((view, actionId, event) -> TextHighlightActivity.this.onEditorAction(view, actionId, event));
        this.searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.dialog.findViewById(R.id.search_btn).setOnClickListener(view -> TextHighlightActivity.this.onSearchClick(view));
        this.resultList = this.dialog.findViewById(R.id.searchList);
        this.progressBar = this.dialog.findViewById(R.id.ProgressBar);
        ImageView stopSearch = this.dialog.findViewById(R.id.stopBtn);
        this.progressBar.setVisibility(View.INVISIBLE);
        // The search takes over the WebView passed in: its client and a JavaScript bridge named
        // interface are installed here. Page scripts call JSInterface methods through that name.
        this.webView.setWebViewClient(new TextHighlightActivity.PageWebViewClient());
        this.webView.addJavascriptInterface(new TextHighlightActivity.JSInterface(), "interface");
        this.noItemText = this.dialog.findViewById(R.id.noItem);
        if (BookshelfHelper.resetSearchResults) {
            BookshelfHelper.resetSearchResults = false;
            SearchState.resultMap.clear();
            this.clearResults();
            this.adapter = new SearchAdapter(this.context);
            this.resultList.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
            this.resultList.invalidateViews();
        }

        this.noItemText.setVisibility(View.INVISIBLE);
        this.dialog.findViewById(R.id.close).setOnClickListener(view -> TextHighlightActivity.this.onCloseClick(view));
        stopSearch.setOnClickListener(view -> TextHighlightActivity.this.onStopClick(view));
        this.dialog.setOnShowListener(dialog -> TextHighlightActivity.this.onDialogShow(dialog));
        this.dialog.setOnDismissListener(dialog -> TextHighlightActivity.this.onDialogDismiss(dialog));
        this.dialog.show();
        this.webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        this.resultList.setOnItemClickListener((adapterView, view, position, id) -> TextHighlightActivity.this.onItemClick(adapterView, view, position, id));
        this.searchInput.setFocusableInTouchMode(true);
        // The keyword from the constructor only prefills the input; no search starts until the
        // button or the IME action is used.
        this.searchInput.setText(this.keyword);
        this.searchInput.requestFocus();
    }

    /**
     * Begins a search at chapter 0. The page scripts are told to run, and input is locked until
     * the last chapter or a stop. An empty adapter is bound before the first PageLoadTask starts.
     */
    private void startSearch() {
        InputMethodManager imm = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        }

        // A javascript: URL runs setRunProcess(true) in whatever page the WebView currently holds.
        this.webView.loadUrl("Javascript:setRunProcess(true);");
        this.finished = false;
        this.searchInput.setEnabled(false);
        chapterIndex = 0;
        this.countText.setText("0" + this.context.getResources().getString(R.string.resultsSearching));
        this.progressBar.setVisibility(View.VISIBLE);
        this.adapter = new SearchAdapter(this.context);
        this.resultList.setAdapter(this.adapter);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        SearchState.resultMap.clear();
        this.resultList.invalidateViews();
        this.loadTask = this.new PageLoadTask();
        this.loadTask.execute(new Void[0]);
    }

    /**
     * Merges the current chapter's text and page pairs into resultHolder, then rebuilds results by
     * zipping all texts, chapter indexes and pages in order. Each loop stops at its shortest list,
     * and any exception ends the merge early and returns what was built so far. Example: if
     * chapter 0 gave 2 matches and chapter 1 gave 1, keys 0 and 1 hold chapter 0 and key 2 holds
     * chapter 1.
     */
    private synchronized TreeMap<Integer, SearchResult> collectResults() {
        try {
            int i = 0;
            Iterator textIterator = this.texts.iterator();
            Iterator numberIterator = this.positions.iterator();

            while(textIterator.hasNext() && numberIterator.hasNext()) {
                this.resultHolder.resultTexts.add(((CharSequence)textIterator.next()).toString());
                this.resultHolder.resultPositions.add((Integer)numberIterator.next());
            }

            textIterator = this.resultHolder.resultTexts.iterator();
            numberIterator = this.chapterIndexes.iterator();
            Iterator pageIterator = this.resultHolder.resultPositions.iterator();

            while(textIterator.hasNext() && numberIterator.hasNext() && pageIterator.hasNext()) {
                SearchResult item = new SearchResult();
                String txt = textIterator.next().toString();
                int chapterIdx = Integer.parseInt(numberIterator.next().toString());
                int position = Integer.parseInt(pageIterator.next().toString());
                item.setText(txt);
                item.setPosition(position);
                item.setChapter(chapterIdx);
                // Keys restart at 0 on every call, and within a search the match count only grows,
                // so each call overwrites the earlier keys in the same order.
                results.put(i, item);
                ++i;
            }
        } catch (Exception ignored) {
        }

        return results;
    }

    /**
     * Cancels the search. It clears all results, tells the page to stop, marks the search finished
     * and empties the input, which makes handler ignore any chapterFinished still queued.
     * cancel(true) also interrupts a chapter load in progress.
     */
    private void stopSearch() {
        this.clearResults();
        this.countText.setText("0" + this.context.getResources().getString(R.string.results));
        this.webView.loadUrl("Javascript:setRunProcess(false);");
        this.finished = true;
        this.searchInput.setEnabled(true);
        this.searchInput.setText("");
        this.keyword = "";
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }

        SearchState.resultMap.clear();
        this.resultHolder.resultTexts.clear();
        this.resultList.invalidateViews();
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    private int getPadding() {
        return this.padding;
    }

    /**
     * jQuery is needed by the $ call in the layout script run from onPageFinished. showPage
     * inserts both tags into each chapter's head.
     */
    private String getScriptTags() {
        return "<script type='text/javascript' src='file:///android_asset/jquery.min.js' ></script>\n<script type='text/javascript' src='file:///android_asset/searchselectedtext.js' ></script>";
    }

    /**
     * Reopens the dialog for this instance, applying the same repeat-search and reset flags as
     * onDialogShow before showing it.
     */
    public void show() {
        if (BookshelfHelper.repeatSearch) {
            BookshelfHelper.repeatSearch = false;
            this.searchInput.setText(BookshelfHelper.pendingSearchKeyword);
            this.dialog.findViewById(R.id.search_btn).performClick();
        }

        if (BookshelfHelper.resetSearchResults) {
            BookshelfHelper.resetSearchResults = false;
            SearchState.resultMap.clear();
            this.clearResults();
            this.adapter = new SearchAdapter(this.context);
            this.resultList.setAdapter(this.adapter);
            this.adapter.notifyDataSetChanged();
            this.resultList.invalidateViews();
        }

        this.dialog.show();
    }

    public String getKeyword() {
        return this.keyword;
    }

    /**
     * Prepares each loaded chapter so match positions can be measured, then starts the page's
     * search.
     */
    public class PageWebViewClient extends WebViewClient {
        public PageWebViewClient() {
        }

        private void triggerSearchText(WebView view) {
            view.loadUrl("javascript:(function(){getsearchtext();})()");
        }

        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            String prefsScript = AppUtils.loadHtmlPrefs(TextHighlightActivity.this.context);
            String fontTypeface;
            // Font styles 1 to 3 pick a family. Style 0, or any other value, leaves the book's
            // font, and style 4 is handled in PageLoadTask.showPage.
            if (AppUtils.getPrefInt(TextHighlightActivity.this.context, "SP_FONT_STYLE", 0) == 1) {
                fontTypeface = "Arial";
                WebViewStyler.setFontFamily(view, fontTypeface, prefsScript);
            } else if (AppUtils.getPrefInt(TextHighlightActivity.this.context, "SP_FONT_STYLE", 0) == 2) {
                fontTypeface = "Courier New";
                WebViewStyler.setFontFamily(view, fontTypeface, prefsScript);
            } else if (AppUtils.getPrefInt(TextHighlightActivity.this.context, "SP_FONT_STYLE", 0) == 3) {
                fontTypeface = "Times New Roman";
                WebViewStyler.setFontFamily(view, fontTypeface, prefsScript);
            }

            // Sizes are in CSS pixels. For example, a 1080 px wide view at scale 3 gives
            // screenWidth 360, and with padding 48, imageMaxWidth is 360 - 16 = 344.
            int screenWidth = (int)((float)view.getWidth() / TextHighlightActivity.this.scale);
            int screenHeight = (int)((float)view.getHeight() / TextHighlightActivity.this.scale);
            int imageMaxWidth = (int)((float)screenWidth - (float)TextHighlightActivity.this.getPadding() / TextHighlightActivity.this.scale);
            int imageMaxHeight = screenHeight - 30;
            String jsImageSize = "var images = document.getElementsByTagName('img'); for(var i = 0; i < images.length; i++) { " + " images[i].style.width = 'auto'; images[i].style.height = 'auto'; images[i].style.maxWidth = " + imageMaxWidth + " + 'px'; images[i].style.maxHeight = " + imageMaxHeight + " + 'px';" + "}";
            view.loadUrl("javascript:(function(){" + jsImageSize + "})()");
            // The body is split into columns one screen wide, with a gap of columnGap/scale, so
            // each column is one page and setxy can turn a match's x offset into a page.
            // Right-to-left books in a vertical writing mode keep their own flow.
            String jsSettings = "var rtl = " + TextHighlightActivity.this.rtl + ";var style=$(\"body\").css(\"-webkit-writing-mode\");var new_p = document.createElement('div');  \nnew_p.style.cssText = 'height: " + (int)((float)screenHeight * TextHighlightActivity.this.scale) + "px;';new_p.setAttribute(\"id\", \"empty_right_tag\");document.body.appendChild(new_p);\nvar d = document.getElementsByTagName('body')[0];d.style.height= '" + imageMaxHeight + "px';" + "if(rtl && style.indexOf('vertical') !== -1){}else{d.style['-webkit-column-width'] = '" + screenWidth + "px';d.style['-webkit-column-gap'] = '" + (int)((float)TextHighlightActivity.this.columnGap / TextHighlightActivity.this.scale) + "px';}d.style['padding']='0px';d.style['margin']='0px';var h1Tag = document.getElementsByTagName('h1');" + "for(i=0; i<h1Tag.length; i++) {      h1Tag.style['padding']='0px';     h1Tag.style['margin']='0px';}var h2Tag = document.getElementsByTagName('h2');" + "for(i=0;+ i<h1Tag.length; i++) {     h2Tag.style['padding']='0px';    h2Tag.style['margin']='0px';}";
            view.loadUrl("javascript:(function(){" + jsSettings + "})()");
            // A viewportWidth meta tag passes screenWidth to the page scripts. The search itself
            // starts from the posted callback after ReflowableLayoutActivity.scriptDelay.
            String metatag = "var meta = document.createElement('meta');\nmeta.name = \"viewportWidth\";\nmeta.content = \"" + screenWidth + "\";\n" + "document.getElementsByTagName('head')[0].appendChild(meta);";
            view.loadUrl("javascript:(function(){" + metatag + "})()");
            (new Handler()).postDelayed(() -> TextHighlightActivity.PageWebViewClient.this.triggerSearchText(view), ReflowableLayoutActivity.scriptDelay);
        }

        /**
         * Returning true stops the WebView from following any link while it holds a search
         * chapter.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

    /**
     * Reads and decrypts the chapter at chapterIndex in the background, then loads it into the
     * WebView in onPostExecute. html and file are written in the background and read afterwards.
     */
    @SuppressLint({"StaticFieldLeak"})
    private class PageLoadTask extends AsyncTask<Void, Integer, Void> {
        String html;
        File file;

        private PageLoadTask() {
        }

        protected Void doInBackground(Void... params) {
            return this.loadPage(params);
        }

        protected void onPostExecute(Void result) {
            this.showPage(result);
        }

        protected Void loadPage(Void... params) {
            try {
                // The path is URL-decoded and its backslashes turned into slashes. A missing file
                // leaves html null, so showPage loads nothing.
                this.file = new File(TextHighlightActivity.this.decodeUrl(ReflowableLayoutActivity.filePaths[TextHighlightActivity.chapterIndex]).replace("\\", "/"));
                FileInputStream fis = new FileInputStream(this.file);
                this.html = (new ContentDecryptor()).decryptStream(TextHighlightActivity.this.context, fis);
            } catch (FileNotFoundException ignored) {
            }

            return null;
        }

        protected void showPage(Void result) {
            super.onPostExecute(result);
            if (this.html != null) {
                String lineHeightString;
                String style;
                // Style 4 adds an OpenDyslexic font-face from the assets and applies it to all
                // text elements. Both variants set a 1.5em line height and strip margins and
                // padding.
                if (AppUtils.getPrefInt(TextHighlightActivity.this.context, "SP_FONT_STYLE", 0) == 4) {
                    lineHeightString = "1.5em";
                    style = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); } td {padding: 0px !important;} #canvas {max-width: 100%; max-height: 100%; }li { position: relative; }img,video { max-width: 80%; max-height: 80%; text-indent: 0em !important;}" + "body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {  line-height: " + lineHeightString + " !important; margin: 0px !important; margin-right: 0px !important; margin-left: 0px !important; padding: 0px !important; padding-left: 0px !important; text-indent: 0em !important; }@font-face { font-family: MyFont; src: url(\"file:///android_asset/fonts/OpenDyslexic-Regular.ttf\")}body,pre,p,div,ol,ul,span,table,tr,td,h1,h2,h3,h4,h5,h6,title,article,footer,header,section {       font-family: MyFont !important; text-indent: 0em !important; } </style>";
                } else {
                    lineHeightString = "1.5em";
                    style = "<style>* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); } td {padding: 0px !important;} #canvas {max-width: 100%; max-height: 100%; } li { position: relative; }img,video { max-width: 80%; max-height: 80%;  text-indent: 0em !important;} body,pre,p,div,span,h1, h2, h3, h4, h5, h6,header,section,footer { line-height:" + lineHeightString + " !important; text-indent: 0em !important;} body,pre,div,span,h1, h2, h3, h4, h5, h6,header,section,footer {" + "margin: 0px !important;margin-right: 0px !important; margin-left: 0px !important; padding: 0px !important; padding-left: 0px !important; text-indent: 0em !important;}</style>";
                }

                // The "<head >" form is normalised first so the next replace finds it too. The
                // styles and script tags go right after <head>, and an empty <title/> is removed.
                this.html = this.html.replace("<head >", "<head>").replace("<head>", "<head>\n" + style + "\n" + TextHighlightActivity.this.getScriptTags()).replace("<title/>", "");
                // The base URL is the chapter's folder, so relative images and stylesheets resolve
                // against it.
                TextHighlightActivity.this.webView.loadDataWithBaseURL("file://" + this.file.getParent() + "/", this.html, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Methods the page scripts call through the bridge named interface. They run on a WebView
     * background thread, not the main thread, and append to the lists that collectResults reads.
     */
    final class JSInterface {
        JSInterface() {
        }

        // Converts the x offset of a match into a 1-based page number within the chapter.
        @JavascriptInterface
        public void setxy(int x, boolean rtlCss) {
            int pageNumber = 0;
            int screenWidth = TextHighlightActivity.this.webView.getWidth();
            if (TextHighlightActivity.this.rtl && rtlCss) {
                // Right-to-left: pages count from the right edge. Example: x 1000, scale 2, width
                // 720 and padding 40 give diff 1280 and ceil(1280/680) = 2, so page 3 after the
                // increment. A diff of 0 or less stays page 1.
                float diffWidth = (float)((int)((float)x * TextHighlightActivity.this.scale) - screenWidth);
                if (diffWidth > 0.0F) {
                    pageNumber = (int)Math.ceil((double)(diffWidth / (float)(screenWidth - TextHighlightActivity.this.padding)));
                }
            } else {
                // Left-to-right: integer division by one page plus the gap. Example: x 1000, scale
                // 2, width 720 and gap 40 give 2000/760 = 2, so page 3.
                pageNumber = (int)((float)x * TextHighlightActivity.this.scale) / (screenWidth + TextHighlightActivity.this.columnGap);
            }

            ++pageNumber;
            // collectResults pairs this list with texts by order alone, so each setxy call lines
            // up with one accepted setSearchTxt call.
            TextHighlightActivity.this.positions.add(pageNumber);
        }

        @JavascriptInterface
        public void setSearchTxt(String txt) {
            // A text of "0" adds nothing. Otherwise ellipses mark the snippet as an excerpt, with
            // none added after a final period: "end." becomes "... end." and "mid" becomes "...
            // mid ...".
            if (!txt.equals("0")) {
                if (txt.endsWith(".")) {
                    txt = "... " + txt;
                } else {
                    txt = "... " + txt + " ...";
                }

                TextHighlightActivity.this.texts.add(txt);
                // The chapter is recorded per snippet because texts is cleared per chapter but
                // chapterIndexes is not.
                TextHighlightActivity.this.chapterIndexes.add(String.valueOf(TextHighlightActivity.chapterIndex));
                TextHighlightActivity.this.resultHolder.resultChapters.add(TextHighlightActivity.chapterIndex);
            }
        }

        @JavascriptInterface
        public String getSearchDone() {
            return TextHighlightActivity.this.keyword;
        }

        @JavascriptInterface
        public boolean getRTL() {
            return TextHighlightActivity.this.rtl;
        }

        @JavascriptInterface
        public void chapterFinished() {
            if (BookshelfHelper.isSearching) {
                TextHighlightActivity.this.handler.sendEmptyMessage(0);
            }

        }
    }
}
