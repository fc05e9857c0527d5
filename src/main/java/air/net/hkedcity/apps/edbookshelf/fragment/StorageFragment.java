/*
 * Loads books through BookshelfDao, lists them largest file first in a CacheAdapter and shows a
 * used-storage line above them. The figure starts from the totalMemory argument and later follows
 * an ObservableField handed in through observeStorageSize. When the adapter reports a cleared
 * cache, the book is dropped from the list and the field is set to "-1", a value the callback does
 * not display.
 */
package air.net.hkedcity.apps.edbookshelf.fragment;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.adapter.CacheAdapter;
import air.net.hkedcity.apps.edbookshelf.database.BookshelfDao;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;

import android.databinding.Observable;
import android.databinding.ObservableField;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class StorageFragment extends Fragment implements CacheAdapter.OnCacheClearListener {
    private ListView bookList;
    /**
     * Written by the storage callback. It is null until onCreateView runs, so the observed field
     * should not change before then.
     */
    public TextView usedStorageText;

    private ArrayList<LibraryBean> books = new ArrayList<>();
    private ObservableField<String> storageSize;

    /**
     * Orders by numeric file size, largest first. For o1 "2.5" and o2 "10", Float.compare(10, 2.5)
     * is positive, so 2.5 sorts after 10. Each size string must parse as a float, or the sort
     * throws NumberFormatException.
     */
    private static int compareBooksBySize(LibraryBean o1, LibraryBean o2) {
        float firstSize = Float.parseFloat(o1.getFileSize());
        return Float.compare(Float.parseFloat(o2.getFileSize()), firstSize);
    }

    private void sortBooks() {
        Collections.sort(books, (o1, o2) -> compareBooksBySize(o1, o2));
    }

    private void setupAdapter() {
        CacheAdapter cacheAdapter = new CacheAdapter(getActivity(), books, this);
        bookList.setAdapter(cacheAdapter);
    }

    @Override
    public void onCacheCleared(LibraryBean bookBean) {
        // Needs observeStorageSize to have run first, since storageSize is null until then.
        books.remove(bookBean);
        storageSize.set("-1");
    }

    public void observeStorageSize(ObservableField<String> storageSize) {
        this.storageSize = storageSize;
        // Each change is shown unless the value is "-1" or the fragment has no activity, and a
        // null value throws from requireNonNull. The text is set on the UI thread through
        // runOnUiThread.
        storageSize.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            private void showStorageText(ObservableField<String> size) {
                usedStorageText.setText(getString(R.string.used_storage) + size.get());
            }

            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (!Objects.requireNonNull(storageSize.get()).equals("-1") && getActivity() != null) {
                    getActivity().runOnUiThread(() -> showStorageText(storageSize));
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_settings_storage, container, false);
        bookList = view.findViewById(R.id.book_list);
        usedStorageText = view.findViewById(R.id.storage_used);
        // Fills this fragment's own list rather than MyLibrary.books, and sorts it before the
        // adapter is built, so the list opens in size order.
        BookshelfDao.loadBooks(getActivity(), books, 4);
        usedStorageText.setText(getString(R.string.used_storage) + getArguments().getString("totalMemory"));
        sortBooks();
        setupAdapter();
        return view;
    }
}
