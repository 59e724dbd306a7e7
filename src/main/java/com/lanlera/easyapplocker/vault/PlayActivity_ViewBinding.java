/*
 * Binds PlayActivity's fields to the views of its layout and routes clicks on the delete, unlock
 * and share buttons to onClickMenu through debounced listeners. Views are found by id inside a
 * source view, by default the window's decor view, and a missing one fails at bind time with the
 * field or method named in the message. unbind clears the fields and the three listeners and may
 * run only once.
 */
package com.lanlera.easyapplocker.vault;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class PlayActivity_ViewBinding implements Unbinder {
  private PlayActivity target;

  private View imgDeleteView;

  private View imgUnlockView;

  private View imgShareView;

  /**
   * Searches the whole window, so the activity's content view must already be set.
   */
  public PlayActivity_ViewBinding(PlayActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PlayActivity_ViewBinding(final PlayActivity target, View source) {
    this.target = target;

    View view;
    target.actionMenuView = Utils.findRequiredViewAsType(source, R.id.toolbar2, "field 'actionMenuView'", ActionMenuView.class);
    target.frameLayout = Utils.findRequiredViewAsType(source, R.id.fragment, "field 'frameLayout'", FrameLayout.class);
    target.llBottom = Utils.findRequiredViewAsType(source, R.id.llBottom, "field 'llBottom'", LinearLayout.class);
    target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    // imgDelete is both a field and a click target, so its view is also kept in imgDeleteView for
    // unbind.
    view = Utils.findRequiredView(source, R.id.imgDelete, "field 'imgDelete' and method 'onClickMenu'");
    target.imgDelete = Utils.castView(view, R.id.imgDelete, "field 'imgDelete'", ImageButton.class);
    imgDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMenu(v);
      }
    });
    target.imgMore = Utils.findRequiredViewAsType(source, R.id.imgMore, "field 'imgMore'", ImageButton.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", AppCompatSeekBar.class);
    target.tvCurrentDuration = Utils.findRequiredViewAsType(source, R.id.tvCurrentDuration, "field 'tvCurrentDuration'", TextView.class);
    target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
    // imgUnlock and imgShare have no fields; their views are kept only so unbind can remove the
    // listeners.
    view = Utils.findRequiredView(source, R.id.imgUnlock, "method 'onClickMenu'");
    imgUnlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMenu(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.imgShare, "method 'onClickMenu'");
    imgShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMenu(v);
      }
    });
  }

  /**
   * Clearing target first makes a second call throw; removing the listeners stops the views from
   * calling into the activity afterwards.
   */
  @Override
  public void unbind() {
    PlayActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionMenuView = null;
    target.frameLayout = null;
    target.llBottom = null;
    target.llProgress = null;
    target.imgDelete = null;
    target.imgMore = null;
    target.seekBar = null;
    target.tvCurrentDuration = null;
    target.tvDuration = null;

    imgDeleteView.setOnClickListener(null);
    imgDeleteView = null;
    imgUnlockView.setOnClickListener(null);
    imgUnlockView = null;
    imgShareView.setOnClickListener(null);
    imgShareView = null;
  }
}
