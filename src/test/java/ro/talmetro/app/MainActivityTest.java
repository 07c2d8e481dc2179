/*
 * Robolectric tests for MainActivity: connectivity-driven page loading, offline and slow-network
 * alerts, link routing in the WebViewClient, posting a Google sign-in token, popup windows, the
 * back key, fullscreen video and recreation. The helpers give the required order: network sets the
 * active NetworkInfo on the application's ConnectivityManager, start builds the activity, and
 * connectivityUpdate sends the connectivity broadcast and drains the main looper; the page only
 * appears after such a broadcast. PostShadow is installed for every WebView so postUrl can be
 * checked. Dialogs are read through ShadowDialog's latest dialog, and shadowed ConnectivityManager
 * state is shared across activity recreation.
 */
package ro.talmetro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import a.U;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PostShadow.class)
public class MainActivityTest {

    /**
     * The page URL expected to load; paths such as "games" and "auth/google" are appended directly
     * after its trailing slash.
     */
    private static final String SITE_URL = "https://www.playsite.example/";

    /** Records WebView.postUrl, which Robolectric's WebView does not. */
    @Implements(WebView.class)
    public static class PostShadow extends ShadowWebView {
        /**
         * Package-private so tests read the last posted URL and body directly; both stay null
         * until postUrl runs.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * Kept so tests can drive lifecycle steps such as recreate, pause, stop and saveInstanceState.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity act;

    /** type -1 is no network. */
    private void network(int type, int subtype) {
        // The application's service, not the activity's, so the network state set here persists
        // when the activity is recreated.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; otherwise a connected, available network of
        // the given type and subtype, e.g. TYPE_MOBILE with NETWORK_TYPE_EDGE.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private void start(int type, int subtype) {
        network(type, subtype);
        // setup runs create, start and resume; the network must already be set, though no page
        // loads until connectivityUpdate.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
    }

    /** What the system sends when connectivity changes. */
    private void connectivityUpdate() {
        act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast delivery is queued on the main looper; idling runs the receiver before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startOnline() {
        start(ConnectivityManager.TYPE_WIFI, 0);
        connectivityUpdate();
    }

    private WebView web() {
        return act.findViewById(R.id.webView);
    }

    private WebViewClient client() {
        // Looked up each time, so tests can compare client instances across connectivity updates.
        return shadowOf(web()).getWebViewClient();
    }

    private MyChromeClient chrome() {
        return (MyChromeClient) shadowOf(web()).getWebChromeClient();
    }

    private boolean back() {
        // Calls onKeyDown directly; the result tells whether the activity consumed the key.
        return act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private WebView openPopup() {
        // Mimics what a WebView does for window.open: a transport wrapped in a Message bound to a
        // main-looper Handler, which onCreateWindow must fill with the new WebView and accept by
        // returning true.
        WebView.WebViewTransport transport = web().new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = transport;
        assertTrue(chrome().onCreateWindow(web(), false, true, msg));
        return transport.getWebView();
    }

    private int popupVisibility() {
        return act.findViewById(R.id.fbLoginWebViewLinLay).getVisibility();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Context owner(Dialog dialog) {
        Context c = dialog.getContext();
        while (!(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startSetsUpLayoutHelpersAndReceiverButWaitsForConnectivity() {
        start(ConnectivityManager.TYPE_WIFI, 0);
        assertNull(shadowOf(web()).getLastLoadedUrl());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
        // Only a string id is passed, so the activity must have made itself the host for such
        // alerts during setup.
        U.showErrAlert(R.string.app_offline_title);
        assertSame(act, owner(latestDialog()));
    }

    @Test
    public void onlineUpdateHidesOfflineDialogAndBuildsThePageOnce() {
        start(-1, 0);
        connectivityUpdate();
        Dialog offline = latestDialog();
        network(ConnectivityManager.TYPE_WIFI, 0);
        connectivityUpdate();
        assertFalse(offline.isShowing());
        assertEquals(SITE_URL, shadowOf(web()).getLastLoadedUrl());
        assertTrue(web().getSettings().getJavaScriptEnabled());
        assertTrue(web().getSettings().getDomStorageEnabled());
        assertTrue(web().getSettings().supportMultipleWindows());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(act.findViewById(R.id.toolbarBackBtnLay).hasOnClickListeners());
        WebViewClient first = client();
        // A second online broadcast must keep the same client, showing the page is built only
        // once.
        connectivityUpdate();
        assertSame(first, client());
    }

    @Test
    public void offlineDialogRetriesAndExits() {
        start(-1, 0);
        connectivityUpdate();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so only the buttons can leave the offline dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(act.getString(R.string.app_offline_title), text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(act.getString(R.string.app_offline_message), text(dialog, android.R.id.message));
        // Retrying while still offline shows a fresh dialog rather than reusing the old one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = latestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertFalse(act.isFinishing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.isFinishing());
        // Exiting finishes the activity without ever loading the page.
        assertNull(shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void slowMobileNetworkAlertsButFastOneDoesNot() {
        start(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        connectivityUpdate();
        // Asserts no dialog of any kind appeared for LTE, not only the slow-network one.
        assertNull(ShadowDialog.getLatestDialog());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        connectivityUpdate();
        assertEquals(act.getString(R.string.app_network_type_too_slow), text(latestDialog(), android.R.id.message));
        // The slow-network alert is only a warning; the page still loads.
        assertEquals(SITE_URL, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedAndSslErrorsRefused() {
        startOnline();
        ShadowActivity shadow = shadowOf(act);
        // mailto links leave the WebView as an ACTION_VIEW intent and return true.
        assertTrue(client().shouldOverrideUrlLoading(web(), "mailto:a@b.example"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:a@b.example", mail.getDataString());
        // Paths on the site itself return false so the WebView loads them.
        assertFalse(client().shouldOverrideUrlLoading(web(), SITE_URL + "welcome"));
        assertFalse(client().shouldOverrideUrlLoading(web(), SITE_URL + "games"));
        assertNull(shadow.getNextStartedActivity());
        // Matching ignores case and a query string: "AUTH/GOOGLE?x=1" still starts the sign-in
        // activity for a result.
        assertTrue(client().shouldOverrideUrlLoading(web(), SITE_URL + "AUTH/GOOGLE?x=1"));
        assertNotNull(shadow.getNextStartedActivityForResult());
        boolean[] cancelled = {false};
        client().onReceivedSslError(web(), new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void googleSignInPostsTheTokenOnlyWhenOk() throws Exception {
        startOnline();
        client().shouldOverrideUrlLoading(web(), SITE_URL + "auth/google");
        ShadowActivity.IntentForResult signIn = shadowOf(act).getNextStartedActivityForResult();
        PostShadow page = Shadow.extract(web());
        // A cancelled result must post nothing.
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertNull(page.postedUrl);
        GoogleSignInAccount account = GoogleSignInAccount.zab(
                "{\"tokenId\":\"a+b\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"x\"}");
        // The account travels in the result intent's "googleSignInAccount" extra.
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals(SITE_URL + "auth/google/token", page.postedUrl);
        // The body is form-encoded, so '+' in the token becomes %2B; "a+b" becomes "token=a%2Bb".
        assertEquals("token=a%2Bb", new String(page.postedData, "UTF-8"));
    }

    @Test
    public void popupKeepsFacebookAndClosesOnOtherLinksBackButtonAndWindowClose() {
        startOnline();
        // The popup WebView lands in fbLoginWebViewRelLay, while visibility is read from
        // fbLoginWebViewLinLay.
        ViewGroup holder = act.findViewById(R.id.fbLoginWebViewRelLay);
        WebView popup = openPopup();
        assertSame(holder, popup.getParent());
        assertEquals(View.VISIBLE, popupVisibility());
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // The m.facebook.com login page stays in the popup; any other host returns true.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, "https://m.facebook.com/login"));
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "https://other.example/x"));
        // Closing after an outside link is posted to the main looper, so it is idled before
        // checking that the popup is hidden and removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, popupVisibility());
        assertEquals(0, holder.getChildCount());
        assertEquals("https://other.example/x", shadowOf(act).getNextStartedActivity().getDataString());

        openPopup();
        // The toolbar back button closes an open popup as well.
        act.findViewById(R.id.toolbarBackBtnLay).performClick();
        assertEquals(View.GONE, popupVisibility());

        popup = openPopup();
        // The page calling window.close reaches the popup's own chrome client, which must hide and
        // detach it.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(View.GONE, popupVisibility());
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void backKeyLeavesFullscreenThenGoesBackThenFinishesButNotWithPopup() {
        startOnline();
        openPopup();
        // With a popup open the back key is consumed, but neither finishes the activity nor hides
        // the popup.
        assertTrue(back());
        assertFalse(act.isFinishing());
        assertEquals(View.VISIBLE, popupVisibility());
        act.findViewById(R.id.toolbarBackBtnLay).performClick();

        int[] hidden = {0};
        chrome().onShowCustomView(new View(act), () -> hidden[0]++);
        shadowOf(web()).pushEntryToHistory(SITE_URL);
        shadowOf(web()).pushEntryToHistory(SITE_URL + "games");
        // In fullscreen the back key only fires the custom-view callback; history is not touched.
        back();
        assertEquals(1, hidden[0]);
        assertEquals(0, shadowOf(web()).getGoBackInvocations());
        // The callback above only counts, so fullscreen state is cleared explicitly before the
        // next back.
        chrome().onHideCustomView();

        // With two history entries, back goes back once; afterwards nothing is left, so the next
        // back finishes.
        back();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(act.isFinishing());
        back();
        assertTrue(act.isFinishing());
    }

    @Test
    public void fullscreenVideoFillsDecorViewAndRestores() {
        startOnline();
        MyChromeClient chrome = chrome();
        FrameLayout decor = (FrameLayout) act.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Orientation set before fullscreen; it must come back after hiding, even though it is
        // changed in between.
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // No poster is offered outside fullscreen.
        assertNull(chrome.getDefaultVideoPoster());

        View video = new View(act);
        int[] hidden = {0};
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(decor, video.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
        int hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masks just the two flags so other system UI bits may differ.
        assertEquals(hide, decor.getSystemUiVisibility() & hide);
        Bitmap poster = chrome.getDefaultVideoPoster();
        Bitmap expected = BitmapFactory.decodeResource(act.getResources(), R.drawable.video_poster);
        assertEquals(expected.getWidth(), poster.getWidth());
        assertEquals(expected.getHeight(), poster.getHeight());

        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(flags, decor.getSystemUiVisibility());
        // Hiding restores the orientation saved at show time (landscape), overriding the portrait
        // set while fullscreen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
        assertEquals(1, hidden[0]);
        assertFalse(chrome.isFullscreen());
        assertNull(chrome.getDefaultVideoPoster());

        chrome.onShowCustomView(video, () -> hidden[0]++);
        View second = new View(act);
        // A second show while already fullscreen ends both views: neither stays attached and both
        // callbacks fire, so the count goes from 1 to 3.
        chrome.onShowCustomView(second, () -> hidden[0]++);
        assertNull(video.getParent());
        assertNull(second.getParent());
        assertEquals(3, hidden[0]);
    }

    @Test
    public void recreationRestoresHistoryAndAlertsOnTheNewActivity() {
        startOnline();
        shadowOf(web()).pushEntryToHistory(SITE_URL);
        shadowOf(web()).pushEntryToHistory(SITE_URL + "games");
        act = controller.recreate().get();
        // Back history must survive recreation through the saved instance state.
        assertTrue(web().canGoBack());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        connectivityUpdate();
        assertEquals(SITE_URL, shadowOf(web()).getLastLoadedUrl());
        // Alerts raised after recreation must be shown by the new activity instance, not the
        // destroyed one.
        assertSame(act, owner(latestDialog()));
    }

    @Test
    public void stopAndSaveBeforeThePageIsBuiltThenBackFinishes() {
        start(-1, 0);
        // Pausing, stopping and saving state while offline and before the page exists must not
        // throw; back is then still consumed and finishes.
        controller.pause().stop().saveInstanceState(new Bundle());
        assertTrue(back());
        assertTrue(act.isFinishing());
    }
}
