/*
 * Stores the activity's alert switch and settings layout in its fields; no listeners are set, so
 * unbind only nulls those two fields.
 */
package com.lanlera.easyapplocker.breakin;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class BreakInAlertActivity_ViewBinding implements Unbinder {
    private BreakInAlertActivity target;

    public BreakInAlertActivity_ViewBinding(BreakInAlertActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public BreakInAlertActivity_ViewBinding(BreakInAlertActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if a view is absent or of another type, so both views must
        // exist in the layout with these classes.
        target.breakInSwitch = Utils.findRequiredViewAsType(source, R.id.checkBox, "field 'breakInSwitch'", SwitchCompat.class);
        target.settingsLayout = Utils.findRequiredViewAsType(source, R.id.llSettings, "field 'settingsLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        BreakInAlertActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so a second unbind fails fast.
        this.target = null;

        target.breakInSwitch = null;
        target.settingsLayout = null;
    }
}
