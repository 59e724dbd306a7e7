/*
 * Assigns a vault fragment's recycler view from a passed-in root view and releases it on unbind,
 * so the field is only valid between construction and unbind.
 */
package com.lanlera.easyapplocker.vault;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class VaultFolderFragment_ViewBinding implements Unbinder {
  private VaultFolderFragment target;

  public VaultFolderFragment_ViewBinding(VaultFolderFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    VaultFolderFragment target = this.target;
    // A second unbind throws here because the target reference was already dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
