/*
 * Grid cell view that inflates a layout holding an image, a selection icon and a cover overlay,
 * and implements Checkable so a grid in choice mode can mark it. setChecked shows the cover and
 * swaps the icon, and setChoiceMode shows or hides both.
 */
package com.lanlera.easyapplocker.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlera.easyapplocker.R;

public class CheckableImageGridItem extends RelativeLayout implements Checkable {

  private boolean checked;
  private ImageView image = null;
  private ImageView selectIcon = null;
  private View imageCover;
  private Context context;

  public CheckableImageGridItem(Context context) {
    // Passes null attributes and style 0.
    this(context, null, 0);
  }

  public CheckableImageGridItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    // Attaches the inflated layout to this view, so the findViewById calls below find its
    // children.
    LayoutInflater.from(context).inflate(R.layout.select_pics_grid_item, this);
    image      = findViewById(R.id.image);
    selectIcon = findViewById(R.id.select);
    imageCover = findViewById(R.id.imageCover);
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
    // INVISIBLE hides the cover but keeps its layout space.
    imageCover.setVisibility(checked ? VISIBLE : INVISIBLE);
    selectIcon.setImageResource(checked ? R.drawable.select_checked: R.drawable.select_un_checked);
  }

  public void setChoiceMode(boolean showSelector) {
    if (showSelector) {
      selectIcon.setVisibility(VISIBLE);
      // Showing the selector makes the cover visible whatever the checked state is; a later
      // setChecked call brings the cover back in line with that state.
      imageCover.setVisibility(VISIBLE);
    } else {
      selectIcon.setVisibility(GONE);
      imageCover.setVisibility(GONE);
    }
  }

  public void setImageBitmap(Bitmap bitmap) {
    this.image.setImageBitmap(bitmap);
  }

  public void setImageResource(int resId) {
    this.image.setImageResource(resId);
  }

  public void setImageURI(Uri uri) {
    this.image.setImageURI(uri);
  }

  public void toggle() {
    setChecked(!checked);
  }
}
