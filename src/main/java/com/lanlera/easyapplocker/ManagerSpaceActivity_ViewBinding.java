/*
 * Fills the activity's data-size text field and wires debounced taps on the clear-data row to
 * onClearDataClicked, which receives the tapped view. Unbind reverses both and may run only once.
 */
package com.lanlera.easyapplocker;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ManagerSpaceActivity_ViewBinding implements Unbinder {
    private ManagerSpaceActivity target;

    private View clearView;

    public ManagerSpaceActivity_ViewBinding(ManagerSpaceActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public ManagerSpaceActivity_ViewBinding(final ManagerSpaceActivity target, View source) {
        this.target = target;

        View view;
        target.dataSizeView = Utils.findRequiredViewAsType(source, R.id.tvData, "field 'dataSizeView'", TextView.class);
        // The row has no field in the activity; its only reference lives in clearView so unbind
        // can detach the listener.
        view = Utils.findRequiredView(source, R.id.llClear, "method 'onClearDataClicked'");
        clearView = view;
        // A repeat tap arriving before the main thread next drains its queue is dropped, not
        // passed to onClearDataClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClearDataClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        ManagerSpaceActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target first makes a repeated unbind fail at the check above instead of touching
        // cleared views.
        this.target = null;

        target.dataSizeView = null;

        clearView.setOnClickListener(null);
        clearView = null;
    }
}
