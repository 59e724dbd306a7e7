/*
 * Extends the pattern library's set-pattern screen so a confirmed pattern is saved through
 * PatternPrefs. When the screen is opened with the fromReset extra, it also starts MyLockActivity,
 * and the home button closes it instead of navigating up. onCreate reads that flag before any
 * pattern can be set, and both onSetPattern and the home button branch on it.
 */
package com.lanlera.easyapplocker.pattern;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanlera.easyapplocker.MyLockActivity;
import com.lanlera.easyapplocker.R;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

import app.util.ActivityHelper;
import app.util.PatternPrefs;

public class SetPatternActivity extends me.zhanghai.android.patternlock.SetPatternActivity {

    /**
     * Read from the launching intent in onCreate, and false when the extra is absent.
     */
    private boolean fromReset = false;

    @Override
    protected void onSetPattern(List<PatternView.Cell> pattern) {
        PatternPrefs.savePattern(pattern, this);
        if (fromReset) {
            // The extra is forwarded under the same key with the value true.
            startActivity(new Intent(this, MyLockActivity.class).putExtra("fromReset", true));
        }
        Toast.makeText(this, R.string.pattern_saved, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.setupActivity(this);
        fromReset = getIntent().getBooleanExtra("fromReset", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (fromReset) {
                // From a reset, home only closes this screen rather than going to a parent.
                finish();
            } else {
                ActivityHelper.navigateUp(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
