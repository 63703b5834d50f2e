/*
 * Stand-in for androidx.databinding.DataBinderMapper (databinding-runtime, not served here):
 * maps a layout id to the binding class that binds it. Only the members the app calls. Own code.
 */
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

    /**
     * Mappers of the modules this one depends on; asked when this one knows no binding.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
