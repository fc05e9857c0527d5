// Stand-in for DataBindingComponent of the data-binding runtime library (not served beyond
// baseLibrary): the app declares no binding adapters, so the component has no members.
package android.databinding;

public interface DataBindingComponent {
}
