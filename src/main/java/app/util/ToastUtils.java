/*
 * Shows short-duration toasts from text or a string resource; every path ends in
 * showToastWithDuration, which creates and shows the toast at once with the given context.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToastResource(int messageId, Context ctx){
        showToast(ctx.getText(messageId), ctx);
    }
    public static void showToastWithDuration(CharSequence message, int duration, Context ctx) {
        Toast toast = Toast.makeText(ctx, message, duration);
        toast.show();
    }

    public static void showToast(CharSequence message, Context ctx) {
        showToastWithDuration(message, Toast.LENGTH_SHORT, ctx);
    }

}
