package com.lanlera.easyapplocker.pattern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import android.support.v7.app.AppCompatViewInflater;

/**
 * The pattern library's screens run on the old support AppCompat, but the app's merged abc_*
 * layouts name the AndroidX views. Set as viewInflaterClass in SetPatternActivity's theme, this
 * builds the support view of the same name for each of them.
 */
public class SupportViewInflater extends AppCompatViewInflater {
    private static final String[][] PACKAGES = {
            {"androidx.appcompat.widget.", "android.support.v7.widget."},
            {"androidx.appcompat.view.menu.", "android.support.v7.view.menu."}};

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        for (String[] pair : PACKAGES) {
            if (name.startsWith(pair[0])) {
                try {
                    return (View) Class.forName(pair[1] + name.substring(pair[0].length()))
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
