/*
 * UI helpers for the soft keyboard, simple error dialogs and raw text resources. init stores the
 * MainActivity in a static field, and the showErrAlert overloads without an Activity argument
 * build their dialogs on it, so init must run before them. The int-resource overloads resolve the
 * string outside any try block, so they throw if init has not run. The overloads taking an
 * Activity work without init.
 */
package a;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ro.talmetro.app.CloseEventListener;
import ro.talmetro.app.MainActivity;
import ro.talmetro.app.R;

public class U {

    /**
     * Set only by init, which MainActivity calls from onCreate.
     */
    private static MainActivity act;

    public static void init(MainActivity act) {
        U.act = act;
    }

    public static void showKeyboard(Activity act, View v) {
        try {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void hideKeyboard(Activity act) {
        try {
            View view = act.getCurrentFocus();
            // The window token comes from the focused view, so with nothing focused no hide is
            // attempted.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly, not when
                // the user opened it explicitly.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void hideAlwaysKeyboard(Activity act) {
        try {
            View view = act.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS hides it unless it was shown with SHOW_FORCED, so it closes in
                // more cases than hideKeyboard.
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @SuppressWarnings("WeakerAccess")
    public static void showErrAlert(int msgTextRes) {
        U.showErrAlert(act.getString(msgTextRes));
    }

    @SuppressWarnings("WeakerAccess")
    public static void showErrAlert(String msg) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(act, R.style.MyAlertDialogStyle);
            alert.setMessage(msg);
            alert.setNeutralButton("OK", null);
            alert.setCancelable(true);
            alert.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void showErrAlert(int msgTextRes, final CloseEventListener cel) {
        U.showErrAlert(act.getString(msgTextRes), cel);
    }

    public static void showErrAlert(String msg, final CloseEventListener cel) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(act, R.style.MyAlertDialogStyle);
            alert.setMessage(msg);
            alert.setCancelable(true);
            // Without a listener, OK only dismisses the dialog.
            if (cel == null) {
                alert.setNeutralButton("OK", null);
            } else {
                // Both the OK button and cancelling by back or an outside tap call onClose, so the
                // listener hears about either way of closing.
                alert.setNeutralButton("OK", (dialog, which) -> cel.onClose());
                alert.setOnCancelListener(dialog -> cel.onClose());
            }
            alert.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void showErrAlert(Activity act, int msgTextRes) {
        U.showErrAlert(act, act.getString(msgTextRes));
    }

    public static void showErrAlert(Activity act, String msg) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(act, R.style.MyAlertDialogStyle);
            alert.setMessage(msg);
            alert.setNeutralButton("OK", null);
            alert.setCancelable(true);
            alert.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static String readRawTextFile(Context ctx, int resId) {
        // openRawResource runs outside the try, so an unknown resource id throws to the caller.
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        // Each line gets a trailing '\n', so the result always ends with a newline when anything
        // was read. On IOException the text read so far is returned. The try closes the reader and
        // the stream beneath it.
        try (buffreader) {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }
}
