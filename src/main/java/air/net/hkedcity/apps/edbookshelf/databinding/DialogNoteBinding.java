package air.net.hkedcity.apps.edbookshelf.databinding;

import air.net.hkedcity.apps.edbookshelf.R;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Binding of the note dialog layout dialog_note; it binds no values, the callers look up its views.
 */
public abstract class DialogNoteBinding extends ViewDataBinding {

    protected DialogNoteBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    public static DialogNoteBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.dialog_note, root, attachToRoot);
    }
}
