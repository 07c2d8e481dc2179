/*
 * Robolectric tests that pin the observable behavior of the small helpers N, S, U, O, Url, L and
 * the gesture listener, each test going straight from inputs to asserted outputs. Several tests
 * first start MainActivity with Robolectric.setupActivity, because assets, system services,
 * dialogs and views need a live Activity as their Context. Dialog and log checks read
 * Robolectric's global ShadowDialog and ShadowLog, so they rely on the order of calls inside each
 * test.
 */
package a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import ro.talmetro.app.CloseEventListener;
import ro.talmetro.app.MainActivity;
import ro.talmetro.app.MyGestureListener;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void numbersFormatWithMissingValueMarkers() {
        // Forces ',' as the grouping separator and '.' as the decimal point; under a locale such
        // as German, "1,234,567" and "1.50" would not match.
        Locale.setDefault(Locale.US);
        // Long.MIN_VALUE and Double.MIN_VALUE (the smallest positive double, not the most
        // negative) are the inputs expected to print as "-" in every overload below.
        assertEquals("-", N.format(Long.MIN_VALUE));
        assertEquals("1,234,567", N.format(1234567L));
        assertEquals("-", N.format(Double.MIN_VALUE));
        // Expects rounding to a whole number: 1234.6 gives 1,235, not 1,234.
        assertEquals("1,235", N.format(1234.6));
        assertEquals("-", N.format4Dec(Double.MIN_VALUE));
        // Five decimals 1.23456 round up at the fourth place to 1.2346.
        assertEquals("1.2346", N.format4Dec(1.23456));
        assertEquals("-", N.format2Dec(Double.MIN_VALUE));
        assertEquals("1.50", N.format2Dec(1.5));
        assertEquals("-", N.format(Double.MIN_VALUE, 3));
        assertEquals("2.000", N.format(2, 3));
        assertEquals("-", N.formatPercent(Double.MIN_VALUE));
        assertEquals("12.50%", N.formatPercent(12.5));
        assertEquals("-", N.toString(Long.MIN_VALUE));
        assertEquals("42", N.toString(42L));
    }

    @Test
    public void numbersParseWithDefaultsAndIntArraysRoundTrip() {
        assertEquals(12L, N.parseToLong("12", 0));
        assertEquals(5L, N.parseToLong(null, 5));
        // Twenty nines exceed Long.MAX_VALUE (about 9.22e18), so parsing fails and the given
        // default -1 comes back instead of an exception.
        assertEquals(-1L, N.parseToLong("99999999999999999999", -1));
        assertEquals(7, N.parseToInt("x", 7));
        int[] def = {9};
        // A bad element inside the list becomes 0 in place, not the default array; "3;x;5" yields
        // {3, 0, 5}.
        assertArrayEquals(new int[]{3, 0, 5}, N.parseToIntArray("3;x;5", def));
        // assertSame checks identity: for null and for a string with only a separator, the very
        // default array instance must be returned, not a copy.
        assertSame(def, N.parseToIntArray(null, def));
        assertSame(def, N.parseToIntArray(";", def));
        assertEquals("3;0;5", N.toString(new int[]{3, 0, 5}, "d"));
        assertEquals("d", N.toString(new int[0], "d"));
        assertEquals("d", N.toString(null, "d"));
    }

    @Test
    public void stringsTrimWithDefaultsAndReadStreamsAndAssets() {
        assertEquals("a b", S.get("  a b  ", "d"));
        assertEquals("d", S.get(null, "d"));
        assertEquals("d", S.get("   ", "d"));
        // These three inputs pin exactly which strings fall back to the default: "Nullable" and
        // "abcdeNULL" do, "abcdefnull" does not.
        assertEquals("d", S.get("Nullable", "d"));
        assertEquals("d", S.get("abcdeNULL", "d"));
        assertEquals("abcdefnull", S.get("abcdefnull", "d"));
        assertEquals("", S.get(null));
        // The embedded newline must survive reading the stream.
        assertEquals("a\nb", S.getString(new ByteArrayInputStream("a\nb".getBytes())));
        // A stream whose read throws must yield null rather than propagate the IOException.
        assertNull(S.getString(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        }));
        // The activity serves as the Context whose assets hold geoid_map/README.md.
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        String asset = S.getAssetFileAsString(act, "geoid_map/README.md");
        assertNotNull(asset);
        assertFalse(asset.isEmpty());
        assertNull(S.getAssetFileAsString(act, "no/such/asset"));
    }

    @Test
    public void keyboardShowsAndHides() {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText edit = new EditText(act);
        // The EditText is never attached to the layout, so focus is set on the shadow to give the
        // activity a current focus view.
        shadowOf(act).setCurrentFocus(edit);
        U.showKeyboard(act, edit);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        U.hideKeyboard(act);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        U.showKeyboard(act, edit);
        U.hideAlwaysKeyboard(act);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void errorAlertsCallTheListenerOnOkAndOnCancel() {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        // A one-element array so the anonymous listener can change the count while the captured
        // variable stays effectively final.
        int[] closed = {0};
        CloseEventListener cel = new CloseEventListener() {
            @Override
            public void onClose() {
                closed[0]++;
            }
        };
        // No Context is passed; the dialog is found through ShadowDialog.getLatestDialog instead.
        U.showErrAlert(ro.talmetro.app.R.string.app_offline_message, cel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(ro.talmetro.app.R.string.app_offline_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs posted dialog callbacks before the count is read; the
        // neutral button brings it to 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);
        U.showErrAlert("again", cel);
        // Cancelling, not only the button, must also reach the listener, bringing the count to 2.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, closed[0]);
        U.showErrAlert(act, "plain");
        Dialog plain = ShadowDialog.getLatestDialog();
        assertTrue(plain.isShowing());
        assertTrue(shadowOf(plain).isCancelable());
    }

    @Test
    public void rawTextFileEndsEveryLineWithNewline() throws IOException {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        StringBuilder expected = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(act.getResources().openRawResource(android.R.raw.loaderror)));
        // Appends '\n' after every line, including the last, so the expected text ends in a
        // newline even if the resource does not.
        for (String line; (line = reader.readLine()) != null; ) expected.append(line).append('\n');
        // Guards against a vacuous pass if the raw resource were empty.
        assertTrue(expected.length() > 0);
        assertEquals(expected.toString(), U.readRawTextFile(act, android.R.raw.loaderror));
    }

    @Test
    public void viewsUrlsLogsAndGestures() {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        View root = act.getWindow().getDecorView();
        View lay = act.findViewById(ro.talmetro.app.R.id.fbLoginWebViewLinLay);
        O.visible(root, ro.talmetro.app.R.id.fbLoginWebViewLinLay);
        assertEquals(View.VISIBLE, lay.getVisibility());
        // Id 0 and a null root are both expected to be ignored without throwing; the layout stays
        // VISIBLE.
        O.gone(root, 0);
        O.gone(null, ro.talmetro.app.R.id.fbLoginWebViewLinLay);
        assertEquals(View.VISIBLE, lay.getVisibility());
        O.gone(root, ro.talmetro.app.R.id.fbLoginWebViewLinLay);
        assertEquals(View.GONE, lay.getVisibility());

        assertEquals("file.png", Url.getFileName("https://x.example/a/file.png"));
        // Input with no '/' and null input both give the empty string.
        assertEquals("", Url.getFileName("nofile"));
        assertEquals("", Url.getFileName(null));

        // Clearing makes index 0 and 1 below this test's own entries; "L" matches the TAG in L.
        ShadowLog.clear();
        L.t("trace");
        L.ex(new IllegalStateException("boom"));
        assertEquals("trace", ShadowLog.getLogsForTag("L").get(0).msg);
        ShadowLog.LogItem ex = ShadowLog.getLogsForTag("L").get(1);
        assertEquals(Log.ERROR, ex.type);
        assertTrue(ex.throwable instanceof IllegalStateException);

        // A single ACTION_DOWN at (0, 0) serves as both fling events.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MyGestureListener gestures = new MyGestureListener();
        assertFalse(gestures.onDown(e));
        assertTrue(gestures.onFling(e, e, 1, 1));
    }
}
