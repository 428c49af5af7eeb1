/*
 * Abstract activity that showNotification opens instead of MainActivity when no MainActivity
 * instance exists.
 */
package app.errors;

import android.app.Activity;

public abstract class PushLaunchActivity extends Activity {
    public static final int defaultType = 0;
}
