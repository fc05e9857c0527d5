// Stand-in for ViewDataBinding of the data-binding runtime library (not served beyond baseLibrary):
// holds the bound root view, re-runs the bindings when an observed value changes, on the UI thread.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public abstract class ViewDataBinding {

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final View root;
    private Observable observed;
    private final Observable.OnPropertyChangedCallback rebind = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            requestRebind();
        }
    };

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /**
     * Writes the bound values into the views; runs on the UI thread.
     */
    protected abstract void executeBindings();

    /**
     * Observes the given value in place of the previous one, so that its changes rebind the views.
     */
    protected void updateRegistration(Observable observable) {
        if (observed != null) {
            observed.removeOnPropertyChangedCallback(rebind);
        }
        observed = observable;
        if (observable != null) {
            observable.addOnPropertyChangedCallback(rebind);
        }
    }

    protected void requestRebind() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executeBindings();
        } else {
            UI_HANDLER.post(this::executeBindings);
        }
    }
}
