/*
 * Abstract binding for one library list row. Inflating the layout produces the concrete binding,
 * which shows mItem's progress.
 */
package air.net.hkedcity.apps.edbookshelf.databinding;

import air.net.hkedcity.apps.edbookshelf.R;
import air.net.hkedcity.apps.edbookshelf.model.LibraryBean;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binding of the list row layout tab_library_list_item: the bound book's progress drives its progress bar.
 */
public abstract class TabLibraryListItemBinding extends ViewDataBinding {

    /**
     * The book the row shows. setItem sets it, and the concrete binding reads it when it rebinds;
     * null shows zero progress.
     */
    protected LibraryBean mItem;

    protected TabLibraryListItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    public abstract void setItem(LibraryBean item);

    /**
     * DataBindingUtil inflates tab_library_list_item and returns the binding created for that
     * layout.
     */
    public static TabLibraryListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.tab_library_list_item, root, attachToRoot);
    }
}
