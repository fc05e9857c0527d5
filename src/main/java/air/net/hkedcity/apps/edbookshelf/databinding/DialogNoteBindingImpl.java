/*
 * Concrete binding for the note dialog; executeBindings writes nothing, since the layout binds no
 * values.
 */
package air.net.hkedcity.apps.edbookshelf.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

public class DialogNoteBindingImpl extends DialogNoteBinding {

    public DialogNoteBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    protected void executeBindings() {
    }
}
