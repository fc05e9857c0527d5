/*
 * Shows fixed-layout book pages in web views, one in portrait and two side by side in landscape
 * (right-to-left books swap which view gets which spine item), and drives read-along audio,
 * highlights and notes on them. turnPage runs a PageTurnTask that stops audio, loads the page's
 * SMIL segments and then each view's HTML. Each view's client then sizes the page, reapplies
 * search and stored highlights, and hides the placeholder a second later. Segments play through a
 * Handler timer posted for each clip's end. The web views, the highlight list and several
 * FixedLayoutActivity fields are static, shared by all instances and the bridges.
 */
package air.net.hkedcity.apps.edbookshelf.fragment;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.activity.FixedLayoutActivity;
import air.net.hkedcity.apps.edbookshelf.databinding.DialogNoteBinding;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.model.Annotation;
import air.net.hkedcity.apps.edbookshelf.model.Annotation.AnnotationType;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.reader.PlaybackListener;
import air.net.hkedcity.apps.edbookshelf.reader.PlaybackState;
import air.net.hkedcity.apps.edbookshelf.service.statistics.NoteSyncService;
import air.net.hkedcity.apps.edbookshelf.smil.SmilParagraph;
import air.net.hkedcity.apps.edbookshelf.smil.SmilParser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrito.androidwebviewselection.BTWebView2;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.polidea.view.ZoomView;

public class DoublePageFragment extends Fragment {

	/**
	 * Wraps the two-page layout. initViews makes it visible only in landscape, and isZoomedOut
	 * reads its zoom factor.
	 */
	private ZoomView zoomView;
	/**
	 * Holds the single-page layout, shown only in portrait; initViews hides either zoomView or
	 * container depending on orientation.
	 */
	public RelativeLayout container;
	public View singlePageBackground;
	public View doublePageBackground;
	/**
	 * Placeholder images shown over each web view while it loads. The WebView clients hide them a
	 * second after the page finishes, and adjustViewport sets margins on singlePageImage and
	 * pageOneImage to match the page size.
	 */
	public ImageView singlePageImage;
	public ImageView pageOneImage;
	public ImageView pageTwoImage;

	/**
	 * Orientation captured by PageTurnTask when the segments were loaded. playNextSegment reads
	 * this snapshot rather than the live orientation, so segment routing matches the list that was
	 * built.
	 */
	boolean landscape;

	/**
	 * Index of the shown screen. In portrait it is a spine index; in landscape it is a spread
	 * number, where spread p shows spine items 2p-1 and 2p and spread 0 shows item 0 alone. It may
	 * be negative; currentPageIndex clamps it.
	 */
	public int currentPage;

	/**
	 * Static, so the static highlight helpers reach them without an instance and all instances
	 * share them; each call to initViews replaces them with the newly inflated views.
	 */
	public static BTWebView2 webViewPageOne;
	public static BTWebView2 webViewPageTwo;
	public static BTWebView2 webViewSinglePage;

	private int bookId;
	/**
	 * Last list fetched by any loadHighlights method. The apply methods read it when they run on
	 * the UI thread, so it holds whichever view loaded most recently.
	 */
	public static ArrayList<Annotation> highlights = new ArrayList<>();

	/**
	 * 0 while page one's embedded audio is next or playing, 1 for page two. chapterCompleted moves
	 * 0 to 1 and plays page two, and moves 1 back to 0.
	 */
	public int audioPhase = 0;

	/**
	 * Folder prefix for spine hrefs, taken again from BookshelfHelper.opfFolder at each page load.
	 */
	String bookDir;

	private FixedLayoutActivity activity;

	/**
	 * Spine indices last loaded into the left and right slots; the onready bridge methods read
	 * them to find the SMIL file for their page.
	 */
	private int leftPageIndex;
	private int rightPageIndex;
	/**
	 * Read from SP_RTL when the view is created. When true, the spread's left spine item goes to
	 * webViewPageTwo and the right one to webViewPageOne.
	 */
	private boolean isRtl;
	private String singleUrl;
	private String pageOneUrl;
	private String pageTwoUrl;
	/**
	 * Preference store from AppUtils, assigned in onCreateView and read for the book, chapter and
	 * user ids.
	 */
	private SharedPreferences prefs;
	private String tag = "DOUBLEPAGEFRAGMENT";
	/**
	 * densityDpi divided by the default 160, e.g. 480 dpi gives 3.0; passed to the page's
	 * setViewPort script.
	 */
	private float density;

	/**
	 * Consumes two-finger touches on the single-page placeholder and shows the loading toast
	 * instead. It returns false for every other touch, so that touch is handled normally.
	 */
	private boolean onPageTouch(View v, MotionEvent e) {
		if (e.getPointerCount() == 2) {
            AppUtils.showToast(getContext(), getResources().getString(R.string.loading));
            return true;
		}
		return false;
	}


	/**
	 * Copies the annotation into preferences so saveNote and onDeleteNote can later read its range
	 * and sync status, then shows a dialog with the selected text and an editable note. An
	 * annotation whose id is above -1 is treated as an existing note: its id moves to
	 * SP_NOTE_UPDATE_ID, which makes saveNote update instead of insert, and a delete button
	 * appears.
	 */
	public void showNoteDialog(Annotation anno) {

        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("SP_NOTE_ID", anno.getId());
        ed.putString("SP_NOTE_SEL_TEXT", anno.getSelectedText());
        ed.putString("SP_NOTE_TEXT", anno.getNoteText());
        ed.putInt("SP_NOTE_START", anno.getStartIndex());
        ed.putInt("SP_NOTE_END", anno.getEndIndex());
        ed.putInt("SP_NOTE_SYNC_STATUS", anno.getSyncStatus());
        ed.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
		DialogNoteBinding binding = DialogNoteBinding.inflate(this.getLayoutInflater(), null, false);
		View dialogLayout = binding.getRoot();

		final TextView selTextView = dialogLayout.findViewById(R.id.selectNote);
		selTextView.setText(anno.getSelectedText());

		final EditText noteTextView = dialogLayout.findViewById(R.id.etNote);
		noteTextView.setText(anno.getNoteText());

		builder.setView(dialogLayout);
		builder.setCancelable(true);

		Button saveBtn = dialogLayout.findViewById(R.id.btn_dialog_note_add);
		Button deleteBtn = dialogLayout.findViewById(R.id.btn_dialog_note_delete);

		final AlertDialog alertDialog = builder.create();
		saveBtn.setOnClickListener( v -> onSaveNote(alertDialog, noteTextView, selTextView, anno, v));
		noteTextView.setSelection(noteTextView.getText().length());
		// Cleared first so that a new annotation, with id -1 or lower, always leads to an insert;
		// only the branch below sets an update id.
		AppUtils.putPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", -1);

		// Reads back, through AppUtils, the id written with prefs.edit() above, so this branch
		// depends on both referring to the same preference store.
		if (AppUtils.getPrefInt(Objects.requireNonNull(getActivity()), "SP_NOTE_ID", -1) > -1) {
			int noteId=AppUtils.getPrefInt(getActivity(), "SP_NOTE_ID", -1);

			// The id is moved, not copied: SP_NOTE_ID returns to -1 and the text keys are emptied,
			// while the update id and the range keys stay for saveNote or onDeleteNote.
			AppUtils.putPrefInt(getActivity(), "SP_NOTE_ID", -1);
			AppUtils.putPrefInt(getActivity(), "SP_NOTE_UPDATE_ID", noteId);
			AppUtils.putPrefString(getActivity(), "SP_NOTE_SEL_TEXT", "");
			AppUtils.putPrefString(getActivity(), "SP_NOTE_TEXT", "");

			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setOnClickListener( v -> onDeleteNote(alertDialog, noteId, v));
		}

		alertDialog.show();
	}

	/**
	 * Dismisses the dialog first, then saves only a non-empty note; an emptied text leaves the
	 * stored record as it was. The annotation's range and chapter go to saveNote for marking the
	 * view, while a new record's stored range is read from SP_NOTE_START and SP_NOTE_END.
	 */
	private void onSaveNote(AlertDialog alertDialog, EditText noteTextView, TextView selTextView, Annotation anno, View v) {
		alertDialog.dismiss();
		String noteText = noteTextView.getText().toString();
		String selText = selTextView.getText().toString();
		if (noteText.length() > 0) {
			saveNote(noteText, selText, anno.getStartIndex(), anno.getEndIndex(), anno.getChapterIndex());
		}
	}

	/**
	 * Deletes the record, then clears its marking by calling the page script setselectionrange on
	 * the range saved in SP_NOTE_START/END with the remove type, which is the night variant when
	 * SP_THEMES is 2. Finally it reloads highlights through the activity's page fragment. In
	 * landscape the script goes to both views because only the range, not the page, is known here.
	 */
	private void onDeleteNote(AlertDialog alertDialog, int noteId, View v) {
		alertDialog.dismiss();
		BookshelfDao.deleteHighlight(getContext(), noteId);

		int theme = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0);
		String removeType = (theme == 2 ? AnnotationType.REMOVENIGHT : AnnotationType.REMOVE).getValue();

		int startIndex = AppUtils.getPrefInt(getActivity(), "SP_NOTE_START", -1);
		int endIndex = AppUtils.getPrefInt(getActivity(), "SP_NOTE_END", -1);
		String script = "javascript:(function(){setselectionrange(document.body," + startIndex + "," + endIndex + ",'" + removeType + "');})()";
		if (isLandscape()) {
			DoublePageFragment.webViewPageOne.loadUrl(script);
			DoublePageFragment.webViewPageTwo.loadUrl(script);
		} else {
			webViewSinglePage.loadUrl(script);
		}

		AppUtils.showToast(getActivity(), getResources().getString(R.string.noteDeleted));
		FixedLayoutActivity.pageFragment.refreshHighlights();
	}

	/**
	 * Clamps a negative page number to 0, e.g. -1 becomes 0.
	 */
	public int currentPageIndex() {
		return currentPage < 0 ? 0 : currentPage;
	}

	/**
	 * Also raises FixedLayoutActivity.maxPage when the new page is further than any reached
	 * before. It loads nothing itself; the shown callers follow it with turnPage.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		updateMaxPage();
	}

	/**
	 * In landscape page one's selection wins, and page two is asked only when page one's selection
	 * is empty.
	 */
	public String getSelectedText() {
		String selection;
		if (isLandscape()) {
			selection = webViewPageOne.getSelectedText();
			if (!selection.isEmpty())
				return selection;
			selection = webViewPageTwo.getSelectedText();
		} else {
			selection = webViewSinglePage.getSelectedText();
		}
		return selection;
	}

	/**
	 * Casts the host, so this fragment can only be attached to a FixedLayoutActivity; initViews
	 * repeats the assignment.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (FixedLayoutActivity) getActivity();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Sizes the loading placeholder to the page. It parses the HTML as XML, reads the first meta
     * viewport in the form width=W,height=H (a px suffix is allowed), fits that size into the
     * screen below the status bar (half width for a spread), and sets margins. Example, single:
     * 1200x1600 on 1080x1860 is width-limited and becomes 1080x1440, with left/right margins of 0
     * and a bottom margin of 420. Pages that are not well-formed XML or lack the meta are left
     * alone, as every exception is swallowed.
     */
    private void adjustViewport(String leftOrRight,String contentPage) {
        try {

            // DocumentBuilder parses a file here, so the string is written to a temporary cache
            // file that the finally block removes even if parsing fails.
            File htmlFile = File.createTempFile("viewPort", ".html",getContext().getCacheDir());
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc;
            try (FileWriter fw = new FileWriter(htmlFile)) {
                fw.write(contentPage);
                fw.close();
                doc = dBuilder.parse(htmlFile);
            } finally {
                htmlFile.delete();
            }
            doc.getDocumentElement().normalize();
            NodeList nodes = doc.getElementsByTagName("meta");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element.getAttribute("name").equalsIgnoreCase("viewport")) {
                    String attr = element.getAttribute("content");
                    // Width is the text between the first '=' and the first ','; height is
                    // everything after the last '='. So 'width=1200, height=1600' gives '1200' and
                    // ' 1600', and parseFloat ignores the surrounding spaces. The order of the two
                    // parameters matters.
                    String contentW = attr.substring(attr.indexOf("=") + 1, attr.indexOf(","));
                    String contentH = attr.substring(attr.lastIndexOf("=") + 1);
                    if(contentW.contains("px")){
                        // Cuts at the first 'p', dropping the px unit.
                        contentW = contentW.substring(0,contentW.indexOf("p"));
                    }
                    if(contentH.contains("px")){
                        contentH = contentH.substring(0,contentH.indexOf("p"));
                    }

                    float width = Float.parseFloat(contentW);
                    float height = Float.parseFloat(contentH);
                    float screenWidth = AppUtils.getScreenWidth(getContext());
                    float screenHeight = AppUtils.getScreenHeight(getContext()) - AppUtils.getStatusBarHeight(getContext());

                    // Each page of a spread gets half the screen width.
                    if (!leftOrRight.equals("single")) {
                        screenWidth /= 2;
                    }
					// Compares aspect ratios. A page relatively taller than the free area is
					// fitted to the height, otherwise to the width. Double example: 1200x1600 into
					// 960x1020 is taller (1.33 > 1.06), so it becomes 765x1020.
					if (height / width > screenHeight / screenWidth) {
						if (screenHeight != height) {
							width *= screenHeight / height;
							height = screenHeight;
						}
					} else {
						if (screenWidth != width) {
							height *= screenWidth / width;
							width = screenWidth;
						}
					}

                    //Center single page image
                    if (leftOrRight.equals("single")) {
                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) singlePageImage.getLayoutParams();
                        param.leftMargin = Math.round((screenWidth - width) / 2);
                        param.rightMargin = Math.round((screenWidth - width) / 2);
                        param.bottomMargin = Math.round(screenHeight - height);
                        singlePageImage.setLayoutParams(param);
                    } else {
                        // Page one sits left of the spine, so its image is pushed right by the
                        // spare width (960 - 765 = 195 in the example above) and raised by the
                        // spare height.
                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) pageOneImage.getLayoutParams();
                        param.leftMargin = Math.round(screenWidth - width);
                        param.bottomMargin = Math.round(screenHeight - height);
                        pageOneImage.setLayoutParams(param);
                    }
                    // Only the first viewport meta is used.
                    return;
                }
            }
        } catch (Exception ex) {
        }
    }

	/**
	 * Installs one client per web view; it must run after initViews has assigned the static views.
	 * Each onPageFinished ignores any URL other than the one the fragment last asked that view to
	 * show. It then passes the view size to setViewPort, reruns search, reapplies highlights and
	 * starts read-along if the activity was navigating. The placeholders are hidden a second later
	 * if that URL is still current. Link taps are always consumed: web links open an external
	 * viewer, and book links turn the page.
	 */
	private void setupWebViewClients() {
		webViewSinglePage.setWebViewClient(new WebViewClient() {


			private void hideOverlaysDelayed(String finishedUrl) {
				// Delayed by 1000 ms; the URL check in hideOverlays drops the hide if a different
				// page has been requested in the meantime.
				new Handler().postDelayed(() -> hideOverlays(finishedUrl), 1000);
			}

			private void hideOverlays(String finishedUrl) {
				if (!finishedUrl.equalsIgnoreCase(singleUrl)) {
					return;
				}
				singlePageBackground.setVisibility(View.INVISIBLE);
				singlePageImage.setVisibility(View.INVISIBLE);
				webViewSinglePage.getSettings().setSupportZoom(true);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (!url.equalsIgnoreCase(singleUrl)) {
					return;
				}

				// The third and fourth values are 1,1 here; page one passes 2,1 and page two
				// passes 2,2. The last value is the density factor.
				String javascript = "javascript:setViewPort(" + view.getWidth() + "," + view.getHeight() + ",1,1," + density + ")";
				webViewSinglePage.loadUrl(javascript);
				view.clearCache(true);
				try {
					// Reruns the activity's current search term in the new page, or runs an empty
					// query when there is no search field.
					EditText searchField = FixedLayoutActivity.searchField;
					if (searchField != null) {
						webViewSinglePage.findAllAsync(searchField.getText().toString());
						webViewSinglePage.findNext(false);
					} else {
						webViewSinglePage.findAllAsync("");
					}


					loadHighlightsSingle();
					// isNavigating is consumed by whichever view finishes first, so read-along
					// starts once per page turn even in landscape, where two views finish.
					if (activity.isNavigating) {
						activity.isNavigating = false;
						playNextSegment();
					}

					webViewSinglePage.loadUrl("javascript:window.interface.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

					refreshWebViewOnUi(webViewSinglePage);
					Objects.requireNonNull(getActivity()).runOnUiThread(() -> hideOverlaysDelayed(url));
				} catch (Exception e) {
				}
			}

			// Returning true in every case keeps the view from navigating on its own. A book link
			// is matched by checking, case-insensitively, whether the URL contains a spine href,
			// and the first match in spine order wins. Portrait pages are spine indices, so the
			// match is used directly.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http") || url.startsWith("www")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				for (int index = 0; index < BookshelfHelper.parsedItems.size(); index++) {
                    String href = BookshelfHelper.parsedItems.get(index).getHref();
					if (url.toLowerCase().contains(href.toLowerCase())) {
						setCurrentPage(index);
						turnPage();
						return true;
					}
				}
				return true;
			}
		});

		webViewPageOne.setWebViewClient(new WebViewClient() {
			// Find listener that drops whatever focus page one holds whenever it reports find
			// results.
			private void stopFind(int numberofmatches, int activematch, boolean isdone) {
				View temp = webViewPageOne.findFocus();
				if (temp != null) {
					temp.clearFocus();
				}
			}

			private void hideOverlaysDelayed(String finishedUrl) {
				new Handler().postDelayed(() -> hideOverlays(finishedUrl), 1000);
			}

			private void hideOverlays(String finishedUrl) {
				if (!finishedUrl.equalsIgnoreCase(pageOneUrl)) {
					return;
				}
				doublePageBackground.setVisibility(View.INVISIBLE);
				pageOneImage.setVisibility(View.INVISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!url.equalsIgnoreCase(pageOneUrl)) {
					return;
				}

				String javascript = "javascript:setViewPort(" + view.getWidth() + "," + view.getHeight() + ",2,1," + density + ")";
				webViewPageOne.loadUrl(javascript);

				view.clearCache(true);

				// Appends two asset scripts, android_selection.js and HighlightedString.js, to the
				// loaded page's head.
				webViewPageOne.loadUrl("javascript:{" + "var script = document.createElement('script');" + "script.type = 'text/javascript';"
						+ "script.src = 'file:///android_asset/android_selection.js';" + "document.getElementsByTagName('head').item(0).appendChild(script);"
						+ "var script = document.createElement('script');" + "script.type = 'text/javascript';"
						+ "script.src = 'file:///android_asset/HighlightedString.js';"
						+ "document.getElementsByTagName('head').item(0).appendChild(script); };");

				EditText searchField = FixedLayoutActivity.searchField;

				webViewPageOne.setFindListener(this::stopFind);

				if (searchField != null) {
					webViewPageOne.findAllAsync(searchField.getText().toString());
					webViewPageOne.findNext(false);
				} else {
					webViewPageOne.findAllAsync("");
				}

				loadHighlightsPageOne();
				if (activity.isNavigating) {
					activity.isNavigating = false;
					playNextSegment();
				}

				try {
					refreshWebViewOnUi(webViewPageOne);
					Objects.requireNonNull(getActivity()).runOnUiThread(() -> hideOverlaysDelayed(url));
				} catch (Exception e) {
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http") || url.startsWith("www")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				for (int index = 0; index < BookshelfHelper.parsedItems.size(); index++) {
                    String href = BookshelfHelper.parsedItems.get(index).getHref();
					if (url.toLowerCase().contains(href.toLowerCase())) {
						// Converts a spine index into a spread number, since spread p shows items
						// 2p-1 and 2p. An odd index is raised to the next even one: 3 gives 4 and
						// then spread 2, 4 gives spread 2, and 0 gives spread 0.
						if (index % 2 == 1) {
							index += 1;
						}
						int page = index / 2;
						setCurrentPage(page);
						turnPage();
						return true;
					}
				}
				return true;
			}
		});

		webViewPageTwo.setWebViewClient(new WebViewClient() {
			private void hideOverlaysDelayed(String finishedUrl) {
				new Handler().postDelayed(() -> hideOverlays(finishedUrl), 1000);
			}

			private void hideOverlays(String finishedUrl) {
				if (!finishedUrl.equalsIgnoreCase(pageTwoUrl)) {
					return;
				}
				pageTwoImage.setVisibility(View.INVISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!url.equalsIgnoreCase(pageTwoUrl)) {
					return;
				}

				String javascript = "javascript:setViewPort(" + view.getWidth() + "," + view.getHeight() + ",2,2," + density + ")";
				webViewPageTwo.loadUrl(javascript);

				view.clearCache(true);

				// Page two posts its script injection to the view's queue, so it runs after this
				// callback returns rather than inline as in page one.
				webViewPageTwo.post(() -> webViewPageTwo.loadUrl("javascript:{" + "var script = document.createElement('script');"
						+ "script.type = 'text/javascript';" + "script.src = 'file:///android_asset/android_selection.js';"
						+ "document.getElementsByTagName('head').item(0).appendChild(script);" + "var script = document.createElement('script');"
						+ "script.type = 'text/javascript';" + "script.src = 'file:///android_asset/HighlightedString.js';"
						+ "document.getElementsByTagName('head').item(0).appendChild(script); };"));

				EditText searchField = FixedLayoutActivity.searchField;

				if (searchField != null) {
					webViewPageTwo.findAllAsync(searchField.getText().toString());
					webViewPageTwo.findNext(false);
				} else {
					webViewPageTwo.findAllAsync("");
				}

				loadHighlightsPageTwo();
				if (activity.isNavigating) {
					activity.isNavigating = false;
					playNextSegment();
				}

				try {
					refreshWebViewOnUi(webViewPageTwo);

					Objects.requireNonNull(getActivity()).runOnUiThread(() -> hideOverlaysDelayed(url));
				} catch (Exception e) {
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http") || url.startsWith("www")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}
				for (int index = 0; index < BookshelfHelper.parsedItems.size(); index++) {
                    String href = BookshelfHelper.parsedItems.get(index).getHref();
					if (url.toLowerCase().contains(href.toLowerCase())) {
						if (index % 2 == 1) {
							index += 1;
						}
						int page = index / 2;
						setCurrentPage(page);
						turnPage();
						return true;
					}
				}
				return true;
			}
		});
	}

	/**
	 * Turns the current position into a one-based page count and raises
	 * FixedLayoutActivity.maxPage to it, never lowering it. In landscape spread p counts as page
	 * 2p, minus one when that exceeds the spine size (spread 3 of 5 items gives 5), and spread 0
	 * counts as 1. In portrait it is index + 1. It returns early when detached, since isLandscape
	 * needs resources.
	 */
	private void updateMaxPage() {
		if (getContext() == null) {
			return;
		}
		int difference = 0;
		if (isLandscape()) {
			difference = currentPageIndex() * 2;
			if (difference > BookshelfHelper.parsedItems.size()) {
				difference -= 1;
			}
			if (difference == 0) {
				difference += 1;
			}
		} else {
			difference = currentPageIndex();
			difference += 1;
		}
		if (difference > FixedLayoutActivity.maxPage) {
			FixedLayoutActivity.maxPage = difference;
		}
	}

	/**
	 * Reads the current resource configuration, so the result follows rotation at the moment of
	 * the call.
	 */
	private boolean isLandscape() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the old player reference (on a page turn, onPreExecute has already released it) and
	 * loads the SMIL paragraphs for the current spine item when mediaOverlays has an entry for its
	 * page id. Without an entry, segments is whatever an unloaded SmilParser returns from getPars;
	 * an exception leaves the empty list set first.
	 */
	private void loadSegmentsSingle() {
		mediaPlayer = null;

		segments = new ArrayList<>();
		try {
			SmilParser parser = new SmilParser();

			if (BookshelfHelper.mediaOverlays.get(activity.getPageId(currentPage)) != null) {
				parser.load(BookshelfHelper.opfFolder + BookshelfHelper.mediaOverlays.get(activity.getPageId(currentPage)));
			}
			segments = parser.getPars();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds one list for the spread: first the paragraphs of the item shown in webViewPageOne
	 * (2p-1, or 2p for right-to-left books), then those of the other item. segmentsLeftCount
	 * records the split so playback knows which view a segment belongs to. Example: 3 and 2
	 * paragraphs give counts 3 and 2, with indices 0-2 for page one and 3-4 for page two. An
	 * exception keeps whatever was collected.
	 */
	private void loadSegmentsDouble() {
		try {
			mediaPlayer = null;

			segments = new ArrayList<>();

			segmentsLeftCount = 0;
			segmentsRightCount = 0;

			// On spread 0 this is -1, which the check below skips.
			int leftIndex = (currentPage * 2) - 1;
			int rightIndex = currentPage * 2;

			if (isRtl) {
				leftIndex = (currentPage * 2);
				rightIndex = (currentPage * 2) - 1;
			}

			SmilParser parser = new SmilParser();
			if (leftIndex > -1 && BookshelfHelper.mediaOverlays.get(activity.getPageId(leftIndex)) != null) {
				parser.load(BookshelfHelper.opfFolder + BookshelfHelper.mediaOverlays.get(activity.getPageId(leftIndex)));
			}
			segments = parser.getPars();
			segmentsLeftCount = segments.size();

			SmilParser parser1 = new SmilParser();
			if (BookshelfHelper.mediaOverlays.get(activity.getPageId(rightIndex)) != null) {
				parser1.load(BookshelfHelper.opfFolder + BookshelfHelper.mediaOverlays.get(activity.getPageId(rightIndex)));
			}
			segments.addAll(parser1.getPars());
			segmentsRightCount = segments.size() - segmentsLeftCount;
		} catch (Exception e) {
		}
	}

	/**
	 * Completion listener for a whole audio file; it is also reached after an error, because
	 * onPlaybackError returns false. The finished player is released so playSegment creates a new
	 * one. Playback continues if a later segment exists; otherwise the state becomes COMPLETE and
	 * every view's highlight is cleared on the UI thread.
	 */
	private void playbackCompleted(MediaPlayer mediaPlayer) {
		handler.removeCallbacks(progressRunnable);
		this.mediaPlayer.reset();
		this.mediaPlayer.release();
		this.mediaPlayer = null;

		// -1 means nothing has played and size-1 is the last segment, so only indices 0 to size-2
		// continue; with 5 segments, indices 0-3 advance.
		if (segmentIndex > - 1 && segmentIndex < segments.size() - 1) {
			playNextSegment();
		}
		else {
			segmentIndex = -1;
			playbackState = PlaybackState.COMPLETE;
			playbackListener.onPlaybackStateChanged(PlaybackState.COMPLETE);
			Objects.requireNonNull(getActivity()).runOnUiThread(DoublePageFragment::clearAllHighlights);
		}
	}

	/**
	 * Sends removeAllHighlight to all three views, hidden ones included; it touches views, so
	 * callers run it on the UI thread.
	 */
	private static void clearAllHighlights() {
		webViewSinglePage.loadUrl("javascript:(function(){removeAllHighlight();})()");
		webViewPageOne.loadUrl("javascript:(function(){removeAllHighlight();})()");
		webViewPageTwo.loadUrl("javascript:(function(){removeAllHighlight();})()");
	}

	/**
	 * Same calls as clearAllHighlights; playNextSegment uses it when it passes the last segment.
	 */
	private static void resetAllHighlights() {
		webViewSinglePage.loadUrl("javascript:(function(){removeAllHighlight();})()");
		webViewPageOne.loadUrl("javascript:(function(){removeAllHighlight();})()");
		webViewPageTwo.loadUrl("javascript:(function(){removeAllHighlight();})()");
	}

	/**
	 * Items without an icon, or whose icon has no constant state to copy, are left untouched. On
	 * API 26 and above, a copy of the icon is drawn before the title through an ImageSpan. Below
	 * API 23 the listed items' icons are tinted white after mutate(), which keeps the tint off
	 * other users of the same drawable. Every styled item is then forced to show as an action.
	 */
	private void styleMenuItem(@NonNull MenuItem mi) {
		if (mi.getIcon() == null) {
			return;
		}
		if (mi.getIcon().getConstantState() == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			SpannableStringBuilder builder = new SpannableStringBuilder().append("*") // the dummy to be replaced by icon
					.append("" + (mi.getTitle()));
			final Drawable icon = mi.getIcon().getConstantState().newDrawable();
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			ImageSpan span = new ImageSpan(icon);
			builder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mi.setTitle(builder);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (mi.getItemId() == R.id.menu_ic_note || mi.getItemId() == R.id.menu_ic_volume || mi.getItemId() == R.id.menu_text_search
					|| mi.getItemId() == R.id.menu_text_dictionary || mi.getItemId() == R.id.menu_ic_back) {
				final Drawable icon = mi.getIcon();
				icon.mutate();
				icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
			}
		}
		mi.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Returning true from onJsAlert reports the alert as handled, so page alert() calls show no
	 * dialog.
	 */
	private class AlertSuppressingChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return true;
		}
	}

	/**
	 * Long press on the single-page placeholder shows the loading toast and consumes the press.
	 */
	private boolean onSinglePageLongClick(View view) {
		AppUtils.showToast(getContext(), getResources().getString(R.string.loading));
		return true;
	}

	/**
	 * Replaces page one with an empty document that carries the asset scripts, after stopping its
	 * current load. pageOneUrl is emptied so the page-one client skips this document; the
	 * background and placeholder are therefore hidden here directly.
	 */
	private void blankPageOne() {
		pageOneUrl = "";
		webViewPageOne.stopLoading();
		webViewPageOne.loadDataWithBaseURL("file://" + bookDir,
				"<html><head> <script src='file:///android_asset/jquery.min.js'></script><script src='file:///android_asset/android_selection.js'></script> <script src='file:///android_asset/fixedLayout.js'></script><style>img{    -webkit-user-select: none;\\n\" +\n                    \"    -khtml-user-select: none;\\n\" +\n                    \"    -moz-user-select: none;\\n\" +\n                    \"    -o-user-select: none;\\n\" +\n                    \"    user-select: none; }</style></head><body></body></html>",
				"text/html", "UTF-8",
				null);
		doublePageBackground.setVisibility(View.INVISIBLE);
		pageOneImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Records page one as the selected page, which openMainBox and showMainMenu read, then shows
	 * the not-supported toast and consumes the press.
	 */
	private boolean onPageOneLongClick(View view) {
		BookshelfHelper.isPageOneSelected = true;
        AppUtils.showToast(getContext(), getResources().getString(R.string.text_selection_not_supported));
		return true;
	}

	/**
	 * Page-two counterpart of blankPageOne. There is no shared background to hide, only page two's
	 * placeholder.
	 */
	private void blankPageTwo() {
		pageTwoUrl = "";
		webViewPageTwo.stopLoading();
		webViewPageTwo.loadDataWithBaseURL("file://" + bookDir,
				"<html><head> <script src='file:///android_asset/jquery.min.js'></script><script src='file:///android_asset/android_selection.js'></script> <script src='file:///android_asset/fixedLayout.js'></script><style>img{    -webkit-user-select: none;\\n\" +\n                    \"    -khtml-user-select: none;\\n\" +\n                    \"    -moz-user-select: none;\\n\" +\n                    \"    -o-user-select: none;\\n\" +\n                    \"    user-select: none; }</style></head><body></body></html>",
				"text/html",
				"UTF-8",
				null);
		pageTwoImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Records page two as the selected page for openMainBox and showMainMenu.
	 */
	private boolean onPageTwoLongClick(View view) {
		BookshelfHelper.isPageOneSelected = false;
		AppUtils.showToast(getContext(), getResources().getString(R.string.text_selection_not_supported));
		return true;
	}

	/**
	 * Clears the previous segment's highlight before loading the new highlight script, so only the
	 * current segment stays marked.
	 */
	private static void loadUrlOnSingle(String url) {
		webViewSinglePage.loadUrl("javascript:(function(){removeAllHighlight();})()");

		webViewSinglePage.loadUrl(url);
	}

	/**
	 * Picks the view by segment position: indices below segmentsLeftCount belong to page one, the
	 * rest to page two. With 3 left segments, index 2 goes to page one and index 3 to page two.
	 * Only the chosen view's highlight is cleared first.
	 */
	private void loadUrlAfterClear(String url) {
		if (segmentIndex < segmentsLeftCount) {
			webViewPageOne.loadUrl("javascript:(function(){removeAllHighlight();})()");
			webViewPageOne.loadUrl(url);
		} else {
			webViewPageTwo.loadUrl("javascript:(function(){removeAllHighlight();})()");
			webViewPageTwo.loadUrl(url);
		}
	}

	/**
	 * Reloads stored highlights for the views of the current orientation.
	 */
	public void refreshHighlights() {
		if (isLandscape()) {
			loadHighlightsPageOne();
			loadHighlightsPageTwo();
		} else {
			loadHighlightsSingle();
		}
	}

	/**
	 * Picks the portrait spine item and posts its loading to the UI thread. It runs on
	 * PageTurnTask's background thread, so only markMediaOverlayPage executes here. Index 0 goes
	 * through reloadSinglePage and any other through loadSinglePage with leftPageIndex. It returns
	 * early once detached.
	 */
	public void loadPageForSingle() {
		bookDir = BookshelfHelper.opfFolder;

		if (getActivity() == null) {
			return;
		}
		if (currentPageIndex() == 0) {
			leftPageIndex = rightPageIndex = 0;
			markMediaOverlayPage(currentPageIndex());
			Objects.requireNonNull(getActivity()).runOnUiThread(this::reloadSinglePage);
		} else {
			bookDir = BookshelfHelper.opfFolder;
			leftPageIndex = currentPageIndex();
			markMediaOverlayPage(leftPageIndex);
			Objects.requireNonNull(getActivity()).runOnUiThread(this::loadSinglePage);
		}
	}

	/**
	 * True at zoom 1.0 or below.
	 */
	public boolean isZoomedOut() {
		return !(zoomView.getZoom() > 1.0f);
	}

	/**
	 * Chooses the spine items for the current spread and posts each view's work to the UI thread.
	 * Spread 0 shows item 0 alone through loadRightPage, which also blanks the other view. Spread
	 * p loads items 2p-1 and 2p when they exist, and a missing item blanks the view it would have
	 * used. Example with 6 items: spread 3 loads item 5 and blanks the view for item 6.
	 */
	public void loadPagesDouble() {

		bookDir = BookshelfHelper.opfFolder;

		if (getActivity() == null) {
			return;
		}

		if (currentPageIndex() == 0) {
			rightPageIndex = 0;
			markMediaOverlayPage(rightPageIndex);
			Objects.requireNonNull(getActivity()).runOnUiThread(this::loadRightPage);
		}
		else {
			// size > 2p-1 means spine item 2p-1 exists.
			if (BookshelfHelper.parsedItems.size() > ((currentPageIndex() * 2) - 1)) {
				leftPageIndex = (currentPageIndex() * 2) - 1;
				markMediaOverlayPage(leftPageIndex);
				Objects.requireNonNull(getActivity()).runOnUiThread(this::loadLeftPage); //load left page
			} else if (isRtl) {
				Objects.requireNonNull(getActivity()).runOnUiThread(this::resetPageTwo);
			} else {
				Objects.requireNonNull(getActivity()).runOnUiThread(this::resetPageOne);
			}

			if (BookshelfHelper.parsedItems.size() > (currentPageIndex() * 2)) {
				rightPageIndex = currentPageIndex() * 2;
				markMediaOverlayPage(rightPageIndex);
				Objects.requireNonNull(getActivity()).runOnUiThread(this::loadRightPageSimple); //load right page
			} else if (isRtl) {
				Objects.requireNonNull(getActivity()).runOnUiThread(this::hidePageOne);
			} else {
				Objects.requireNonNull(getActivity()).runOnUiThread(this::hidePageTwo);
			}
		}
	}

	/**
	 * Sets BookshelfHelper.addFixedLayoutScript when the item has a media-overlay entry. It is
	 * never cleared here, so once set it stays set for later pages. Lookup errors are ignored.
	 */
	private void markMediaOverlayPage(int chapterIndex) {
		try {
			if (BookshelfHelper.mediaOverlays.containsKey(activity.getPageId(chapterIndex))) {
				BookshelfHelper.addFixedLayoutScript = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads spine item leftPageIndex into webViewPageOne, or into webViewPageTwo for right-to-left
	 * books. The HTML comes from AppUtils.readHtmlWithScripts, with a style block that turns off
	 * image selection inserted before </head>; a file without </head> gets no style.
	 */
	private void loadLeftPage() {
        File leftPage = new File(bookDir + BookshelfHelper.parsedItems.get(leftPageIndex).getHref());
		// Directory of the loaded file with a trailing separator.
		currentDir = leftPage.getParent() + File.separator;

		if (isRtl) {
			webViewPageTwo.stopLoading();
            String leftPageString = AppUtils.readHtmlWithScripts(getActivity(), leftPage, false)
					.replace("</head>", "<style>img{    -webkit-user-select: none;\n" +
							"    -khtml-user-select: none;\n" +
							"    -moz-user-select: none;\n" +
							"    -o-user-select: none;\n" +
							"    user-select: none; }</style></head>");


            // Set before loading because onPageFinished compares the finished URL with this field,
            // and this is the base URL handed to the view.
            pageTwoUrl = "file://" + leftPage.getAbsolutePath();
			webViewPageTwo.loadDataWithBaseURL(pageTwoUrl, leftPageString, "text/html", "UTF-8", null);
			webViewPageTwo.setChapterIndex(leftPageIndex);
		} else {
			webViewPageOne.stopLoading();
            String leftPageString = AppUtils.readHtmlWithScripts(getActivity(), leftPage, false).replace("</head>", "<style>img{    -webkit-user-select: none;\n" +
                    "    -khtml-user-select: none;\n" +
                    "    -moz-user-select: none;\n" +
                    "    -o-user-select: none;\n" +
                    "    user-select: none; }</style></head>");

			// Only the page-one path calls adjustViewport, because it moves pageOneImage; content
			// loaded into page two leaves the margins as they were.
			adjustViewport("double", leftPageString);
			pageOneUrl = "file://" + leftPage.getAbsolutePath();
			webViewPageOne.loadDataWithBaseURL(pageOneUrl, leftPageString, "text/html", "UTF-8", null);
			webViewPageOne.setChapterIndex(leftPageIndex);
		}
	}

	/**
	 * Portrait load for leftPageIndex; it returns without loading when the spine is empty or the
	 * index is past its end. It prepares the page like loadLeftPage, but passes true to
	 * readHtmlWithScripts and runs adjustViewport in single mode. The chapter index stored on the
	 * view is currentPageIndex(), which loadPageForSingle made equal to leftPageIndex.
	 */
	private void loadSinglePage() {

		if (BookshelfHelper.parsedItems.size() <= 0){
			return;
		}

		if (leftPageIndex >= BookshelfHelper.parsedItems.size()){
			return;
		}

		webViewSinglePage.stopLoading();

        File leftPage = new File(bookDir + BookshelfHelper.parsedItems.get(leftPageIndex).getHref());
		currentDir = leftPage.getParent() + File.separator;
        String leftPageString = AppUtils.readHtmlWithScripts(getActivity(), leftPage, true).replace("</head>", "<style>img{    -webkit-user-select: none;\n" +
                "    -khtml-user-select: none;\n" +
                "    -moz-user-select: none;\n" +
                "    -o-user-select: none;\n" +
                "    user-select: none; }</style></head>");


		adjustViewport("single", leftPageString);
		singleUrl = "file://" + leftPage.getAbsolutePath();
		webViewSinglePage.loadDataWithBaseURL(singleUrl, leftPageString, "text/html", "UTF-8", null);
		webViewSinglePage.setChapterIndex(currentPageIndex());

	}

	/**
	 * Same load as loadSinglePage, indexed directly by currentPageIndex(); loadPageForSingle uses
	 * it for the first item.
	 */
	private void reloadSinglePage() {
		if (currentPageIndex() >= BookshelfHelper.parsedItems.size()) {
			return;
		}
		webViewSinglePage.stopLoading();

        File leftPage = new File(bookDir + BookshelfHelper.parsedItems.get(currentPageIndex()).getHref());
		currentDir = leftPage.getParent() + File.separator;
        String leftPageString = AppUtils.readHtmlWithScripts(getActivity(), leftPage, true).replace("</head>", "<style>img{-webkit-user-select: none;\n" +
                "    -khtml-user-select: none;\n" +
                "    -moz-user-select: none;\n" +
                "    -o-user-select: none;\n" +
                "    user-select: none; }</style></head>");

		adjustViewport("single", leftPageString);
		singleUrl = "file://" + leftPage.getAbsolutePath();
		webViewSinglePage.loadDataWithBaseURL(singleUrl, leftPageString, "text/html", "UTF-8", null);
		webViewSinglePage.setChapterIndex(currentPageIndex());
	}

	/**
	 * Spread-0 load. It puts item rightPageIndex into webViewPageOne for right-to-left books, or
	 * into webViewPageTwo otherwise, and blanks the other view. It already runs on the UI thread,
	 * so the runOnUiThread call inside executes at once.
	 */
	private void loadRightPage() {
        File rightPage = new File(bookDir + BookshelfHelper.parsedItems.get(rightPageIndex).getHref());
		currentDir = rightPage.getParent() + File.separator;
		if (isRtl) {
			Objects.requireNonNull(getActivity()).runOnUiThread(this::blankPageTwo);
			webViewPageOne.stopLoading();
            String rightPageString = AppUtils.readHtmlWithScripts(getActivity(), rightPage, false).replace("</head>", "<style>img{    -webkit-user-select: none;\n" +
                    "    -khtml-user-select: none;\n" +
                    "    -moz-user-select: none;\n" +
                    "    -o-user-select: none;\n" +
                    "    user-select: none; }</style></head>");


			adjustViewport("double", rightPageString);
			pageOneUrl = "file://" + rightPage.getAbsolutePath();
			webViewPageOne.loadDataWithBaseURL(pageOneUrl, rightPageString, "text/html", "UTF-8", null);
			webViewPageOne.setChapterIndex(rightPageIndex);
		} else {
			Objects.requireNonNull(getActivity()).runOnUiThread(this::blankPageOne);
			webViewPageTwo.stopLoading();
            String rightPageString = AppUtils.readHtmlWithScripts(getActivity(), rightPage, false).replace("</head>", "<style>img{    -webkit-user-select: none;\n" +
                    "    -khtml-user-select: none;\n" +
                    "    -moz-user-select: none;\n" +
                    "    -o-user-select: none;\n" +
                    "    user-select: none; }</style></head>");

			pageTwoUrl = "file://" + rightPage.getAbsolutePath();
			webViewPageTwo.loadDataWithBaseURL(pageTwoUrl, rightPageString, "text/html", "UTF-8", null);
			webViewPageTwo.setChapterIndex(rightPageIndex);
		}
	}

	/**
	 * Same as loadRightPage but without blanking the other view, since the spread's left item is
	 * loaded into that view.
	 */
	private void loadRightPageSimple() {
        File rightPage = new File(bookDir + BookshelfHelper.parsedItems.get(rightPageIndex).getHref());
		currentDir = rightPage.getParent() + File.separator;
		if (isRtl) {
			webViewPageOne.stopLoading();
            String rightPageString = AppUtils.readHtmlWithScripts(getActivity(), rightPage, false).replace("</head>", "<style>img{    -webkit-user-select: none;\n" +
                    "    -khtml-user-select: none;\n" +
                    "    -moz-user-select: none;\n" +
                    "    -o-user-select: none;\n" +
                    "    user-select: none; }</style></head>");

			adjustViewport("double", rightPageString);
			pageOneUrl = "file://" + rightPage.getAbsolutePath();
			webViewPageOne.loadDataWithBaseURL(pageOneUrl, rightPageString, "text/html", "UTF-8", null);
			webViewPageOne.setChapterIndex(rightPageIndex);
		} else {
			webViewPageTwo.stopLoading();
            String rightPageString = AppUtils.readHtmlWithScripts(getActivity(), rightPage, false).replace("</head>", "<style>img{    -webkit-user-select: none;\n" +
                    "    -khtml-user-select: none;\n" +
                    "    -moz-user-select: none;\n" +
                    "    -o-user-select: none;\n" +
                    "    user-select: none; }</style></head>");

			pageTwoUrl = "file://" + rightPage.getAbsolutePath();
			webViewPageTwo.loadDataWithBaseURL(pageTwoUrl, rightPageString, "text/html", "UTF-8", null);
			webViewPageTwo.setChapterIndex(rightPageIndex);
		}
	}

	/**
	 * Same steps as blankPageOne; loadPagesDouble calls it when item 2p-1 is past the end of the
	 * spine in a left-to-right book.
	 */
	private void resetPageOne() {
		pageOneUrl = "";
		webViewPageOne.stopLoading();
		webViewPageOne.loadDataWithBaseURL("file://" + bookDir,
				"<html><head> <script src='file:///android_asset/jquery.min.js'></script><script src='file:///android_asset/android_selection.js'></script> <script src='file:///android_asset/fixedLayout.js'></script><style>img{    -webkit-user-select: none;\\n\" +\n                    \"    -khtml-user-select: none;\\n\" +\n                    \"    -moz-user-select: none;\\n\" +\n                    \"    -o-user-select: none;\\n\" +\n                    \"    user-select: none; }</style></head><body></body></html>",
				"text/html",
				"UTF-8", null);
		doublePageBackground.setVisibility(View.INVISIBLE);
		pageOneImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Blanks page two like blankPageTwo; it takes the place of resetPageOne for right-to-left
	 * books, where the left item belongs in page two.
	 */
	private void resetPageTwo() {
		pageTwoUrl = "";
		webViewPageTwo.stopLoading();
		webViewPageTwo.loadDataWithBaseURL("file://" + bookDir,
				"<html><head> <script src='file:///android_asset/jquery.min.js'></script><script src='file:///android_asset/android_selection.js'></script> <script src='file:///android_asset/fixedLayout.js'></script><style>img{    -webkit-user-select: none;\\n\" +\n                    \"    -khtml-user-select: none;\\n\" +\n                    \"    -moz-user-select: none;\\n\" +\n                    \"    -o-user-select: none;\\n\" +\n                    \"    user-select: none; }</style></head><body></body></html>",
				"text/html",
				"UTF-8", null);
		pageTwoImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Same steps as blankPageOne; used when item 2p is past the end in a right-to-left book, where
	 * that item would have gone to page one.
	 */
	private void hidePageOne() {
		pageOneUrl = "";
		webViewPageOne.stopLoading();
		webViewPageOne.loadDataWithBaseURL("file://" + bookDir,
				"<html><head> <script src='file:///android_asset/jquery.min.js'></script><script src='file:///android_asset/android_selection.js'></script> <script src='file:///android_asset/fixedLayout.js'></script><style>img{    -webkit-user-select: none;\\n\" +\n                    \"    -khtml-user-select: none;\\n\" +\n                    \"    -moz-user-select: none;\\n\" +\n                    \"    -o-user-select: none;\\n\" +\n                    \"    user-select: none; }</style></head><body></body></html>",
				"text/html", "UTF-8",
				null);

		doublePageBackground.setVisibility(View.INVISIBLE);
		pageOneImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Same steps as blankPageTwo; used when item 2p is past the end in a left-to-right book.
	 */
	private void hidePageTwo() {
		pageTwoUrl = "";
		webViewPageTwo.stopLoading();
		webViewPageTwo.loadDataWithBaseURL("file://" + bookDir,
				"<html><head> <script src='file:///android_asset/jquery.min.js'></script><script src='file:///android_asset/android_selection.js'></script> <script src='file:///android_asset/fixedLayout.js'></script><style>img{    -webkit-user-select: none;\\n\" +\n                    \"    -khtml-user-select: none;\\n\" +\n                    \"    -moz-user-select: none;\\n\" +\n                    \"    -o-user-select: none;\\n\" +\n                    \"    user-select: none; }</style></head><body></body></html>",
				"text/html", "UTF-8",
				null);

		pageTwoImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Clicks and redraws the visible views on the UI thread, then starts a PageTurnTask to stop
	 * audio, load segments and load the new pages. Set currentPage before calling it.
	 */
	public void turnPage() {
		try {
			Objects.requireNonNull(getActivity()).runOnUiThread(this::performPageClicks);
		} catch (Exception e) {
		}

		new PageTurnTask().execute();
	}

	/**
	 * Clicks and invalidates only the views used by the current orientation.
	 */
	private void performPageClicks() {
		if (isLandscape()) {
			webViewPageOne.performClick();
			webViewPageTwo.performClick();
			webViewPageOne.invalidate();
			webViewPageTwo.invalidate();
		} else {
			webViewSinglePage.performClick();
			webViewSinglePage.invalidate();
		}
	}

	/**
	 * Runs a page turn in three phases. onPreExecute, on the UI thread, stops playback and shows a
	 * loading dialog that cannot be cancelled. doInBackground resets playback to START and loads
	 * segments before pages, so the list is ready when a finished page starts read-along.
	 * onPostExecute removes the dialog, which can happen before the posted page loads have
	 * rendered.
	 */
	@SuppressLint("StaticFieldLeak")
	private class PageTurnTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;

		protected Void doInBackground(Void... params) {
			try {
				// -1 makes the next playNextSegment start at segment 0. The listener must already
				// be set, or this try block ends before any page loads.
				segmentIndex = -1;
				playbackState = PlaybackState.START;
				playbackListener.onPlaybackStateChanged(PlaybackState.START);

				// Snapshot that playNextSegment reads.
				landscape = isLandscape();
				if (isLandscape()) {
					loadSegmentsDouble();
					loadPagesDouble();
				} else {
					loadSegmentsSingle();
					loadPageForSingle();
				}
			} catch (Exception e) {
			}
			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// the player and its timer run on the main thread: stop them here, before the new page's
			// segments are loaded in the background
			try {
				handler.removeCallbacks(progressRunnable);

				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			} catch (Exception e) {
			}
			// Reset for the new page; setPlayVisible sets it again when the page reports audio.
			activity.hasAudio = false;
			this.progressDialog = new ProgressDialog(getActivity());
			this.progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Queries stored highlights for the chapter index the single view received at load time, keeps
	 * them in the shared list, then applies them on the UI thread. When there are none, it clears
	 * the page with the 0,0 remove call. onPageFinished calls it after setChapterIndex has run.
	 */
	public void loadHighlightsSingle() {
		try {
			highlights = BookshelfDao.getHighlightsForFile(getActivity(), bookId, webViewSinglePage.getChapterIndex());
			if (highlights != null && highlights.size() > 0 && getActivity() != null) {
				Objects.requireNonNull(getActivity()).runOnUiThread(this::applyHighlightsSingle);
			} else if (getActivity() != null) {
				Objects.requireNonNull(getActivity()).runOnUiThread(DoublePageFragment::clearHighlightsSingle);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Page-one counterpart of loadHighlightsSingle.
	 */
	public void loadHighlightsPageOne() {
		try {
			highlights = BookshelfDao.getHighlightsForFile(getActivity(), bookId, webViewPageOne.getChapterIndex());
			if (highlights != null && highlights.size() > 0 && getActivity() != null) {
				Objects.requireNonNull(getActivity()).runOnUiThread(this::applyHighlightsPageOne);
			} else {
				Objects.requireNonNull(getActivity()).runOnUiThread(DoublePageFragment::clearHighlightsPageOne);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Page-two counterpart of loadHighlightsSingle.
	 */
	public void loadHighlightsPageTwo() {
		try {
			highlights = BookshelfDao.getHighlightsForFile(getActivity(), bookId, webViewPageTwo.getChapterIndex());
			if (highlights != null && highlights.size() > 0 && getActivity() != null) {
				Objects.requireNonNull(getActivity()).runOnUiThread(this::applyHighlightsPageTwo);
			} else {
				Objects.requireNonNull(getActivity()).runOnUiThread(DoublePageFragment::clearHighlightsPageTwo);
			}

		} catch (Exception e) {
		}
	}


	/**
	 * Calls the page script with an empty 0,0 range and the REMOVE type.
	 */
	private static void clearHighlightsSingle() {
		webViewSinglePage.loadUrl("javascript:(function(){setselectionrange(document.body,0,0,'" + AnnotationType.REMOVE.getValue() + "');})()");
	}

	/**
	 * Issues one setselectionrange call per stored entry. An entry counts when its start and end
	 * differ and both are non-negative. Highlights and notes use their night types when SP_THEMES
	 * is 2 and pass the entry's colour; entries of other types send nothing, and invalid ranges
	 * send the 0,0 remove call. Example: a NOTE over 10-25 with theme 2 sends 10,25 with the
	 * NOTENIGHT value.
	 */
	private void applyHighlightsSingle() {
		for (int index = 0; index < highlights.size(); index++) {
			int startIndex;
			int endIndex;
			String color;
			Annotation highlight = highlights.get(index);
			startIndex = highlight.getStartIndex();
			endIndex = highlight.getEndIndex();
			color = highlight.getColor();
			String markType;
			if ((startIndex != endIndex) && (startIndex >= 0) && (endIndex >= 0)) {
				if (highlight.getType() == AnnotationType.HIGHLIGHT) {
					int theme = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0);
					markType = (theme == 2 ? AnnotationType.HIGHLIGHTNIGHT : AnnotationType.HIGHLIGHT).getValue();
					webViewSinglePage.loadUrl("javascript:(function(){setselectionrange(document.body," + startIndex + "," + endIndex + ",'" + markType + "','"
							+ color + "');})()");
				} else if (highlight.getType() == AnnotationType.NOTE) {
					int theme = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0);
					markType = (theme == 2 ? AnnotationType.NOTENIGHT : AnnotationType.NOTE).getValue();
					webViewSinglePage.loadUrl("javascript:(function(){setselectionrange(document.body," + startIndex + "," + endIndex + ",'" + markType + "','"
							+ color + "');})()");
				}
			} else {
				webViewSinglePage.loadUrl("javascript:(function(){setselectionrange(document.body,0,0,'" + AnnotationType.REMOVE.getValue() + "');})()");
			}
		}
	}

	private static void clearHighlightsPageOne() {
		webViewPageOne.loadUrl("javascript:(function(){setselectionrange(document.body,0,0,'" + AnnotationType.REMOVE.getValue() + "');})()");
	}

	/**
	 * Like applyHighlightsSingle, but an entry must also carry page one's chapter index, because
	 * page two's load can replace the shared list before this runs. Entries for another chapter
	 * take the 0,0 remove call.
	 */
	private void applyHighlightsPageOne() {
		for (int i = 0; i < highlights.size(); i++) {
			int startIndex;
			int endIndex;
			String color;
			Annotation highlight = highlights.get(i);
			startIndex = highlight.getStartIndex();
			endIndex = highlight.getEndIndex();
			color = highlight.getColor();
			String markType;
			if ((startIndex != endIndex) && (startIndex >= 0) && (endIndex >= 0) && highlight.getChapterIndex() == webViewPageOne.getChapterIndex()) {
				if (highlight.getType() == AnnotationType.HIGHLIGHT) {
					int theme = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0);
					markType = (theme == 2 ? AnnotationType.HIGHLIGHTNIGHT : AnnotationType.HIGHLIGHT).getValue();
					webViewPageOne.loadUrl("javascript:(function(){setselectionrange(document.body," + startIndex + "," + endIndex + ",'" + markType + "','"
							+ color + "');})()");
				} else if (highlight.getType() == AnnotationType.NOTE) {
					int theme = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0);
					markType = (theme == 2 ? AnnotationType.NOTENIGHT : AnnotationType.NOTE).getValue();

					webViewPageOne.loadUrl("javascript:(function(){setselectionrange(document.body," + startIndex + "," + endIndex + ",'" + markType + "','"
							+ color + "');})()");
				}
			} else {
				webViewPageOne.loadUrl("javascript:(function(){setselectionrange(document.body,0,0,'" + AnnotationType.REMOVE.getValue() + "');})()");
			}
		}
	}

	private static void clearHighlightsPageTwo() {
		webViewPageTwo.loadUrl("javascript:(function(){setselectionrange(document.body,0,0,'" + AnnotationType.REMOVE.getValue() + "');})()");
	}

	/**
	 * Page-two counterpart, with the same chapter filter against webViewPageTwo.
	 */
	private void applyHighlightsPageTwo() {
		for (int i = 0; i < highlights.size(); i++) {
			int startIndex;
			int endIndex;
			String color;
			Annotation highlight = highlights.get(i);
			startIndex = highlight.getStartIndex();
			endIndex = highlight.getEndIndex();
			color = highlight.getColor();
			String markType;
			if ((startIndex != endIndex) && (startIndex >= 0) && (endIndex >= 0) && highlight.getChapterIndex() == webViewPageTwo.getChapterIndex()) {
				if (highlight.getType() == AnnotationType.HIGHLIGHT) {
					int theme = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0);
					markType = (theme == 2 ? AnnotationType.HIGHLIGHTNIGHT : AnnotationType.HIGHLIGHT).getValue();
					webViewPageTwo.loadUrl("javascript:(function(){setselectionrange(document.body," + startIndex + "," + endIndex + ",'" + markType + "','"
							+ color + "');})()");
				} else if (highlight.getType() == AnnotationType.NOTE) {
					int theme = AppUtils.getPrefInt(getActivity(), "SP_THEMES", 0);
					markType = (theme == 2 ? AnnotationType.NOTENIGHT : AnnotationType.NOTE).getValue();
					webViewPageTwo.loadUrl("javascript:(function(){setselectionrange(document.body," + startIndex + "," + endIndex + ",'" + markType + "','"
							+ color + "');})()");
				}
			} else {
				webViewPageTwo.loadUrl("javascript:(function(){setselectionrange(document.body,0,0,'" + AnnotationType.REMOVE.getValue() + "');})()");
			}
		}
	}

	/**
	 * Calls the page script PlayAudio in page one while audioPhase is 0 and in page two while it
	 * is 1; other values do nothing.
	 */
	public void playPageAudio() {
		try {
			if (audioPhase == 0) {
				webViewPageOne.loadUrl("javascript:(function(){PlayAudio();})()");
      } else if (audioPhase == 1) {
            webViewPageTwo.loadUrl("javascript:(function(){PlayAudio();})()");
      }
		} catch (Exception e) {
		}
	}

	/**
	 * Bridge exposed to page one as window.interface. Page scripts call its methods on a WebView
	 * background thread, so every view or menu change is posted to the UI thread. Selection
	 * offsets and audio times are handed over through static fields of FixedLayoutActivity.
	 */
	public class JSInterfaceOne {
		private int index;

		public JSInterfaceOne() {
		}

		/**
		 * Reports the activity's player, not this fragment's mediaPlayer.
		 */
		@JavascriptInterface
		public boolean isOverlayPlaying() {
			return (activity.getMediaPlayer() != null && activity.getMediaPlayer().isPlaying());
		}

		/**
		 * Replaces the current action mode's menu with the language menu; it does nothing when no
		 * action mode is active.
		 */
		@JavascriptInterface
		public void openLangBox() {
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (FixedLayoutActivity.currentActionMode == null) {
					return;
				}
				Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
				menu.clear();

				getActivity().getMenuInflater().inflate(R.menu.language_menu, menu);

				styleMenuItem(menu.findItem(R.id.lang_speak_out_stop));
			});
		}

		/**
		 * Swaps in the colour menu and styles its back item and its five colour items.
		 */
		@JavascriptInterface
		public void openHighlightColorBox() {
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (FixedLayoutActivity.currentActionMode == null) {
					return;
				}

				Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
				menu.clear();

				getActivity().getMenuInflater().inflate(R.menu.color_highlight_menu, menu);

				styleMenuItem(menu.findItem(R.id.menu_ic_back));
				styleMenuItem(menu.findItem(R.id.menu_color_c1));
				styleMenuItem(menu.findItem(R.id.menu_color_c2));
				styleMenuItem(menu.findItem(R.id.menu_color_c3));
				styleMenuItem(menu.findItem(R.id.menu_color_c4));
				styleMenuItem(menu.findItem(R.id.menu_color_c5));
			});
		}

		/**
		 * Splits the offsets last sent through getNHJSValue as 'start:end'. When SP_CHAPTER is
		 * set, it looks up stored highlights in that range for the selected view. In landscape the
		 * chapter c becomes spine index 2c-1 for page one and 2c for page two, so SP_CHAPTER 3
		 * gives 5 and 6. A hit sets removeHigh, and sets viewNote when the first hit is a note, so
		 * the menu shows the remove icon. removeHigh is only ever set here, never cleared.
		 */
		@JavascriptInterface
		public void openMainBox() {
			String[] offsets = FixedLayoutActivity.selectionOffsets.split(":");
			if (prefs.getInt("SP_CHAPTER", -1) > -1) {
				if (!isLandscape()) {
					webViewSinglePage.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1), prefs.getInt("SP_CHAPTER", -1),
							Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
					if (webViewSinglePage.highlightsInRange.size() > 0) {
						webViewSinglePage.removeHigh = true;
						webViewSinglePage.viewNote = (webViewSinglePage.highlightsInRange.get(0).getType() == AnnotationType.NOTE);
					}
				} else {
					if (BookshelfHelper.isPageOneSelected) {
						webViewPageOne.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1),
								(prefs.getInt("SP_CHAPTER", -1) * 2) - 1, Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
						if (webViewPageOne.highlightsInRange.size() > 0) {
							webViewPageOne.removeHigh = true;
							webViewPageOne.viewNote = (webViewPageOne.highlightsInRange.get(0).getType() == AnnotationType.NOTE);

						}
					} else {
						webViewPageTwo.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1), prefs.getInt("SP_CHAPTER", -1) * 2,
								Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
						if (webViewPageTwo.highlightsInRange.size() > 0) {
							webViewPageTwo.removeHigh = true;
							webViewPageTwo.viewNote = (webViewPageTwo.highlightsInRange.get(0).getType() == AnnotationType.NOTE);

						}
					}
				}
			}

			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (FixedLayoutActivity.currentActionMode == null) {
					return;
				}

				Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
				menu.clear();

				getActivity().getMenuInflater().inflate(R.menu.highlight_menu, menu);

				boolean removeHighlight = false;
				{
					if (!isLandscape()) {
						removeHighlight = webViewSinglePage.removeHigh;
					} else if (!BookshelfHelper.isPageOneSelected) {
						removeHighlight = webViewPageTwo.removeHigh;
					} else {
						removeHighlight = webViewPageOne.removeHigh;
					}
					if (removeHighlight) {
						menu.findItem(R.id.menu_ic_highlight).setIcon(R.drawable.ic_menu_remove);
					}
				}

				styleMenuItem(menu.findItem(R.id.menu_ic_highlight));
				styleMenuItem(menu.findItem(R.id.menu_ic_note));
				styleMenuItem(menu.findItem(R.id.menu_ic_volume));
				styleMenuItem(menu.findItem(R.id.menu_text_search));
				styleMenuItem(menu.findItem(R.id.menu_text_dictionary));
			});
		}

		/**
		 * When visible is true, shows the activity's play button and marks the page as having
		 * audio. audioPhase returns to 0 either way, so a new page starts its audio from page one.
		 */
		@JavascriptInterface
		public void setPlayVisible(boolean visible) {
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (visible) {
					activity.getPlayButton().setVisibility(View.VISIBLE);
					activity.hasAudio = true;
				}

				audioPhase = 0;
			});
		}

		/**
		 * Called when a page's embedded audio ends. While the activity's player is playing, its
		 * button is reset at once. Then, on the UI thread, phase 0 moves to 1 and starts page
		 * two's audio, and phase 1 returns to 0 and resets the button, ending the spread.
		 */
		@JavascriptInterface
		public void chapterCompleted() {
			if (isOverlayPlaying()) {
				activity.resetPlayButtonOnUi();
			}
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (audioPhase == 0) {
					audioPhase = 1;
					playPageAudio();
				} else if (audioPhase == 1) {
					audioPhase = 0;
					activity.resetPlayButtonOnUi();
				}
			});
		}

		/**
		 * Stores the selection offsets string, which openMainBox later splits on ':'.
		 */
		@JavascriptInterface
		public void getNHJSValue(String numberString) {
			FixedLayoutActivity.selectionOffsets = numberString;
		}

		/**
		 * Converts the clip's start and end seconds to whole milliseconds, truncating: '1.25'
		 * gives 1250 and '0.3337' gives 333. A string that is not a number throws
		 * NumberFormatException.
		 */
		@JavascriptInterface
		public void mediaPath(String id, String start, String end) {
			float num = Float.parseFloat(start);
			FixedLayoutActivity.mediaStartMs = (int) (num * 1000);
			num = Float.parseFloat(end);
			FixedLayoutActivity.mediaEndMs = (int) (num * 1000);
		}

		/**
		 * Same conversion as mediaPath.
		 */
		@JavascriptInterface
		public void mediaPathNoId(String path, String start, String end) {
			float num = Float.parseFloat(start);
			FixedLayoutActivity.mediaStartMs = (int) (num * 1000);
			num = Float.parseFloat(end);
			FixedLayoutActivity.mediaEndMs = (int) (num * 1000);
		}

		/**
		 * Returns, as JSON, the parsed SMIL for spine item leftPageIndex (clamped to 0). parseSmil
		 * receives an empty path when that item has no media overlay, or when rightPageIndex is 0,
		 * as on the first spread. activity.smilPath keeps the chosen path.
		 */
		@JavascriptInterface
		public String onready() {
			activity.smilPath = "";
			index = leftPageIndex;
			if (index < 0) {
				index = 0;
			}
			if (BookshelfHelper.mediaOverlays.containsKey(activity.getPageId(index)) && rightPageIndex != 0) {
				activity.smilPath = BookshelfHelper.opfFolder + BookshelfHelper.mediaOverlays.get(activity.getPageId(index));
			}
			return new com.google.gson.Gson().toJson(air.net.hkedcity.apps.edbookshelf.reader.SmilParser.parseSmil(activity.smilPath));
		}
	}

	/**
	 * Page-two bridge with the same methods as JSInterfaceOne, except that onready reads
	 * rightPageIndex.
	 */
	public class JSInterfaceTwo {
		private int index;

		public JSInterfaceTwo() {

		}

		@JavascriptInterface
		public boolean isOverlayPlaying() {
			return (activity.getMediaPlayer() != null && activity.getMediaPlayer().isPlaying());
		}

		@JavascriptInterface
		public void openLangBox() {
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (FixedLayoutActivity.currentActionMode == null) {
					return;
				}
				Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
				menu.clear();

				getActivity().getMenuInflater().inflate(R.menu.language_menu, menu);

				styleMenuItem(menu.findItem(R.id.lang_speak_out_stop));
			});
		}

		@JavascriptInterface
		public void openHighlightColorBox() {
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (FixedLayoutActivity.currentActionMode == null) {
					return;
				}

				Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
				menu.clear();
				getActivity().getMenuInflater().inflate(R.menu.color_highlight_menu, menu);

				styleMenuItem(menu.findItem(R.id.menu_ic_back));
				styleMenuItem(menu.findItem(R.id.menu_color_c1));
				styleMenuItem(menu.findItem(R.id.menu_color_c2));
				styleMenuItem(menu.findItem(R.id.menu_color_c3));
				styleMenuItem(menu.findItem(R.id.menu_color_c4));
				styleMenuItem(menu.findItem(R.id.menu_color_c5));

			});
		}

		/**
		 * Same lookup as JSInterfaceOne.openMainBox. Which view's fields change depends on
		 * BookshelfHelper.isPageOneSelected, not on which bridge was called.
		 */
		@JavascriptInterface
		public void openMainBox() {
			String[] offsets = FixedLayoutActivity.selectionOffsets.split(":");

			if (prefs.getInt("SP_CHAPTER", -1) > -1) {
				if (!isLandscape()) {
					webViewSinglePage.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1), prefs.getInt("SP_CHAPTER", -1),
							Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
					if (webViewSinglePage.highlightsInRange.size() > 0) {
						webViewSinglePage.removeHigh = true;
						webViewSinglePage.viewNote = (webViewSinglePage.highlightsInRange.get(0).getType() == AnnotationType.NOTE);
					}
				} else {
					if (BookshelfHelper.isPageOneSelected) {
						webViewPageOne.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1),
								(prefs.getInt("SP_CHAPTER", -1) * 2) - 1, Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
						if (webViewPageOne.highlightsInRange.size() > 0) {
							webViewPageOne.removeHigh = true;
							webViewPageOne.viewNote = (webViewPageOne.highlightsInRange.get(0).getType() == AnnotationType.NOTE);

						}
					} else {
						webViewPageTwo.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1), prefs.getInt("SP_CHAPTER", -1) * 2,
								Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
						if (webViewPageTwo.highlightsInRange.size() > 0) {
							webViewPageTwo.removeHigh = true;
							webViewPageTwo.viewNote = (webViewPageTwo.highlightsInRange.get(0).getType() == AnnotationType.NOTE);

						}
					}
				}
			}
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (FixedLayoutActivity.currentActionMode == null) {
					return;
				}

				Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
				menu.clear();
				getActivity().getMenuInflater().inflate(R.menu.highlight_menu, menu);


				boolean removeHighlight = false;
				{
					if (!isLandscape()) {
						removeHighlight = webViewSinglePage.removeHigh;
					} else if (!BookshelfHelper.isPageOneSelected) {
						removeHighlight = webViewPageTwo.removeHigh;
					} else {
						removeHighlight = webViewPageOne.removeHigh;
					}
					if (removeHighlight) {
						menu.findItem(R.id.menu_ic_highlight).setIcon(R.drawable.ic_menu_remove);
					}
				}
				styleMenuItem(menu.findItem(R.id.menu_ic_highlight));
				styleMenuItem(menu.findItem(R.id.menu_ic_note));
				styleMenuItem(menu.findItem(R.id.menu_ic_volume));
				styleMenuItem(menu.findItem(R.id.menu_text_search));
				styleMenuItem(menu.findItem(R.id.menu_text_dictionary));
			});
		}

		@JavascriptInterface
		public void setPlayVisible(boolean visible) {
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (visible) {
					activity.getPlayButton().setVisibility(View.VISIBLE);
					activity.hasAudio = true;
				}

				audioPhase = 0;
			});
		}

		@JavascriptInterface
		public void chapterCompleted() {
			if (isOverlayPlaying()) {
				activity.resetPlayButtonOnUi();
			}
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
				if (audioPhase == 0){
					audioPhase = 1;
					playPageAudio();
				} else if (audioPhase == 1){
					audioPhase = 0;
					activity.resetPlayButtonOnUi();
				}
			});
		}

		@JavascriptInterface
		public void getNHJSValue(String numberString) {
			FixedLayoutActivity.selectionOffsets = numberString;
		}

		@JavascriptInterface
		public void mediaPath(String id, String start, String end) {
			float num = Float.parseFloat(start);
			FixedLayoutActivity.mediaStartMs = (int) (num * 1000);
			num = Float.parseFloat(end);
			FixedLayoutActivity.mediaEndMs = (int) (num * 1000);
		}

		@JavascriptInterface
		public void mediaPathNoId(String path, String start, String end) {
			float num = Float.parseFloat(start);
			FixedLayoutActivity.mediaStartMs = (int) (num * 1000);
			num = Float.parseFloat(end);
			FixedLayoutActivity.mediaEndMs = (int) (num * 1000);
		}

		/**
		 * Uses rightPageIndex with no first-spread exception, so on spread 0 item 0 gets its SMIL
		 * through this bridge.
		 */
		@JavascriptInterface
		public String onready() {
			activity.smilPath = "";
			index = rightPageIndex;
			if (index < 0) {
				index = 0;
			}
			if (BookshelfHelper.mediaOverlays.containsKey(activity.getPageId(index))) {
				activity.smilPath = BookshelfHelper.opfFolder + BookshelfHelper.mediaOverlays.get(activity.getPageId(index));
			}
			return new com.google.gson.Gson().toJson(air.net.hkedcity.apps.edbookshelf.reader.SmilParser.parseSmil(activity.smilPath));
		}
	}


	/**
	 * SMIL paragraphs of the current page or spread in play order; the loadSegments methods
	 * rebuild the list on each page turn.
	 */
	ArrayList<SmilParagraph> segments;
	/**
	 * Index of the segment now playing; -1 before the first segment and after the last.
	 */
	int segmentIndex = -1;

	PlaybackListener playbackListener;
	/**
	 * Player for the current audio file. playSegment creates it lazily. It is released when the
	 * file completes, when playback crosses to the right page, on a page turn and on destroy.
	 */
	public MediaPlayer mediaPlayer;

	PlaybackState playbackState = PlaybackState.COMPLETE;

	/**
	 * Created in onCreateView on the main thread, so progressRunnable and the playback it drives
	 * run there.
	 */
	Handler handler;
	/**
	 * Posted for each segment's end time; when it fires, it advances to the next segment and
	 * swallows any exception.
	 */
	Runnable progressRunnable = () -> playNextSafely();

    private void playNextSafely() {
        try {
        	playNextSegment();
        }catch (Exception ex){}
    }

    /**
     * Running total of played segment lengths in ms; it restarts at 0 when a new player is
     * created.
     */
    double playPosition;
	/**
	 * Number of leading entries in segments that come from webViewPageOne's item;
	 * segmentsRightCount counts the rest.
	 */
	int segmentsLeftCount;
	int segmentsRightCount;

	/**
	 * Plays one clip. A player is created from the segment's audio path only when none exists, so
	 * consecutive segments of one file reuse it. It seeks to the clip start only if the player is
	 * not already playing, so a running file plays on. A timer posted for the time left to the
	 * clip end then calls playNextSegment. Example: clipBegin 2.5 and clipEnd 4.0 with the player
	 * at 2500 ms post the timer 1500 ms ahead. If no player exists, the catch ends playback as
	 * COMPLETE.
	 */
	public void playSegment(SmilParagraph segment) {
		try {
			double startPosition = segment.getClipBegin() * 1000;
			double endPosition = segment.getClipEnd() * 1000;
			try {
				if (mediaPlayer == null) {
					mediaPlayer = MediaPlayer.create(Objects.requireNonNull(getContext()).getApplicationContext(), Uri.parse(segment.getAudioPath()));
					playPosition = 0;
				}
				if (!this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.seekTo(((int) startPosition));
					this.mediaPlayer.start();
				}
			} catch (IllegalArgumentException | IllegalStateException | SecurityException ignored) {

			}
			if (endPosition < 0) { // no clipEnd: the clip runs to the end of its audio
				segment.setClipEnd(mediaPlayer.getDuration() / 1000.0);
				endPosition = segment.getClipEnd() * 1000;
			}
			this.playbackState = PlaybackState.PLAY;
			this.playbackListener.onPlaybackStateChanged(PlaybackState.PLAY);


			// Adds this clip's length, e.g. 1500 ms for the clip above.
			playPosition += (endPosition - startPosition);
			// The delay uses the player's actual position, so a clip reached while the file kept
			// running waits only for its remaining time.
			handler.postDelayed(progressRunnable, (long) (endPosition - mediaPlayer.getCurrentPosition()));
			// Listeners are reattached for every clip. The error listener cancels the timer, and
			// completion of the whole file moves on through playbackCompleted.
			mediaPlayer.setOnErrorListener(this::onPlaybackError);
			mediaPlayer.setOnCompletionListener( (mediaPlayer) -> {
				playbackCompleted(mediaPlayer);
				}
			);
		} catch (Exception e) { // no player (its audio is missing): the reading ends here
			segmentIndex = -1;
			playbackState = PlaybackState.COMPLETE;
			playbackListener.onPlaybackStateChanged(PlaybackState.COMPLETE);
		}
	}

	/**
	 * Stops the segment timer and resets the player. Returning false makes MediaPlayer call the
	 * completion listener next, so playbackCompleted releases the player and decides whether to
	 * continue.
	 */
	private boolean onPlaybackError(MediaPlayer mediaPlayer, int what, int extra) {
		handler.removeCallbacks(progressRunnable);
		this.mediaPlayer.reset();
		return false;
	}

	/**
	 * Must be set before the first turnPage: PageTurnTask notifies it before loading segments and
	 * pages, inside the same try block, and playSegment and playNextSegment call it without a null
	 * check.
	 */
	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}


	/**
	 * Marks the note's range in the view that shows chapterId: page one if its chapter index
	 * matches, otherwise page two, or the single view in portrait. The night note type is used
	 * when SP_THEMES is 2. With SP_NOTE_UPDATE_ID set by showNoteDialog, it updates that record's
	 * text and status and clears the id. Otherwise it inserts a new note with the range from
	 * SP_NOTE_START/END, the book id and the fixed colour #f2e265.
	 */
	@SuppressLint("SimpleDateFormat")
	public void saveNote(String noteText, String selectedText, int start, int end, int chapterId) {
		int updateId = AppUtils.getPrefInt(Objects.requireNonNull(getContext()), "SP_NOTE_UPDATE_ID", -1);
        int theme = AppUtils.getPrefInt(getContext(), "SP_THEMES", 0);
        String annotationTypeValue = (theme == 2 ? AnnotationType.NOTENIGHT : AnnotationType.NOTE).getValue();

		if (getContext() != null) { // mark the note range in the web view
			String script = "javascript:(function(){setselectionrange(document.body," + start + "," + end + ",'" + annotationTypeValue + "');})()";
			if (isLandscape()) { // only the page the note is on
				(webViewPageOne.getChapterIndex() == chapterId ? webViewPageOne : webViewPageTwo).loadUrl(script);
			} else {
				webViewSinglePage.loadUrl(script);
			}
		}

		if (updateId > -1) {
			AppUtils.putPrefInt(getContext(), "SP_NOTE_UPDATE_ID", -1);
			ContentValues values = new ContentValues();
			values.put("note_text", noteText);
			// A record with SP_NOTE_SYNC_STATUS 1 is marked 'update'; any other status keeps
			// 'add'.
			if (AppUtils.getPrefInt(getContext(), "SP_NOTE_SYNC_STATUS", 0) == 1) {
				values.put("status", "update");
			} else {
				values.put("status", "add");
			}

			BookshelfDao.updateHighlight(getContext(), updateId, values);
			AppUtils.showToast(getContext(), getResources().getString(R.string.noteUpdated));
		} else {
			BookshelfDao.insertHighlight(getContext(), AppUtils.getPrefInt(getContext(), "SP_NOTE_START", -1), AppUtils.getPrefInt(getContext(), "SP_NOTE_END", -1), selectedText,
					AppUtils.getPrefInt(getContext(), "SP_BOOK_ID", -1), chapterId, AnnotationType.NOTE.getValue(), noteText, "#f2e265");

			AppUtils.showToast(getContext(), getContext().getResources().getString(R.string.noteAdded));
		}

	}

	/**
	 * Cancels the segment timer and releases the player, pausing it first if it is playing. The
	 * state returns to START with no segment selected. Errors are ignored, so the rest of the
	 * teardown is never interrupted.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			handler.removeCallbacks(progressRunnable);

			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			segmentIndex = -1;
			playbackState = PlaybackState.START;
		} catch (Exception e) {
		}
	}

	/**
	 * Play/pause control. PLAY to PAUSE cancels the timer and pauses. PAUSE to PLAY restarts and
	 * reposts the timer for the rest of the current clip: clipEnd 4.0 with the player at 3200 ms
	 * waits 800 ms. START or COMPLETE begins at the next segment, which is segment 0 after a turn
	 * or after completion. The listener then hears the resulting state, after any notification
	 * playNextSegment already made.
	 */
	public void togglePlayback() {
		try {
			int offset;
			switch (playbackState) {
				case PLAY:
					playbackState = PlaybackState.PAUSE;
					handler.removeCallbacks(progressRunnable);
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
					break;
				case PAUSE:
					playbackState = PlaybackState.PLAY;
					if (!mediaPlayer.isPlaying()) {
						mediaPlayer.start();
						offset = (int) (segments.get(segmentIndex).getClipEnd() * 1000.0 - mediaPlayer.getCurrentPosition());
						handler.postDelayed(progressRunnable, offset);
					}
					break;
				case START:
				case COMPLETE:
					// Ends playback instead of starting when the index is already past the list.
					if (segmentIndex >= segments.size()) {
						handler.removeCallbacks(progressRunnable);
						segmentIndex = -1;
						playbackState = PlaybackState.COMPLETE;
						playbackListener.onPlaybackStateChanged(PlaybackState.COMPLETE);
						break;
					}
					playNextSegment();
					break;
				default:
					break;
			}
			playbackListener.onPlaybackStateChanged(playbackState);
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters here. The locale is applied before inflation, and prefs and density are ready
	 * before the clients that use them are installed. initViews assigns the static web views
	 * before setupWebViewClients attaches clients to them. startDate marks the session start in
	 * UTC for logReadingProgress. No view is returned when the context is gone.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BookshelfHelper.setAppLocale(getActivity());
		if (getContext() == null) {
			return null;
		}

        isRtl = AppUtils.getPrefBoolean(getContext(), "SP_RTL", false);

		View rootView = inflater.inflate(R.layout.fixed_webview, container, false);
		prefs = AppUtils.getPrefs(getContext());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		startDate = sdf.format(new Date());

		bookId = AppUtils.getPrefInt(getContext(), "SP_BOOK_ID", -1);
		handler = new Handler();
		density = getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		initViews(rootView);
		setupWebViewClients();

		return rootView;
	}


	/**
	 * Configures the three web views alike: wide viewport with overview mode, pinch zoom without
	 * on-screen controls, file access, JavaScript and DOM storage, text zoom fixed at 100%,
	 * hardware layers and the alert-suppressing chrome client. Each view gets its own bridge under
	 * the name 'interface': JsBridge for the single view, JSInterfaceOne and JSInterfaceTwo for
	 * the pages. Landscape shows zoomView and portrait shows container.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi", "AddJavascriptInterface"})
	private void initViews(View rootView) {

		activity = (FixedLayoutActivity) getActivity();

		this.container = rootView.findViewById(R.id.container);
		this.zoomView = rootView.findViewById(R.id.zoomContainer);
		this.zoomView.setAnimationCacheEnabled(false);

		this.singlePageBackground = rootView.findViewById(R.id.ivSinglePageBack);
		doublePageBackground = rootView.findViewById(R.id.ivDoublePageBack);
		singlePageImage = rootView.findViewById(R.id.ivSinglePage);
		pageOneImage = rootView.findViewById(R.id.ivPageOne);
		pageTwoImage = rootView.findViewById(R.id.ivPageTwo);


		webViewSinglePage = rootView.findViewById(R.id.webviewsinglepage);
		webViewSinglePage.getSettings().setUseWideViewPort(true);
		webViewSinglePage.setWebChromeClient(new AlertSuppressingChromeClient());
		webViewSinglePage.getSettings().setLoadWithOverviewMode(true);
		webViewSinglePage.setHorizontalScrollBarEnabled(true);
		webViewSinglePage.setVerticalScrollBarEnabled(true);
		webViewSinglePage.getSettings().setSupportZoom(true);
		webViewSinglePage.getSettings().setBuiltInZoomControls(true);
		webViewSinglePage.getSettings().setDisplayZoomControls(false);
		webViewSinglePage.getSettings().setAllowFileAccess(true);
		webViewSinglePage.getSettings().setJavaScriptEnabled(true);
		webViewSinglePage.addJavascriptInterface(new JsBridge(), "interface");
		webViewSinglePage.getSettings().setPluginState(WebSettings.PluginState.ON);
		webViewSinglePage.getSettings().setDomStorageEnabled(true);
		webViewSinglePage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webViewSinglePage.getSettings().setTextZoom(100);



		webViewPageOne = rootView.findViewById(R.id.webViewPageOne);
		webViewPageOne.getSettings().setUseWideViewPort(true);
		webViewPageOne.setWebChromeClient(new AlertSuppressingChromeClient());
		webViewPageOne.getSettings().setLoadWithOverviewMode(true);
		webViewPageOne.setHorizontalScrollBarEnabled(true);
		webViewPageOne.setVerticalScrollBarEnabled(true);
		webViewPageOne.getSettings().setSupportZoom(true);
		webViewPageOne.getSettings().setBuiltInZoomControls(true);
		webViewPageOne.getSettings().setDisplayZoomControls(false);
		webViewPageOne.getSettings().setAllowFileAccess(true);
		webViewPageOne.getSettings().setPluginState(WebSettings.PluginState.ON);
		webViewPageOne.getSettings().setDomStorageEnabled(true);
		webViewPageOne.getSettings().setJavaScriptEnabled(true);
		webViewPageOne.addJavascriptInterface(new JSInterfaceOne(), "interface");
		webViewPageOne.getSettings().setTextZoom(100);



		webViewPageTwo = rootView.findViewById(R.id.webViewPageTwo);
		webViewPageTwo.setWebChromeClient(new AlertSuppressingChromeClient());
		webViewPageTwo.getSettings().setUseWideViewPort(true);
		webViewPageTwo.getSettings().setLoadWithOverviewMode(true);
		webViewPageTwo.setHorizontalScrollBarEnabled(true);
		webViewPageTwo.setVerticalScrollBarEnabled(true);
		webViewPageTwo.getSettings().setPluginState(WebSettings.PluginState.ON);
		webViewPageTwo.getSettings().setDomStorageEnabled(true);
		webViewPageTwo.getSettings().setSupportZoom(true);
		webViewPageTwo.getSettings().setBuiltInZoomControls(true);
		webViewPageTwo.getSettings().setDisplayZoomControls(false);
		webViewPageTwo.getSettings().setAllowFileAccess(true);
		webViewPageTwo.getSettings().setJavaScriptEnabled(true);
		webViewPageTwo.addJavascriptInterface(new JSInterfaceTwo(), "interface");
		webViewPageTwo.getSettings().setTextZoom(100);

		webViewPageOne.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webViewPageTwo.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		singlePageImage.setOnLongClickListener(this::onSinglePageLongClick);
		singlePageImage.setOnTouchListener(this::onPageTouch);
		webViewPageOne.setOnLongClickListener(this::onPageOneLongClick);
		// Called after setOnLongClickListener, which turns long-clicking on, so both page views
		// end up not long-clickable while keeping their listeners.
		webViewPageOne.setLongClickable(false);
		webViewPageTwo.setOnLongClickListener(this::onPageTwoLongClick);
		webViewPageTwo.setLongClickable(false);

		if (isLandscape()) {
			this.zoomView.setVisibility(View.VISIBLE);
			this.container.setVisibility(View.GONE);
		} else {
			this.zoomView.setVisibility(View.GONE);
			this.container.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts refreshWebView to the UI thread; refreshWebView does nothing once the fragment is
	 * detached.
	 */
	private void refreshWebViewOnUi(BTWebView2 webView) {
		Objects.requireNonNull(getActivity()).runOnUiThread(() -> refreshWebView(webView));
	}

	private void refreshWebView(BTWebView2 webView) {
		if (getContext() != null) {
			webView.performClick();
			webView.invalidate();
		}
	}

	/**
	 * Advances read-along. Past the last segment it pauses the player, marks COMPLETE and clears
	 * all highlights. It turns to the next page in portrait, or when the spread's right item had
	 * no segments; a spread with right-item segments stays put. Otherwise it increments
	 * segmentIndex, plays that clip and highlights its text element in the matching view. In
	 * landscape, the first right-item segment (index segmentsLeftCount) gets a fresh player, and
	 * page one's highlight is cleared.
	 */
	private void playNextSegment() {
		try {
			if (segments.size() == 0) {
				return;
			}

			if (segmentIndex >= segments.size() - 1) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				segmentIndex = -1;
                playbackState = PlaybackState.COMPLETE;
                playbackListener.onPlaybackStateChanged(PlaybackState.COMPLETE);
				Objects.requireNonNull(getActivity()).runOnUiThread(DoublePageFragment::resetAllHighlights);
				if (!landscape || segmentsRightCount == 0) {
					activity.goToNextPage();
				}
				return;
			}

			segmentIndex++;
			// The highlight target is the fragment after '#' in the segment's text path, e.g.
			// 'p1.xhtml#w3' gives 'w3'. A path without '#' throws, and the catch ends this step.
			String javascript = "javascript:(function(){srcHighlightFL('" + segments.get(segmentIndex).getTextPath().split("#")[1] + "');})()";
			if (landscape) {
				// the right page's audio starts with a fresh player
				if (segmentIndex == segmentsLeftCount && mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
					webViewPageOne.loadUrl("javascript:(function(){removeAllHighlight();})()");
				}
				playSegment(segments.get(segmentIndex));
				// The highlight script is posted to the UI thread after playSegment has started
				// the audio.
				Objects.requireNonNull(getActivity()).runOnUiThread(() -> loadUrlAfterClear(javascript));
			} else {
				playSegment(segments.get(segmentIndex));
				Objects.requireNonNull(getActivity()).runOnUiThread(() -> loadUrlOnSingle(javascript));
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Restarts the session start time, so logReadingProgress measures from the latest resume.
	 */
	@Override
	public void onResume() {
		super.onResume();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		startDate = sdf.format(new Date());
	}

	@Override
	public void onPause() {
		super.onPause();

		webViewPageOne.onDestroy();
		webViewPageTwo.onDestroy();
		webViewSinglePage.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * Bridge for the single-page view. Unlike the page bridges, it builds menus in helper methods
	 * that also invalidate the action mode, and on API 23 and above its content rect, so the new
	 * menu is redrawn after the swap.
	 */
	private class JsBridge {
		private int index;

		@JavascriptInterface
		public boolean isOverlayPlaying() {
			return (activity.getMediaPlayer() != null && activity.getMediaPlayer().isPlaying());
		}

		@JavascriptInterface
		public void toString(String str) {
		}

		@JavascriptInterface
		public void showHTML(String str) {
		}

		@JavascriptInterface
		public void openHighlightColorBox() {
			Objects.requireNonNull(getActivity()).runOnUiThread(this::showHighlightColorMenu);
		}

		@JavascriptInterface
		public void getNHJSValue(String numberString) {
			FixedLayoutActivity.selectionOffsets = numberString;
		}

		@JavascriptInterface
		public void mediaPathNoId(String path, String start, String end) {
			float num = Float.parseFloat(start);
			FixedLayoutActivity.mediaStartMs = (int) (num * 1000);

			num = Float.parseFloat(end);
			FixedLayoutActivity.mediaEndMs = (int) (num * 1000);
		}

		@JavascriptInterface
		public void mediaPath(String id, String start, String end) {
			float num = Float.parseFloat(start);
			FixedLayoutActivity.mediaStartMs = (int) (num * 1000);

			num = Float.parseFloat(end);
			FixedLayoutActivity.mediaEndMs = (int) (num * 1000);
		}

		/**
		 * Same lookup as the page bridges, except that in landscape the chapter from SP_CHAPTER is
		 * passed unchanged instead of being converted to a spine index.
		 */
		@JavascriptInterface
		public void openMainBox() {

			String[] offsets = FixedLayoutActivity.selectionOffsets.split(":");

			if (prefs.getInt("SP_CHAPTER", -1) > -1) {
				if (!isLandscape()) {
					webViewSinglePage.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1), prefs.getInt("SP_CHAPTER", -1),
							Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
					if (webViewSinglePage.highlightsInRange.size() > 0) {
						webViewSinglePage.removeHigh = true;
						webViewSinglePage.viewNote = (webViewSinglePage.highlightsInRange.get(0).getType() == AnnotationType.NOTE);
					}
				} else if (BookshelfHelper.isPageOneSelected) {
                    DoublePageFragment.webViewPageOne.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1),
							prefs.getInt("SP_CHAPTER", -1), Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
					if (DoublePageFragment.webViewPageOne.highlightsInRange.size() > 0) {
                        DoublePageFragment.webViewPageOne.removeHigh = true;
                        DoublePageFragment.webViewPageOne.viewNote = (DoublePageFragment.webViewPageOne.highlightsInRange.get(0).getType() == AnnotationType.NOTE);
					}
				} else {
                    DoublePageFragment.webViewPageTwo.highlightsInRange = BookshelfDao.getHighlightsInRange(getActivity(), prefs.getInt("SP_BOOK_ID", -1),
							prefs.getInt("SP_CHAPTER", -1), Integer.parseInt(offsets[0]), Integer.parseInt(offsets[1]));
					if (DoublePageFragment.webViewPageTwo.highlightsInRange.size() > 0) {
                        DoublePageFragment.webViewPageTwo.removeHigh = true;
                        DoublePageFragment.webViewPageTwo.viewNote = (DoublePageFragment.webViewPageTwo.highlightsInRange.get(0).getType() == AnnotationType.NOTE);

					}
				}
			}

			Objects.requireNonNull(getActivity()).runOnUiThread(this::showMainMenu);
		}

		@JavascriptInterface
		public void openLangBox() {
			Objects.requireNonNull(getActivity()).runOnUiThread(this::showLanguageMenu);
		}

		/**
		 * Same two-phase step as the page bridges' chapterCompleted: phase 0 plays page two's
		 * audio, and phase 1 ends the spread and resets the play button.
		 */
		private void advanceChapter() {
            if (audioPhase == 0) {
                audioPhase = 1;
                playPageAudio();
            } else if (audioPhase == 1) {
                audioPhase = 0;
                activity.resetPlayButtonOnUi();
            }
		}

		private void setPlayVisibleState(boolean visible) {
			if (visible) {
				activity.getPlayButton().setVisibility(View.VISIBLE);
				activity.hasAudio = true;
			}

			audioPhase = 0;
		}

		private void showLanguageMenu() {
			if (FixedLayoutActivity.currentActionMode == null) {
				return;
			}

			Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
			menu.clear();

			getActivity().getMenuInflater().inflate(R.menu.language_menu, menu);
			styleMenuItem(menu.findItem(R.id.lang_speak_out_stop));

			FixedLayoutActivity.currentActionMode.invalidate();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				FixedLayoutActivity.currentActionMode.invalidateContentRect();
			}
		}

		private void showHighlightColorMenu() {
			if (FixedLayoutActivity.currentActionMode == null) {
				return;
			}

			Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
			menu.clear();

			getActivity().getMenuInflater().inflate(R.menu.color_highlight_menu, menu);

			styleMenuItem(menu.findItem(R.id.menu_ic_back));
			styleMenuItem(menu.findItem(R.id.menu_color_c1));
			styleMenuItem(menu.findItem(R.id.menu_color_c2));
			styleMenuItem(menu.findItem(R.id.menu_color_c3));
			styleMenuItem(menu.findItem(R.id.menu_color_c4));
			styleMenuItem(menu.findItem(R.id.menu_color_c5));

			FixedLayoutActivity.currentActionMode.invalidate();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				FixedLayoutActivity.currentActionMode.invalidateContentRect();
			}
		}

		/**
		 * Shows the remove icon on the highlight item when openMainBox set removeHigh on the
		 * relevant view.
		 */
		private void showMainMenu() {
			if (FixedLayoutActivity.currentActionMode == null) {
				return;
			}

			Menu menu = FixedLayoutActivity.currentActionMode.getMenu();
			menu.clear();

			getActivity().getMenuInflater().inflate(R.menu.highlight_menu, menu);

			boolean removeHighlight = false;
			if (!isLandscape()) {
				removeHighlight = webViewSinglePage.removeHigh;
			} else if (BookshelfHelper.isPageOneSelected) {
				removeHighlight = webViewPageOne.removeHigh;
			} else {
				removeHighlight = webViewPageTwo.removeHigh;
			}
			if (removeHighlight) {
				menu.findItem(R.id.menu_ic_highlight).setIcon(R.drawable.ic_menu_remove);
			}

			styleMenuItem(menu.findItem(R.id.menu_ic_highlight));
			styleMenuItem(menu.findItem(R.id.menu_ic_note));
			styleMenuItem(menu.findItem(R.id.menu_ic_volume));
			styleMenuItem(menu.findItem(R.id.menu_text_search));
			styleMenuItem(menu.findItem(R.id.menu_text_dictionary));

			FixedLayoutActivity.currentActionMode.invalidate();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				FixedLayoutActivity.currentActionMode.invalidateContentRect();
			}
		}

		@JavascriptInterface
		public void chapterCompleted() {
			if (isOverlayPlaying()) {
				activity.resetPlayButtonOnUi();
			}
			Objects.requireNonNull(getActivity()).runOnUiThread(this::advanceChapter);
		}

		/**
		 * Uses leftPageIndex, which loadPageForSingle sets to the shown spine item (0 for the
		 * first item).
		 */
		@JavascriptInterface
		public String onready() {
			activity.smilPath = "";
			index = leftPageIndex;
			if (index < 0) {
				index = 0;
			}
			if (BookshelfHelper.mediaOverlays.containsKey(activity.getPageId(index))) {
				activity.smilPath = BookshelfHelper.opfFolder + BookshelfHelper.mediaOverlays.get(activity.getPageId(index));
			}

			return new com.google.gson.Gson().toJson(air.net.hkedcity.apps.edbookshelf.reader.SmilParser.parseSmil(activity.smilPath));
		}

		@JavascriptInterface
		public void setPlayVisible(boolean visible) {
			Objects.requireNonNull(getActivity()).runOnUiThread(() -> setPlayVisibleState(visible));
		}
	}

	/**
	 * Directory of the last loaded page file, ending in a separator.
	 */
	String currentDir = "";
	/**
	 * UTC timestamp in 'yyyy-MM-dd HH:mm:ss' form, set on create and on each resume.
	 */
	private String startDate = "";


	/**
	 * Records a reading-statistics row covering startDate to now. The page is one-based and
	 * computed as in updateMaxPage: spread 2 gives 4, spread 0 gives 1, portrait index 4 gives 5.
	 * The spine size is stored as the total page count, and the activity's max page is stored
	 * after updating it. The row is passed to NoteSyncService.addStatistic.
	 */
	public void logReadingProgress() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String endDate = sdf.format(new Date());

		int pageNumber = 0;
		if (isLandscape()) {
			pageNumber = currentPageIndex() * 2;
			if (pageNumber > BookshelfHelper.parsedItems.size()) {
				pageNumber -= 1;
			}
			if (pageNumber == 0) {
				pageNumber += 1;
			}
		} else {
			pageNumber = currentPageIndex();
			pageNumber += 1;
		}

		updateMaxPage();

		ContentValues values = new ContentValues();
		values.put("user_id", prefs.getInt("SP_USER_ID", 0));
		values.put("book_id", bookId);
		values.put("layout", "fixed");
		values.put("page", pageNumber);
        values.put("total_page", BookshelfHelper.parsedItems.size());

		values.put("start_date", startDate);
		values.put("end_date", endDate);
		values.put("max_page", FixedLayoutActivity.maxPage);
		NoteSyncService noteSync = new NoteSyncService(getContext());
		noteSync.addStatistic(values);
	}
}
