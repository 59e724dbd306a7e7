/*
 * Holds one view resource id, assigned once in a static initializer.
 */
package app.res;

public final class ViewIds {

    public static final int resourceId;

    static {
        resourceId = 2131362393;
    }
}
