package air.net.hkedcity.apps.edbookshelf.task;

import air.net.hkedcity.apps.edbookshelf.library.LibraryCallbacks;
import air.net.hkedcity.apps.edbookshelf.library.MyLibrary;

/**
 * Mirrors the user's book list from the server as SyncLibraryTask does, then shows the library.
 * It ends in showBookList on every outcome, because the host opened a fetch dialog before
 * starting it; ending in reloadBooks would start this task again.
 */
public class FetchBooksTask extends SyncLibraryTask {

    private final LibraryCallbacks listener;

    public FetchBooksTask(MyLibrary activity, LibraryCallbacks listener) {
        super(activity, listener);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        listener.showBookList();
    }
}
