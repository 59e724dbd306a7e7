/*
 * Defaults for preference reads; a null pattern hash means none is saved.
 */
package app.util;

public class PrefKeys {

    public static final Boolean defaultTrue = true;

    public static final String defaultPatternSha1 = null;
}
