/*
 * Shows web page video in full screen by laying the page's custom view over the activity's whole
 * window, hiding the system bars, and later restoring the saved bar flags and orientation.
 * onShowCustomView saves that state and the callback, and onHideCustomView puts it back and clears
 * it. The activity can use isFullscreen and closeFullscreen to check for full screen or leave it.
 */
package ro.talmetro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class MyChromeClient extends WebChromeClient {
    private Activity act;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;
    private int mOriginalSystemUiVisibility;
    private boolean isFullscreenActive = false;

    MyChromeClient(Activity act) {
        this.act = act;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // The poster bitmap is given only while a custom view is attached; otherwise null is
        // returned.
        if (mCustomView == null) {
            return null;
        }
        return BitmapFactory.decodeResource(act.getApplicationContext().getResources(), R.drawable.video_poster);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second show request while one is active tears the current view down; the new view is
        // not attached, and its callback is told so.
        if (mCustomView != null) {
            onHideCustomView();
            callback.onCustomViewHidden();
            return;
        }
        // The decor view is cast to FrameLayout and the custom view is added to it with
        // MATCH_PARENT, so the video covers the whole window.
        FrameLayout decorView = (FrameLayout)this.act.getWindow().getDecorView();
        mCustomView = view;
        // Both values are saved before the flags change below, so onHideCustomView can restore
        // them.
        mOriginalSystemUiVisibility = decorView.getSystemUiVisibility();
        mOriginalOrientation = act.getRequestedOrientation();
        mCustomViewCallback = callback;
        decorView.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hide system bars with immersive mode while the custom view is shown
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        isFullscreenActive = true;
    }

    @Override
    public void onHideCustomView() {
        FrameLayout decorView = (FrameLayout)act.getWindow().getDecorView();
        decorView.removeView(mCustomView);
        mCustomView = null;
        decorView.setSystemUiVisibility(mOriginalSystemUiVisibility);
        act.setRequestedOrientation(mOriginalOrientation);
        // The callback is cleared after the web content is notified, so a later closeFullscreen
        // does nothing.
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
        isFullscreenActive = false;
    }

    boolean isFullscreen() {
        return isFullscreenActive;
    }

    void closeFullscreen() {
        // Only notifies the web content through the saved callback and does nothing when no
        // callback is held.
        if (mCustomViewCallback != null) mCustomViewCallback.onCustomViewHidden();
    }
}
