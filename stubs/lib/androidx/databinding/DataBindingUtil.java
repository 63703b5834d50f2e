/*
 * Stand-in for androidx.databinding.DataBindingUtil (databinding-runtime, not served here): sets an
 * activity's content from a layout and returns the binding the app's mapper gives for it. Only the
 * members the app calls. Own code.
 */
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();

    private DataBindingUtil() {
    }

    /**
     * Sets the layout as the activity's content and binds its root view.
     */
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Binds only the last child; DataBindingUtil binds all added roots when there are several.
        View root = contentView.getChildAt(contentView.getChildCount() - 1);
        return bind(root, layoutId);
    }

    /**
     * Inflates the layout (added to parent when attachToParent is set) and binds its root view.
     */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        if (attachToParent) {
            // A null parent throws here; DataBindingUtil then binds the unattached root.
            parent.addView(root);
        }
        return bind(root, layoutId);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        return (T) sMapper.getDataBinder(null, root, layoutId);
    }
}
