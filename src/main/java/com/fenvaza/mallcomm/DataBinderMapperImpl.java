/*
 * Maps two data-bound layouts to their binding classes for the data-binding library. layoutIds
 * turns a layout resource id into a local number. getDataBinder then checks the root view's tag
 * and builds the matching binding, and getLayoutId does the reverse lookup from tag to layout.
 * Unmapped layouts get null or 0. collectDependencies adds the library's base-adapter mapper to
 * the list it returns.
 */
package com.fenvaza.mallcomm;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.fenvaza.mallcomm.binding.BadgeItemBinding;
import com.fenvaza.mallcomm.binding.StorageManagementLayoutBinding;
import com.fenvaza.mallcomm.oneview.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for a missing key, so 0 means the layout is not handled here.
   * That is why the local numbers start at 1.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(2);

  static {
    layoutIds.put(R.layout.content_storage_management_layout, 1);
    layoutIds.put(R.layout.quick_share_category_button, 2);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view from a mapped layout must carry its layout tag. A missing tag throws instead of
      // returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // The tag must match exactly, including the _0 suffix. A wrong tag throws, naming the
          // tag received.
          if("layout/content_storage_management_layout_0".equals(tag)) {
            return new StorageManagementLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_storage_management_layout is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/quick_share_category_button_0".equals(tag)) {
            // This layout is bound by BadgeItemBinding, whose name differs from the layout's.
            return new BadgeItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for quick_share_category_button is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, and a missing one throws.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * The layout of a root view's tag, 0 for a tag not mapped here. Abstract in the data-binding
   * library's DataBinderMapper.
   */
  public int getLayoutId(String tag) {
    if ("layout/content_storage_management_layout_0".equals(tag)) {
      return R.layout.content_storage_management_layout;
    }
    if ("layout/quick_share_category_button_0".equals(tag)) {
      return R.layout.quick_share_category_button;
    }
    return 0;
  }

  /**
   * The name of a BR id, null for an unknown one. Abstract in the data-binding library's
   * DataBinderMapper.
   */
  public String convertBrIdToString(int localId) {
    switch (localId) {
      // Id 0 maps to "_all"; BR.item and BR.manager map to their names.
      case 0: return "_all";
      case BR.item: return "item";
      case BR.manager: return "manager";
      default: return null;
    }
  }
}
