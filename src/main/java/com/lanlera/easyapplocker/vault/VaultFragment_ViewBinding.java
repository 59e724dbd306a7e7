/*
 * Looks up a VaultFragment's list and empty-state text views in the given layout, then drops those
 * references and its own hold on the fragment when unbind runs.
 */
package com.lanlera.easyapplocker.vault;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class VaultFragment_ViewBinding implements Unbinder {
  private VaultFragment target;

  public VaultFragment_ViewBinding(VaultFragment target, View source) {
    this.target = target;

    // A missing id or a view of another type throws, so construction fails instead of leaving a
    // field unset.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.emptyTV = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyTV'", TextView.class);
  }

  @Override
  public void unbind() {
    VaultFragment target = this.target;
    // A second unbind call fails here, because the first one nulls target on the next line.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.emptyTV = null;
  }
}
