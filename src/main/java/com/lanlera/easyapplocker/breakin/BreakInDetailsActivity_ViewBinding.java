/*
 * Binds seven views of a break-in details screen, six text views and a view pager, into the
 * activity's fields in one constructor call. With no listeners, unbind is only the reverse: it
 * nulls each field and can run once.
 */
package com.lanlera.easyapplocker.breakin;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class BreakInDetailsActivity_ViewBinding implements Unbinder {
    private BreakInDetailsActivity target;

    public BreakInDetailsActivity_ViewBinding(BreakInDetailsActivity target) {
        // The decor view covers the whole window, so every id must be found there before the
        // activity reads these fields.
        this(target, target.getWindow().getDecorView());
    }

    public BreakInDetailsActivity_ViewBinding(BreakInDetailsActivity target, View source) {
        this.target = target;

        // Lookups run in order, so the first missing id stops binding and leaves later fields
        // unset.
        target.tvCount = Utils.findRequiredViewAsType(source, R.id.tvCount, "field 'tvCount'", TextView.class);
        target.tvStartTime = Utils.findRequiredViewAsType(source, R.id.tvStartTime, "field 'tvStartTime'", TextView.class);
        target.tvEndTime = Utils.findRequiredViewAsType(source, R.id.tvEndTime, "field 'tvEndTime'", TextView.class);
        target.tvApp = Utils.findRequiredViewAsType(source, R.id.tvApp, "field 'tvApp'", TextView.class);
        target.tvUnlock = Utils.findRequiredViewAsType(source, R.id.tvUnlock, "field 'tvUnlock'", TextView.class);
        target.tvFailureCount = Utils.findRequiredViewAsType(source, R.id.tvFailureCount, "field 'tvFailureCount'", TextView.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        BreakInDetailsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // From here a repeated call throws at the check above rather than clearing fields twice.
        this.target = null;

        target.tvCount = null;
        target.tvStartTime = null;
        target.tvEndTime = null;
        target.tvApp = null;
        target.tvUnlock = null;
        target.tvFailureCount = null;
        target.viewPager = null;
    }
}
