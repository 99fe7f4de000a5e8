/*
 * Shows one top-aligned dialog from a caller's builder, styles its message, buttons and optional
 * text field as large black text, optionally sets its width, and can close it after a timeout. The
 * dialog and its timer sit in shared static fields, so each call replaces the ones from the call
 * before. Any failure is swallowed and is logged only when logging is true.
 */
package tech.i4m.project.helpers;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {

    private static boolean logging = false;

    /**
     * Last dialog shown; the timer's onFinish reads this field rather than a captured copy.
     */
    public static AlertDialog alertDialog = null;
    public static CountDownTimer alertTimer = null;

    public static void showDialog(final AlertDialog.Builder builder, EditText editText, Integer width, Integer duration) {
        try {
            alertDialog = builder.create();
            alertDialog.getWindow().setGravity(Gravity.TOP);
            if (editText != null) {
                // Set before show() so the field is part of the layout built when the dialog
                // appears; the numbers are left, top, right and bottom spacing in pixels.
                alertDialog.setView(editText, 50, 50, 50, 20);
            }
            // Must come before the lookups below, which only find the message view and buttons
            // once show() has built them; an exception there skips all remaining styling.
            alertDialog.show();
            TextView textView = alertDialog.findViewById(android.R.id.message);
            textView.setTextSize(28);
            textView.setTextColor(Color.BLACK);
            textView.setPadding(40, 40, 40, 40);
            Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            neutralButton.setTextSize(28);
            neutralButton.setTextColor(Color.BLACK);
            neutralButton.setPadding(40, 100, 0, 20);
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextSize(28);
            negativeButton.setTextColor(Color.BLACK);
            negativeButton.setPadding(0, 100, 320, 20);
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(28);
            positiveButton.setTextColor(Color.BLACK);
            positiveButton.setPadding(0, 100, 40, 20);
            WindowManager.LayoutParams alertDialogLayoutParams = new WindowManager.LayoutParams();
            // Copying the current window attributes changes nothing but the width, and a null
            // width leaves even that alone.
            alertDialogLayoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            if (width != null) {
                alertDialogLayoutParams.width = width;
            }
            alertDialog.getWindow().setAttributes(alertDialogLayoutParams);
            if (editText != null) {
                editText.setTextSize(28);
                editText.setTextColor(Color.BLACK);
            }
            if (alertTimer != null) {
                // A timer left from an earlier call would read the shared field and close this
                // newer dialog early.
                alertTimer.cancel();
            }
            // Duration is in milliseconds and also serves as the tick interval; with a null
            // duration the dialog stays until dismissed.
            if (duration != null) {
                // auto-dismiss the dialog once the duration has elapsed
                alertTimer = new CountDownTimer(duration, duration) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // Skips cancelling if the user has already closed the dialog.
                        if (alertDialog.isShowing()) {
                            alertDialog.cancel();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at showDialog", e);
            }
        }
    }

}
