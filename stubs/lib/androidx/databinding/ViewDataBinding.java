/*
 * Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime, not served here): the base
 * of the app's generated-style binding classes. It finds the bound views, runs executeBindings when
 * a rebind is requested (on the main thread) and re-runs it when an observed LiveData changes while
 * a lifecycle owner is set. Only the members the app's bindings call. Own code.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {

    /**
     * Layouts included through <include>; the app's layouts include none.
     */
    public static class IncludedLayouts {
    }

    private static final Map<View, ViewDataBinding> sRootBindings = new WeakHashMap<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;
    private final LiveData<?>[] mLiveData;
    private final Observer<Object>[] mObservers;
    private LifecycleOwner mLifecycleOwner;
    private boolean mPendingRebind;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            // Runs even when the root is detached, where ViewDataBinding waits for the root to be
            // attached again.
            executePendingBindings();
        }
    };

    @SuppressWarnings("unchecked")
    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        mBindingComponent = bindingComponent;
        mRoot = root;
        mLiveData = new LiveData<?>[localFieldCount];
        mObservers = new Observer[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    /**
     * Index 0 is the root; every view whose id is in viewsWithIds goes to its index.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        // Views are found only by id; ViewDataBinding also maps views by their binding tags and
        // fills included layouts, which this ignores along with the component.
        mapViews(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index > 0 && index < bindings.length && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    protected void setRootTag(View view) {
        // Kept in a static weak map rather than set as a tag on the view as ViewDataBinding does,
        // so the view's tags stay untouched.
        sRootBindings.put(view, this);
    }

    /**
     * Runs the pending bindings on the main thread, once however often it is asked before then.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // Unlike ViewDataBinding, this posts even before the lifecycle owner is started, and
        // through a handler rather than a frame callback.
        sMainHandler.post(mRebindRunnable);
    }

    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /**
     * Observed LiveData are followed while this owner is started.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        if (mLifecycleOwner == lifecycleOwner) {
            return;
        }
        for (int i = 0; i < mLiveData.length; i++) {
            if (mLiveData[i] != null && mObservers[i] != null) {
                mLiveData[i].removeObserver(mObservers[i]);
                if (lifecycleOwner != null) {
                    mLiveData[i].observe(lifecycleOwner, mObservers[i]);
                }
            }
        }
        mLifecycleOwner = lifecycleOwner;
    }

    /**
     * Follows the LiveData of one local field: each change calls onFieldChange and, when that
     * returns true, requests a rebind. Returns true when the registration changed.
     */
    @SuppressWarnings("unchecked")
    protected boolean updateLiveDataRegistration(final int localFieldId, LiveData<?> observable) {
        if (mLiveData[localFieldId] == observable) {
            return false;
        }
        if (mLiveData[localFieldId] != null && mObservers[localFieldId] != null) {
            mLiveData[localFieldId].removeObserver(mObservers[localFieldId]);
        }
        mLiveData[localFieldId] = observable;
        mObservers[localFieldId] = null;
        if (observable != null) {
            final LiveData<?> data = observable;
            Observer<Object> observer = new Observer<Object>() {
                @Override
                public void onChanged(Object value) {
                    if (onFieldChange(localFieldId, data, 0)) {
                        requestRebind();
                    }
                }
            };
            mObservers[localFieldId] = observer;
            if (mLifecycleOwner != null) {
                ((LiveData<Object>) observable).observe(mLifecycleOwner, observer);
            }
        }
        return true;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();
}
