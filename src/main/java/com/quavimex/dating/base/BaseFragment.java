/*
 * A fragment base that inflates the layout a subclass names and then runs its init step.
 * onCreateView inflates getLayoutId() without attaching it to the container, and onViewCreated
 * then calls init, so init can already find views. requireView returns that inflated view, and
 * throws IllegalStateException while getView() is null.
 */
package com.quavimex.dating.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of every fragment: inflates getLayoutId() and calls init once the view exists.
 */
public abstract class BaseFragment extends SupportFragment {

    @LayoutRes
    public abstract int getLayoutId();

    public abstract void init(@Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching here would add it twice.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * The fragment's view; throws when it has none yet.
     */
    @NonNull
    public final View requireView() {
        View view = getView();
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView()");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs after super, when getView() already returns the inflated view.
        init(savedInstanceState);
    }
}
