/*
 * Hosts the website in a WebView and ties it to the device: network state, native Google sign-in
 * and popup windows. init builds the page, and only updateOnlineStatus calls it, when it finds a
 * connected network. That check runs on connectivity and local broadcasts, or directly when
 * registering the receiver fails. Links in the main page pass through shouldOverride, which starts
 * Google sign-in, hands mailto links to another app or flushes cookies. A window.open from the
 * page gets a popup WebView whose non-Facebook links close it and open in the browser. Google ID
 * tokens are posted back to the site as form data.
 */
package ro.talmetro.app;

import a.L;
import a.U;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@SuppressWarnings({"MismatchedReadAndWriteOfArray", "Convert2Lambda", "Convert2Diamond"})
public class MainActivity extends AppCompatActivity {
	
	private static final String TAG = MainActivity.class.getSimpleName();

	private static final String SITE_URL = "https://www.playsite.example/";
	// The patterns are matched as substrings of the lowercased URL, so they must stay lower case.
	private static final String WELCOME_PATTERN = "/welcome";
	// Checked only for links inside the popup window.
	private static final String FB_LOGIN_PATTERN = ".facebook.com/";
	private static final String GOOGLE_LOGIN_PATTERN = "/auth/google";
	private static final String MAILTO_PATTERN = "mailto:";
	private static final String REGISTRATION_COMPLETE = "registrationComplete";

	// Receives the Google ID token as a POST from loginByGSI.
	private static final String GOOGLE_USER_LOGIN_URL = SITE_URL+"auth/google/token";


	// Popup made by onCreateWindow. It is meaningful only while isNewWindowCreated is true, and
	// closeNewWindow destroys it.
	private WebView newWinWebView;
	private GoogleSignInClient signInClient;
	private ActivityResultLauncher<Intent> startForResult;
	private Context ctx;
	private WebView webView;
	private LinearLayout fbLoginLinLay;
	private RelativeLayout fbLoginRelLay;
	// Set by init, so online results after the first do not rebuild the page.
	private boolean isInited = false;
	// The offline dialog last shown. isAlertVisible tells hideOfflineMessage whether it still has
	// to be dismissed.
	private AlertDialog alert = null;
	private boolean isAlertVisible = false;
	// Created anew in each onStart. The same instance serves system connectivity broadcasts and
	// local REGISTRATION_COMPLETE broadcasts, and each broadcast re-runs updateOnlineStatus.
	private BroadcastReceiver receiver;
	// Stops onResume from registering the local receiver twice.
	private boolean isReceiverRegistered;
	private MyChromeClient chromeClient;
	// True while the popup exists. It makes the back key do nothing and lets closeNewWindow act.
	private boolean isNewWindowCreated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Found here so that saving and restoring the history work before the page is built. The
		// saved history is restored in onRestoreInstanceState.
		webView = findViewById(R.id.webView);
		initOnCreate();
		// createGSI registers the activity result launcher, which AndroidX requires before the
		// activity is started, so it belongs in onCreate.
		createGSI();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start registers a new connectivity receiver and onStop unregisters it, keeping the
		// two paired.
		initReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onStart, so the local registration uses the receiver just created there.
		registerReceiver();
	}

	@Override
	protected void onPause() {
		unregisterReceiver();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Context.unregisterReceiver throws if the receiver was never registered, e.g. when
		// initReceiver failed. stopReceiver catches that.
		stopReceiver();
	}

	/**
	 * Back Button Handler
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a popup is open, back is consumed and does nothing; the popup closes only through
		// the toolbar button or the page closing the window. Otherwise back first leaves
		// fullscreen, then walks the WebView history. It finishes the activity when there is no
		// history or the page was never rendered, leaving chromeClient null.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!isNewWindowCreated) {
				if (chromeClient != null) {
					if (chromeClient.isFullscreen()) {
						chromeClient.closeFullscreen();
					} else if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
				} else {
					finish();
				}
			}
			return(true);

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView back/forward list in the bundle. onRestoreInstanceState puts it back.
		webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}

	private void initOnCreate() {
		try {
			// Gives U the activity that its Activity-less showErrAlert overloads need.
			U.init(this);
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void initReceiver() {
		try {
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateOnlineStatus();
				}
			};
			registerReceiver(receiver, filter);
		} catch (Exception e) {
			// If registration throws, the status is checked once directly, so the page can still
			// load or the offline dialog can appear.
			updateOnlineStatus();
		}
	}

	private void registerReceiver() {
		try {
			if (!isReceiverRegistered) {
				LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(REGISTRATION_COMPLETE));
				isReceiverRegistered = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterReceiver(){
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			// Clearing the flag lets the next onResume register again.
			isReceiverRegistered = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopReceiver() {
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateOnlineStatus() {
		// Any failure while querying leaves isOnline false, which shows the offline dialog.
		boolean isOnline = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo nfo = connectivityManager.getActiveNetworkInfo();
				if (nfo != null) {
					if (nfo.isConnected()) {
						isOnline = true;
						// Only cellular connections get the speed check. Wi-Fi and other types
						// pass.
						if (nfo.getType() == ConnectivityManager.TYPE_MOBILE) {
							checkMinimalNetworkRequirements(nfo);
						}
					}
				}
			}
		} catch (Exception ignored) {}
		if (isOnline) {
			hideOfflineMessage();
			// Only the first online result builds the page. Later ones just hide the offline
			// dialog.
			if (!isInited) init();
		} else {
			showOfflineMessage();
		}
	}

	private void checkMinimalNetworkRequirements(NetworkInfo nfo) {
		int netType = nfo.getSubtype();
		// A listed subtype only warns, and the page still loads. The warning goes through U and
		// appears again on each connectivity update while on such a network.
		if (netType == TelephonyManager.NETWORK_TYPE_1xRTT ||
				netType == TelephonyManager.NETWORK_TYPE_CDMA ||
				netType == TelephonyManager.NETWORK_TYPE_EDGE ||
				netType == TelephonyManager.NETWORK_TYPE_UNKNOWN ||
				netType == TelephonyManager.NETWORK_TYPE_GPRS ||
				netType == TelephonyManager.NETWORK_TYPE_IDEN ) {
			U.showErrAlert(R.string.app_network_type_too_slow);
		}
	}

	private void showOfflineMessage() {
		try {
			// A dialog from an earlier offline update is dismissed, so only one stays on screen.
			hideOfflineMessage();
			AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
			alert.setTitle(R.string.app_offline_title);
			alert.setMessage(R.string.app_offline_message);
			// Try again re-runs the check. Still offline shows a fresh dialog; online hides it and
			// builds the page if needed.
			alert.setPositiveButton(R.string.app_offline_try_button, (dialog, whichButton) -> updateOnlineStatus());
			alert.setNegativeButton(R.string.app_offline_exit_button, (dialog, whichButton) -> finish());
			// Not cancelable, so the user must retry or exit.
			alert.setCancelable(false);
			this.alert = alert.create();
			this.alert.show();
			isAlertVisible = true;
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void hideOfflineMessage() {
		// The flag is cleared before dismissing, so repeated calls dismiss only once.
		if (isAlertVisible) {
			isAlertVisible = false;
			if (alert != null) {
				alert.dismiss();
			}
		}
	}

	private void init() {
		// Set before rendering, so a broadcast arriving during render does not start a second
		// build.
		isInited = true;

		// The toolbar back button closes the popup window.
		findViewById(R.id.toolbarBackBtnLay).setOnClickListener(v -> closeNewWindow());

		render();
	}

	private void render() {
		try {
			ctx = getApplicationContext();
			CookieManager.getInstance().setAcceptCookie(true);

			fbLoginLinLay = findViewById(R.id.fbLoginWebViewLinLay);
			fbLoginRelLay = findViewById(R.id.fbLoginWebViewRelLay);

			webView = findViewById(R.id.webView);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setAppCacheEnabled(true);
			// Multiple-window support plus automatic JavaScript windows route window.open to
			// onCreateWindow below instead of loading the page in place.
			webSettings.setSupportMultipleWindows(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true cancels the load in the main WebView, false lets it continue.
					return MainActivity.this.shouldOverride(url);
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					handler.cancel(); //refuse pages with SSL certificate errors
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});

			chromeClient = new MyChromeClient(this) {

				@Override
				public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
					// Set first, so the back key is ignored while the popup is up.
					isNewWindowCreated = true;
					newWinWebView = new WebView(ctx);
					newWinWebView.getSettings().setJavaScriptEnabled(true);
					// The popup itself cannot open further windows.
					newWinWebView.getSettings().setSupportMultipleWindows(false);
					newWinWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
					FrameLayout.LayoutParams newWinWebViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					newWinWebView.setLayoutParams(newWinWebViewParams);

					newWinWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							return MainActivity.this.shouldOverrideForChromeClient(url);
						}

						@Override
						public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
							handler.cancel(); //refuse pages with SSL certificate errors
						}
					});
					newWinWebView.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onCloseWindow (WebView window) {
							MainActivity.this.closeNewWindow();
						}
					});
					// The popup must be attached, handed back through WebViewTransport and the
					// message sent before the page's window.open is connected to it. Returning
					// true tells WebView a window was created.
					fbLoginRelLay.addView(newWinWebView);
					((WebView.WebViewTransport) resultMsg.obj).setWebView(newWinWebView);
					resultMsg.sendToTarget();
					fbLoginLinLay.setVisibility(View.VISIBLE);
					return true;
				}
			};
			webView.setWebChromeClient(chromeClient);
			// First page load, done only through init.
			webView.loadUrl(SITE_URL);

		} catch (Exception e) { e.printStackTrace(); }
	}

	private boolean shouldOverride(String url) {
		L.t("--------------------------------------");
		L.t("shouldOverride");
		L.t(url);
		String lowerUrl = url.toLowerCase();
		if (lowerUrl.contains(GOOGLE_LOGIN_PATTERN)) {
			loginGSI();
			return true;
		} else if (lowerUrl.startsWith(MAILTO_PATTERN)) {
			// mailto links go to an external app and are not loaded.
			openBrowser(url);
			return true;
		} else if (lowerUrl.contains(WELCOME_PATTERN)) {
			// The welcome page still loads, since false is returned; only its cookies are flushed.
			welcome();
		}
		return false;
	}

	// Facebook login stays in the popup window; any other link closes it and opens in the browser
	private boolean shouldOverrideForChromeClient(final String url) {
		// Facebook URLs keep loading inside the popup.
		if (url.toLowerCase().contains(FB_LOGIN_PATTERN)) {
			return false;
		}
		// The Handler uses the current thread's looper, the UI thread for WebView callbacks.
		// Posting defers closing and destroying the popup until this callback has returned, and
		// true stops the popup from loading the URL.
		Handler handler = new Handler();
		handler.post(() -> {
			closeNewWindow();
			openBrowser(url);
		});
		return true;
	}

	private void closeNewWindow() {
		L.t("closeNewWindow "+isNewWindowCreated);
		try {
			// The flag makes a second call do nothing, e.g. the toolbar button after the page
			// already closed the window.
			if (isNewWindowCreated) {
				isNewWindowCreated = false;
				fbLoginLinLay.setVisibility(View.GONE);
				fbLoginRelLay.removeView(newWinWebView);
				newWinWebView.destroy();
				U.hideAlwaysKeyboard(this);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void openBrowser(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// If no app handles the URI, the exception is caught and passed to L.ex.
			startActivity(intent);
		} catch (Exception e) {
			L.ex(e);
		}
	}

	private void createGSI() {
		// requestIdToken makes the signed-in account carry an ID token, which loginByGSI sends to
		// the site.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(Cfg.GSI_SERVER_CLIENT_ID)
				.build();
		signInClient = GoogleSignIn.getClient(this, gso);
		startForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Only RESULT_OK is handled, so a cancelled sign-in does nothing.
					switch (result.getResultCode()) {
						case Activity.RESULT_OK:
							try {
								// getResult throws ApiException when sign-in failed. The trace is
								// printed and no login is posted.
								GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(result.getData()).getResult(ApiException.class);
								MainActivity.this.loginByGSI(account.getIdToken());
							} catch (ApiException e) { e.printStackTrace(); }
							break;
					}
				});
	}

	private void loginGSI() {
		Log.i(TAG, "loginGSI");
		try {
			// The result arrives in the callback registered in createGSI.
			startForResult.launch(signInClient.getSignInIntent());
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void loginByGSI(String idToken) {
		Log.i(TAG, "loginByGSI");
		try {
			// The ID token is URL-encoded into a "token=..." body and posted from the main
			// WebView, which then shows the response.
			String token = "token="+ URLEncoder.encode(idToken, StandardCharsets.UTF_8.name());
			webView.postUrl(GOOGLE_USER_LOGIN_URL, token.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) { e.printStackTrace(); }
	}



	private void welcome() {
		Log.i(TAG, "welcome");
		try {
			// CookieManager.flush blocks while writing cookies to storage, so it runs on a new
			// thread instead of the UI thread.
			new Thread(() -> CookieManager.getInstance().flush()).start();
		} catch (Exception e) { e.printStackTrace(); }
	}
}
