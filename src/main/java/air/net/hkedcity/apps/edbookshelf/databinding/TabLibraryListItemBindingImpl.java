package air.net.hkedcity.apps.edbookshelf.databinding;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import android.databinding.DataBindingComponent;
import android.view.View;
import android.widget.ProgressBar;

public class TabLibraryListItemBindingImpl extends TabLibraryListItemBinding {

    private final ProgressBar progress;

    public TabLibraryListItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        progress = root.findViewById(R.id.list_progress);
    }

    /**
     * Shows the item's progress now and follows its changes; a recycled list row stops following the
     * book it showed before.
     */
    @Override
    public void setItem(LibraryBean item) {
        mItem = item;
        updateRegistration(item == null ? null : item.progress);
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        LibraryBean item = mItem;
        progress.setProgress(item == null ? 0 : item.progress.get());
    }
}
