/*
 * Shows a short toast saying Instagram is not installed, on the activity given at construction,
 * each time it is run.
 */
package plugin.video.share.util;

import android.app.Activity;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
    private final Activity activity;

    public ToastRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "Instagram is not installed", Toast.LENGTH_SHORT).show();
    }
}
