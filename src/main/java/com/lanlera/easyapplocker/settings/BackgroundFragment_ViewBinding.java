/*
 * Butter Knife binding for BackgroundFragment: the constructor finds the required recyclerView in
 * the source view and assigns it to the fragment, and unbind clears it.
 */
package com.lanlera.easyapplocker.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lanlera.easyapplocker.R;

public class BackgroundFragment_ViewBinding implements Unbinder {
	private BackgroundFragment target;

	public BackgroundFragment_ViewBinding(BackgroundFragment target, View source) {
		this.target = target;

		target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
	}

	@Override
	public void unbind() {
		BackgroundFragment target = this.target;
		// target is nulled after the first unbind, so a second call throws.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.recyclerView = null;
	}
}
