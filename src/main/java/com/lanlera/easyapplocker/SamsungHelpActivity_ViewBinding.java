/*
 * Binds no fields; it only routes debounced taps on the settings button to onClickSettings, and
 * unbind removes that listener once.
 */
package com.lanlera.easyapplocker;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SamsungHelpActivity_ViewBinding implements Unbinder {
    private SamsungHelpActivity target;

    private View settingsView;

    public SamsungHelpActivity_ViewBinding(SamsungHelpActivity target) {
        // Uses the whole window as search root; if no view with btnSettings exists there,
        // construction throws.
        this(target, target.getWindow().getDecorView());
    }

    public SamsungHelpActivity_ViewBinding(final SamsungHelpActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.btnSettings, "method 'onClickSettings'");
        settingsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSettings();
            }
        });
    }

    @Override
    public void unbind() {
        SamsungHelpActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        // The activity holds no bound views, so detaching the listener is all unbind has to clear.
        settingsView.setOnClickListener(null);
        settingsView = null;
    }
}
