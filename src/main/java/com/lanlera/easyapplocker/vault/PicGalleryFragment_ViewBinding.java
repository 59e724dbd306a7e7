/*
 * Binds PicGalleryFragment's mPager to the R.id.viewPager view of the given layout and clears it
 * on unbind, which may run only once; a second call throws IllegalStateException.
 */
package com.lanlera.easyapplocker.vault;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class PicGalleryFragment_ViewBinding implements Unbinder {
  private PicGalleryFragment target;

  public PicGalleryFragment_ViewBinding(PicGalleryFragment target, View source) {
    this.target = target;

    target.mPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'mPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    PicGalleryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
  }
}
