/*
 * Shows the shared MyLibrary.books list as either a list or a grid, and lets the user search, sort
 * and multi-select books while download progress flows into whichever adapter is on screen.
 * onCreateView reads the arguments, loads books through BookshelfDao, builds the adapter and wires
 * the search box, the sort spinner and the select-mode controls. Each search change goes through
 * filterBooks, which reloads, sorts by BookshelfHelper.sortIndex and filters, then replaces
 * MyLibrary.books and rebuilds the adapter. State lives in statics shared across classes:
 * MyLibrary.books, BookshelfHelper's query, sort index and selection, and this class's adapters
 * and select flag. onResume restarts pending downloads when the download service is not running
 * and registers the progress receiver that onPause removes.
 */
package air.net.hkedcity.apps.edbookshelf.fragment;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.adapter.BookAdapter;
import air.net.hkedcity.apps.edbookshelf.adapter.BookListAdapter;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import air.net.hkedcity.apps.edbookshelf.reader.AppUtils;
import air.net.hkedcity.apps.edbookshelf.reader.BookshelfHelper;
import air.net.hkedcity.apps.edbookshelf.service.DownloadIntentService;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class LibraryFragment extends Fragment {
    /**
     * Compared against R.string.grid_mode and R.string.list_mode. onCreateView overwrites it from
     * the view_mode argument, so a value passed to setViewMode before then does not last.
     */
    String viewMode = "";
    /**
     * Book type handed to BookshelfDao.loadBooks. onCreateView also overwrites it, from the type
     * argument.
     */
    int type;
    private ListView listView;
    private GridView gridView;
    private LinearLayout selectLayout;
    private RelativeLayout searchLayout;

    /**
     * Static, so the select state is not tied to one fragment instance. toggleSelectMode and
     * cancelSelection switch it, and the select_mode argument seeds it.
     */
    public static boolean selectMode = false;
    /**
     * Only the adapter matching viewMode is on screen. Each one is replaced whenever updateAdapter
     * builds it, and either may be null before that.
     */
    public static BookListAdapter bookListAdapter;
    public static BookAdapter bookAdapter;
    public static TextView downloadText, clearCacheText, cancelText;
    public static SearchView searchView;

    /**
     * Maps the sort spinner index to an order. Index 1 puts the largest recentAdd first, 2 orders
     * by title and 3 by author in ascending String order, and any other index, including 0, puts
     * the largest recentDate first. For example, with index 1, a recentAdd of 5 for o1 and 9 for
     * o2 gives 9 - 5 = 4, so o2 sorts ahead.
     */
    private static int compareBooks(int currentPage, LibraryBean o1, LibraryBean o2) {
        switch (currentPage) {
            case 1: {
                return o2.getRecentAdd() - o1.getRecentAdd();
            }
            case 2: {
                return o1.getTitle().compareTo(o2.getTitle());
            }
            case 3: {
                return o1.getAuthor().compareTo(o2.getAuthor());
            }
        }
        return o2.getRecentDate() - o1.getRecentDate();
    }

    /**
     * Re-runs filterBooks with the stored query, so the list is reloaded from the database while
     * the current filter and sort are kept.
     */
    public void refresh() {
        filterBooks(BookshelfHelper.searchQuery);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Leaves select mode the same way as the exit branch of toggleSelectMode: it unchecks every
     * book in MyLibrary.books, clears the selected positions and restores the normal label.
     */
    private void cancelSelection(View view) {
        BookshelfHelper.selectedPositions.clear();
        for (LibraryBean bookBean : MyLibrary.books) {
            bookBean.setChecked(false);
        }
        BookshelfHelper.selectedPositions.clear();
        selectLayout.setVisibility(View.GONE);
        MyLibrary.selectModeText.setText(getResources().getString(R.string.select_mode));
        MyLibrary.selectModeText.setTypeface(null, Typeface.NORMAL);
        selectMode = false;
        // The cells drop their checkboxes only when redrawn.
        if (bookListAdapter != null) bookListAdapter.notifyDataSetChanged();
        if (bookAdapter != null) bookAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the shared progress dialog on any layout pass of the grid. MyLibrary.progressDialog
     * must be non-null by the time the grid lays out.
     */
    private static void onGridLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (MyLibrary.progressDialog.isShowing()) MyLibrary.progressDialog.dismiss();
    }

    /**
     * The "grid_mode" value uses listView with BookListAdapter, and any other value uses gridView
     * with BookAdapter. A new adapter is built each call, so it picks up the current
     * MyLibrary.books reference.
     */
    private void updateAdapter() {
        if (viewMode != null && viewMode.equals(getResources().getString(R.string.grid_mode))) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            bookListAdapter = new BookListAdapter(getActivity(), MyLibrary.books);
            listView.setAdapter(bookListAdapter);
        } else {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // Only this branch shows the search bar; the list branch leaves its visibility as it
            // was.
            searchLayout.setVisibility(View.VISIBLE);
            bookAdapter = new BookAdapter(getActivity(), MyLibrary.books);
            gridView.setAdapter(bookAdapter);
        }
    }

    private void updateStatuses(int type) {
        // Asks BookshelfDao to load books of the given type into whatever list MyLibrary.books
        // currently points at.
        BookshelfDao.loadBooks(getActivity(), MyLibrary.books, type);
    }

    /**
     * Selected positions are cleared on both entry and exit. Entering rebuilds the adapter through
     * updateAdapter rather than notifying it, so the cells are created fresh with selectMode
     * already true.
     */
    private void toggleSelectMode(View view) {
        BookshelfHelper.selectedPositions.clear();
        if (selectLayout.getVisibility() == View.VISIBLE) {
            for (LibraryBean bookBean : MyLibrary.books) {
                bookBean.setChecked(false);
            }

            selectLayout.setVisibility(View.GONE);
            MyLibrary.selectModeText.setText(getResources().getString(R.string.select_mode));
            MyLibrary.selectModeText.setTypeface(null, Typeface.NORMAL);
            selectMode = false;
            if (bookListAdapter != null) bookListAdapter.notifyDataSetChanged();
            if (bookAdapter != null) bookAdapter.notifyDataSetChanged();
        } else {
            selectMode = true;
            MyLibrary.selectModeText.setText(getResources().getString(R.string.select_mode_done));
            MyLibrary.selectModeText.setTypeface(null, Typeface.BOLD);
            selectLayout.setVisibility(View.VISIBLE);
            updateAdapter();
        }
    }

    private static void onListLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (MyLibrary.progressDialog.isShowing()) MyLibrary.progressDialog.dismiss();
    }

    /**
     * The order matters: reload, then sort, then filter. The filter runs on what loadBooks has
     * just loaded, not only on the previous result, and the filtered copy keeps the sort order. A
     * book matches when its lower-cased title or author contains the lower-cased query; for
     * example, the query "Cat" keeps the title "The cat".
     */
    private void filterBooks(String query) {
        ArrayList<LibraryBean> tempBooks = new ArrayList<>();
        updateStatuses(type);
        sortBooks(BookshelfHelper.sortIndex);
        try {
            for (LibraryBean bookBean : MyLibrary.books) {
                if (bookBean.getTitle().toLowerCase().contains(query.toLowerCase()) || bookBean.getAuthor().toLowerCase().contains(query.toLowerCase())) {
                    tempBooks.add(bookBean);
                }
            }
        } catch (Exception e) {
        }

        // The old list is emptied before MyLibrary.books is pointed at the filtered copy, and
        // updateAdapter then wraps the new reference.
        MyLibrary.books.clear();
        MyLibrary.books = tempBooks;
        updateAdapter();
    }

    /**
     * Sorts MyLibrary.books in place and only notifies the adapter for the current view mode; the
     * list is not rebuilt. The non-grid_mode branch also re-applies the grid, list and search-bar
     * visibility.
     */
    private void sortBooks(int currentPage) {
        Collections.sort(MyLibrary.books, (o1, o2) -> compareBooks(currentPage, o1, o2));
        if (viewMode != null && viewMode.equals(getResources().getString(R.string.grid_mode))) {
            bookListAdapter.notifyDataSetChanged();
        } else {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Forwards each download broadcast to the adapter on screen. In grid_mode it goes to
     * bookListAdapter and in list_mode to bookAdapter; any other view mode, or a null adapter,
     * drops the intent. It receives only between onResume and onPause.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bookListAdapter != null && viewMode != null && viewMode.equals(getResources().getString(R.string.grid_mode))) {
                bookListAdapter.onDownloadProgress(intent);
            } else if (bookAdapter != null && viewMode != null && viewMode.equals(getResources().getString(R.string.list_mode))) {
                bookAdapter.onDownloadProgress(intent);
            }
        }
    };

    /**
     * Scans the running services for DownloadIntentService by class name. onResume restarts
     * pending downloads only when this returns false.
     */
    private boolean isDownloadServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadIntentService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the shared query and returns false, so the SearchView still runs its default close
     * handling.
     */
    private static boolean onSearchClosed() {
        BookshelfHelper.searchQuery = "";
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_library, container, false);
        searchView = view.findViewById(R.id.search_view);
        listView = view.findViewById(R.id.library_list);
        gridView = view.findViewById(R.id.library_grid);
        searchLayout = view.findViewById(R.id.search_relative);

        // The fragment needs an arguments bundle: getArguments() returning null throws here. The
        // view mode read from it is also saved to preferences under SP_VIEW_MODE.
        type = getArguments().getInt("type");
        selectMode = getArguments().getBoolean("select_mode");
        viewMode = getArguments().getString("view_mode");
        AppUtils.putPrefString(getContext(), "SP_VIEW_MODE", viewMode);
        selectLayout = view.findViewById(R.id.linear_select);

        downloadText = view.findViewById(R.id.tv_download);
        clearCacheText = view.findViewById(R.id.tv_clear_cache);
        cancelText = view.findViewById(R.id.tv_cancel);

        // Both layout listeners only dismiss the shared progress dialog, so whichever of the list
        // or the grid lays out first closes it.
        listView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onListLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        gridView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onGridLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // With view_mode_only set, the books already in MyLibrary.books are shown without being
        // reloaded.
        if (!getArguments().getBoolean("view_mode_only")) {
            updateStatuses(type);
        }
        // updateAdapter has to come before sortBooks, because sortBooks calls notifyDataSetChanged
        // on the adapter that updateAdapter creates.
        updateAdapter();
        sortBooks(BookshelfHelper.sortIndex);
        // The select_mode argument only shows the select action layout here; the label of
        // MyLibrary.selectModeText is left unchanged.
        if (selectMode) {
            selectLayout.setVisibility(View.VISIBLE);
        }
        MyLibrary.selectModeText.setOnClickListener(this::toggleSelectMode);
        cancelText.setOnClickListener(this::cancelSelection);
        // The search box is kept expanded and pre-filled with the stored query. Passing false to
        // setQuery fills the text without submitting it.
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQuery(BookshelfHelper.searchQuery, false);
        searchView.setOnCloseListener(() -> onSearchClosed());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change stores the query in BookshelfHelper, where refresh and a
                // recreated fragment pick it up, and refilters at once. Returning false leaves the
                // default handling in place.
                BookshelfHelper.searchQuery = s;
                filterBooks(s);
                return false;
            }
        });
        MyLibrary.sortSpinner = view.findViewById(R.id.sp_lib_view_sort);
        MyLibrary.sortSpinner.getBackground().setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
        ArrayAdapter<?> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner, getResources().getStringArray(R.array.sort_list));
        adapter.setDropDownViewResource(R.layout.view_spinner);
        MyLibrary.sortSpinner.setAdapter(adapter);
        // Restores the stored sort index before the listener is attached. From then on, each
        // selection stores its index and re-sorts the list in place.
        MyLibrary.sortSpinner.setSelection(BookshelfHelper.sortIndex);
        MyLibrary.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                BookshelfHelper.sortIndex = i;
                sortBooks(BookshelfHelper.sortIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registerReceiver at the end of onResume. The shared progress dialog is
        // also closed here.
        getActivity().unregisterReceiver(downloadReceiver);
        if (MyLibrary.progressDialog.isShowing()) MyLibrary.progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the download service is not running, each book whose stored download record is
        // "pending" gets its own service start and raises AppUtils.activeDownloads by one. While
        // the service is running, nothing is restarted.
        boolean downloadServiceRunning = isDownloadServiceRunning();
        if (!downloadServiceRunning) {
            for (int i = 0; i < MyLibrary.books.size(); i++) {
                LibraryBean bookBean = MyLibrary.books.get(i);
                if (BookshelfDao.getDownloadingBook(getActivity(), bookBean).getDownloadStatus().equals("pending")) {
                    Intent downloadIntent = new Intent(getActivity(), DownloadIntentService.class);
                    downloadIntent.putExtra("library_bean", bookBean);
                    AppUtils.activeDownloads++;
                    getActivity().startService(downloadIntent);
                }
            }
        }
        // Registered last, after any restarts, and filtered to the service's downloadingAction.
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadIntentService.downloadingAction));
    }
}
