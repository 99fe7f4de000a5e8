/*
 * Puts a view's window into sticky immersive mode, hiding the navigation and status bars; any
 * exception is swallowed.
 */
package tech.i4m.project.helpers;

import android.util.Log;
import android.view.View;

public class NavBarHelper {

    private static boolean logging = false;

    public static void hideNavBar(View view) {
        try {
            // The layout flags size content as if the bars were hidden, so it does not shift when
            // a swipe briefly reveals them.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /* hide nav bar */
                    | View.SYSTEM_UI_FLAG_FULLSCREEN /* hide status bar */
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at hideNavBar", e);
            }
        }
    }

}
