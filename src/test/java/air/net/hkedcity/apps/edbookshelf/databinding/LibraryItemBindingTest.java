/*
 * Inflates the generated grid and list row bindings and checks that each row's ProgressBar follows
 * the observable progress of the LibraryBean passed to setItem. It also checks that such a bean
 * still survives Java serialization.
 */
package air.net.hkedcity.apps.edbookshelf.databinding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryItemBindingTest {

    /**
     * Both are built per test instance from the Robolectric application. Because inflate is called
     * with attachToParent false, parent only supplies layout params.
     */
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    /**
     * Progress is set before binding, so the first assertions see the value the binding reads on
     * setItem.
     */
    private static LibraryBean book(int progress) {
        LibraryBean bean = new LibraryBean();
        bean.progress.set(progress);
        return bean;
    }

    /** A row's progress bar follows its book's progress, from the download thread too, and a recycled row drops the old book. */
    @Test
    public void rowProgressBarFollowsBoundBook() throws Exception {
        TabLibraryGridItemBinding grid = TabLibraryGridItemBinding.inflate(inflater, parent, false);
        TabLibraryListItemBinding list = TabLibraryListItemBinding.inflate(inflater, parent, false);
        ProgressBar gridBar = grid.getRoot().findViewById(R.id.grid_progress);
        ProgressBar listBar = list.getRoot().findViewById(R.id.list_progress);
        LibraryBean first = book(10);
        grid.setItem(first);
        list.setItem(first);
        assertEquals(10, gridBar.getProgress());
        assertEquals(10, listBar.getProgress());

        Thread download = new Thread(() -> first.progress.set(55));
        download.start();
        download.join();
        // The main looper is idled so that any update queued there by the background change is
        // applied before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55, gridBar.getProgress());
        assertEquals(55, listBar.getProgress());

        // Rebinding the list row to another book detaches it from first, so the change to 90 moves
        // only the grid bar, which is still bound to first.
        list.setItem(book(3));
        first.progress.set(90);
        assertEquals(3, listBar.getProgress());
        assertEquals(90, gridBar.getProgress());
    }

    /** A book bound to a row still goes into an Intent extra: its progress is serialized, the row's callback is not. */
    @Test
    public void boundBookSerializes() throws Exception {
        LibraryBean bean = book(42);
        TabLibraryListItemBinding.inflate(inflater, parent, false).setItem(bean);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before its bytes are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bean);
        }
        LibraryBean copy = (LibraryBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(42, copy.progress.get());
        // The deserialized observable still accepts and returns new values.
        copy.progress.set(7);
        assertEquals(7, copy.progress.get());
    }
}
