/*
 * Finds the activity's switch and button, stores them in its fields, and sends debounced button
 * taps to onClickTry. Unbind undoes this once: a second call throws.
 */
package com.lanlera.easyapplocker;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HideAppIconActivity_ViewBinding implements Unbinder {
    private HideAppIconActivity target;

    private View btnTryView;

    public HideAppIconActivity_ViewBinding(HideAppIconActivity target) {
        // Searches from the window's decor view, so the layout must already be set or the required
        // lookups throw.
        this(target, target.getWindow().getDecorView());
    }

    public HideAppIconActivity_ViewBinding(final HideAppIconActivity target, View source) {
        this.target = target;

        View view;
        target.switchCompat = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'switchCompat'", SwitchCompat.class);
        view = Utils.findRequiredView(source, R.id.btnTry, "field 'btnTry' and method 'onClickTry'");
        target.btnTry = Utils.castView(view, R.id.btnTry, "field 'btnTry'", Button.class);
        // Kept only so unbind can remove the click listener after the activity's field is nulled.
        btnTryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickTry();
            }
        });
    }

    @Override
    public void unbind() {
        HideAppIconActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.switchCompat = null;
        target.btnTry = null;

        // Removing the listener drops its reference to target, so the button no longer keeps the
        // activity reachable.
        btnTryView.setOnClickListener(null);
        btnTryView = null;
    }
}
