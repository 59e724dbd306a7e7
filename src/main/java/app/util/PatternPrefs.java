package app.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanlera.easyapplocker.pattern.SetPatternActivity;

import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

public class PatternPrefs {
    /**
     * Saves a pattern for later retrieval.
     *
     * @param pattern A {@link List} of {@link PatternView.Cell} objects to save.
     * @param ctx The context.
     */
    public static void savePattern(List<PatternView.Cell> pattern, Context ctx) {
        PrefsUtils.putString("pref_key_pattern_sha1", PatternUtils.patternToSha1String(pattern), ctx);
    }

    private static String loadPatternHash(Context ctx) {
        return PrefsUtils.getString("pref_key_pattern_sha1", PrefKeys.defaultPatternSha1, ctx);
    }

    /**
     * Returns true if a pattern hash has been previously saved.
     *
     * @param ctx The context.
     * @return true if a pattern hash has been previously saved.
     */
    public static boolean hasPattern(Context ctx) {
        return !TextUtils.isEmpty(loadPatternHash(ctx));
    }

    /**
     * Hashes the pattern and compares it with the saved pattern hash
     *
     * @param pattern The {@link List} of {@link PatternView.Cell} objects used to
     *                generate the hash to be compared.
     * @param ctx The context.
     * @return true if the pattern list generates the same hash.
     */
    public static boolean matchesPattern(List<PatternView.Cell> pattern, Context ctx) {
        return TextUtils.equals(PatternUtils.patternToSha1String(pattern), loadPatternHash(ctx));
    }

    /**
     * Starts a new SetPatternActivity
     *
     * @param ctx The context.
     */
    public static void startSetPatternActivity(Context ctx) {
        Intent patternIntent = new Intent(ctx, SetPatternActivity.class);
        ctx.startActivity(patternIntent);
    }
}
