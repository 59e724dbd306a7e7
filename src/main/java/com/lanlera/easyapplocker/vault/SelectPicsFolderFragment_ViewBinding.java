/*
 * Binds a fragment's recycler view and empty-state text view from a root view the caller passes
 * in, and nulls them on unbind, which may be called once per binding.
 */
package com.lanlera.easyapplocker.vault;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class SelectPicsFolderFragment_ViewBinding implements Unbinder {
  private SelectPicsFolderFragment target;

  public SelectPicsFolderFragment_ViewBinding(SelectPicsFolderFragment target, View source) {
    this.target = target;

    // Both lookups search the given root, so it must be the fragment's inflated layout.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.emptyTV = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyTV'", TextView.class);
  }

  @Override
  public void unbind() {
    SelectPicsFolderFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.emptyTV = null;
  }
}
