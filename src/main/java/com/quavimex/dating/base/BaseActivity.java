package com.quavimex.dating.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.quavimex.android.R;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Base of every activity: reads its intent, sets its layout, then hands over to init.
 * Subclasses that load fragments put them into getContextViewId().
 */
public abstract class BaseActivity extends SupportActivity {

    private boolean destroyed = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handIntent runs before the layout is chosen, so it may switch the theme or pick the layout.
        handIntent(savedInstanceState);
        setContentView(getLayoutId());
        init(savedInstanceState);
    }

    /**
     * Reads the starting intent; nothing by default.
     */
    protected void handIntent(@Nullable Bundle savedInstanceState) {
    }

    /**
     * The default layout is a single container with id main_container.
     */
    @LayoutRes
    public int getLayoutId() {
        return R.layout.activity_base;
    }

    /**
     * The container that root fragments are loaded into.
     */
    public int getContextViewId() {
        return R.id.main_container;
    }

    public abstract void init(@Nullable Bundle savedInstanceState);

    public boolean activityIsDestroyed() {
        return destroyed;
    }

    public void toast(@StringRes int resId) {
        toast(getString(resId));
    }

    public void toast(String msg) {
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
