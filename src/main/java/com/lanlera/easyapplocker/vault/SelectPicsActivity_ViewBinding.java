/*
 * Looks up the grid and empty-state views in an activity's layout and stores them in the
 * activity's fields, then clears those fields again on unbind. One binding serves one target, and
 * unbind may run only once.
 */
package com.lanlera.easyapplocker.vault;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class SelectPicsActivity_ViewBinding implements Unbinder {
    private SelectPicsActivity target;

    public SelectPicsActivity_ViewBinding(SelectPicsActivity target) {
        // With no root given, this searches the window's decor view, so the activity's layout must
        // already be set.
        this(target, target.getWindow().getDecorView());
    }

    public SelectPicsActivity_ViewBinding(SelectPicsActivity target, View source) {
        this.target = target;

        target.gridView = Utils.findRequiredViewAsType(source, R.id.grid, "field 'gridView'", GridView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyView'", TextView.class);
    }

    @Override
    public void unbind() {
        SelectPicsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.gridView = null;
        target.emptyView = null;

    }
}
