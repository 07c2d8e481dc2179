package ro.talmetro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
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
        // Returns null while no custom view is shown, so the poster bitmap is decoded only during
        // fullscreen playback.
        if (mCustomView == null) {
            return null;
        }
        return BitmapFactory.decodeResource(act.getApplicationContext().getResources(), 2130837573);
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
        FrameLayout decorView = (FrameLayout)this.act.getWindow().getDecorView();
        mCustomView = view;
        // Saved before the view is added and flags change, so hiding can restore them.
        mOriginalSystemUiVisibility = decorView.getSystemUiVisibility();
        mOriginalOrientation = act.getRequestedOrientation();
        mCustomViewCallback = callback;
        // -1 is MATCH_PARENT, so the view fills the decor view.
        decorView.addView(mCustomView, new FrameLayout.LayoutParams(-1, -1));
        // Hide system bars with immersive sticky mode while the custom view is shown
        decorView.setSystemUiVisibility(3846);
        isFullscreenActive = true;
    }

    @Override
    public void onHideCustomView() {
        FrameLayout decorView = (FrameLayout)act.getWindow().getDecorView();
        decorView.removeView(mCustomView);
        mCustomView = null;
        decorView.setSystemUiVisibility(mOriginalSystemUiVisibility);
        act.setRequestedOrientation(mOriginalOrientation);
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
        isFullscreenActive = false;
    }

    boolean isFullscreen() {
        return isFullscreenActive;
    }

    void closeFullscreen() {
        if (mCustomViewCallback != null) mCustomViewCallback.onCustomViewHidden();
    }
}
