/*
 * Maps layout resource ids to generated data-binding classes for the data binding framework. A
 * static table turns each of three layout ids into a local index from 1 to 3. getDataBinder uses
 * that index and then checks the view's tag against the expected "layout/<name>_0" string before
 * building the binding. getLayoutId does the reverse lookup from tag to layout, and
 * convertBrIdToString maps binding ids to property names. collectDependencies adds the library's
 * base-adapter mapper, so its bindings are resolved as well.
 */
package air.net.hkedcity.apps.edbookshelf;

import air.net.hkedcity.apps.edbookshelf.databinding.TabLibraryGridItemBindingImpl;
import air.net.hkedcity.apps.edbookshelf.databinding.TabLibraryListItemBindingImpl;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are R.layout ids and values are 1-based local indices. SparseIntArray.get returns 0 for a
   * missing key, so 0 means the layout is not handled here.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(3);

  static {
    layoutIds.put(air.net.hkedcity.apps.edbookshelf.R.layout.dialog_note, 1);
    layoutIds.put(air.net.hkedcity.apps.edbookshelf.R.layout.tab_library_grid_item, 2);
    layoutIds.put(air.net.hkedcity.apps.edbookshelf.R.layout.tab_library_list_item, 3);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    // Layout ids missing from the table give 0, skip all checks and return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root view has no tag throws instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // Only this exact tag is accepted; any other tag for the dialog_note layout throws
          // IllegalArgumentException.
          if("layout/dialog_note_0".equals(tag)) {
            return new air.net.hkedcity.apps.edbookshelf.databinding.DialogNoteBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_note is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/tab_library_grid_item_0".equals(tag)) {
            return new TabLibraryGridItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tab_library_grid_item is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/tab_library_list_item_0".equals(tag)) {
            return new TabLibraryListItemBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tab_library_list_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup; otherwise the first view supplies the
    // tag.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // This switch has no cases, so every call that passes the tag check returns null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // A null tag returns 0 before the map is touched, and unknown tags also give 0. For example,
    // "layout/dialog_note_0" gives R.layout.dialog_note.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/dialog_note_0", air.net.hkedcity.apps.edbookshelf.R.layout.dialog_note);
      sKeys.put("layout/tab_library_grid_item_0", air.net.hkedcity.apps.edbookshelf.R.layout.tab_library_grid_item);
      sKeys.put("layout/tab_library_list_item_0", air.net.hkedcity.apps.edbookshelf.R.layout.tab_library_list_item);
    }
  }

  @Override
  public String convertBrIdToString(int id) {
    // Only ids 0 ("_all") and 1 ("model") are in the table; any other id returns null.
    String tmpVal = InnerBrLookup.sKeys.get(id);
    return tmpVal;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "model");
    }
  }
}
