/*
 * Hooks to redisplay or reload the book list, or handle a kicked-out user.
 */
package air.net.hkedcity.apps.edbookshelf.library;

public interface LibraryCallbacks {
    void showBookList();
    void reloadBooks();
    void onUserKicked();
}
