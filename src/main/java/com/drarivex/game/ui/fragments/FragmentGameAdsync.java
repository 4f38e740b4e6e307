/*
 * Holds a WebView and a positioned close button that show an advert page and connect it to the
 * game server. onFinishInflate sets up the WebView, a link-intercepting client and the
 * AndroidNative script bridge, then hides the view. showAdsync later loads a URL and makes the
 * view visible. Special link schemes become intents sent through the GameAdsyncListener, or
 * OAuth-signed requests. The replies and errors come back through JSONObjectHandler to
 * doResponseReceived and doError, which call the page's apiResponse and apiError with the
 * request's uuid. The mOnAdvertHost flag is reset on each page start by comparing hosts with mUrl,
 * and it gates the bridge and the apiget and inthttp links. The owner must set the listener and
 * pass on resume, pause and destroy.
 */
package com.drarivex.game.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.drarivex.game.R;
import com.drarivex.game.engine.GameConfig;
import com.drarivex.game.engine.requests.EventListener;
import com.drarivex.game.engine.requests.JSONObjectHandler;
import com.drarivex.game.engine.requests.ResponseListener;
import com.drarivex.game.engine.types.EventJson;
import com.drarivex.game.playalong.listeners.GameAdsyncListener;
import com.drarivex.game.ui.activities.Html5Activity;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGameAdsync extends FrameLayout implements ResponseListener, EventListener {
    private WebView mWebView;
    private GameAdsyncListener mListener;
    /**
     * URL of the advert last shown, or "" after hideAdsync. isNewUrl compares against it, and its
     * host decides mOnAdvertHost.
     */
    private String mUrl = "";
    /**
     * Decides whether showCloseIfNeeded reveals the close button or hides the whole view.
     */
    private boolean mCloseable;
    /**
     * Runs the OAuth request callbacks, calling doResponseReceived or doError on this view.
     */
    private JSONObjectHandler mHandler;
    private Button mCloseButton;
    private FrameLayout mCloseLayout;
    /**
     * Base for request paths that do not start with "/", while mHost is used for paths that do.
     */
    private String mServerApiPath;
    private String mHost;
    private Context mContext;
    public Uri mImageUri;
    /**
     * Whether the page now loading is on the advert's own host. Only such a page may use the
     * native bridge and the apiget and inthttp links.
     */
    private volatile boolean mOnAdvertHost;

    public FragmentGameAdsync(Context context) {
        this(context, null, 0);
    }

    public FragmentGameAdsync(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FragmentGameAdsync(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Setup is skipped in the layout editor preview, which leaves every field except mContext
        // null.
        if (!isInEditMode()) {
            mServerApiPath = SharedConfig.getInstance().getSharedConfigJson(true).getServerApiPathUrl();
            mHost = SharedConfig.getInstance().getSharedConfigJson(true).getCurrentHostname();
            mHandler = new JSONObjectHandler();
            mHandler.setListener(this);

            mCloseLayout = (FrameLayout) findViewById(R.id.layout_close);
            mCloseButton = (Button) findViewById(R.id.btn_adsync_action_close);
            mCloseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener!=null) {
                        mListener.closeAdsyncPressed();
                    }
                }
            });

            mWebView = (WebView) findViewById(R.id.adsync_webview);
            mWebView.setBackgroundColor(0); // Transparent background
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // Remote debugging of page content is turned on only for debuggable builds.
                WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
            WebSettings websettings = mWebView.getSettings();
            websettings.setJavaScriptEnabled(true);
            websettings.setDomStorageEnabled(true);
            websettings.setDatabaseEnabled(true);
            websettings.setGeolocationEnabled(true);
            websettings.setPluginState(WebSettings.PluginState.ON);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Lets advert media start without a tap.
                websettings.setMediaPlaybackRequiresUserGesture(false);
            }

            mWebView.setWebViewClient(new WebViewClient() {
                // Every branch returns true, so the WebView never navigates on its own. Ordinary
                // links are loaded explicitly at the end, after analytics.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("inthttp://")) {
                        if (!mOnAdvertHost) {
                            return true;
                        }
                        String urlToLoadInWebview = url.replace("inthttp://", "http://");

                        Intent i = new Intent(mContext, Html5Activity.class);
                        i.putExtra(Html5Activity.EXTRA_URL, urlToLoadInWebview);
                        if (mListener != null) {
                            mListener.requestStartActivity(i);
                        }
                    } else if (url.startsWith("exthttp://")) {
                        // exthttp links open in an outside app through ACTION_VIEW with the http
                        // scheme.
                        String urlToLoadInBrowser = url.replace("exthttp://", "http://");
                        if (mListener != null) {
                            mListener.requestStartActivity(new Intent (android.content.Intent.ACTION_VIEW, Uri.parse(urlToLoadInBrowser)));
                        }
                    } else if (url.startsWith("mailto:")) {
                        // Email links go through a chooser titled with the send_email string.
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(url));
                        if (mListener != null) {
                            mListener.requestStartActivity(Intent.createChooser(emailIntent, mListener.parentActivity().getString(R.string.send_email)));
                        }
                    } else if (url.startsWith("apiget://")) {
                        if (!mOnAdvertHost) {
                            return true;
                        }
                        String urlToGet = url.replace("apiget://", "");
                        urlToGet = urlToGet.replace("userid", GameUtils.getDrarivexUserId());
                        getOAuthedUrl(urlToGet);
                    } else if (url.startsWith("https://play.google.com/store/apps/details?")) {
                        String appPackage = url.replace("https://play.google.com/store/apps/", "");
                        if (mListener != null) {
                            mListener.requestStartActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://" + appPackage)));
                        }
                    } else if (url.startsWith("http://play.google.com/store/apps/details?")) {
                        String appPackage = url.replace("http://play.google.com/store/apps/", "");
                        if (mListener != null) {
                            mListener.requestStartActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://" + appPackage)));
                        }
                    } else if (url.startsWith("market://")) {
                        if (mListener != null) {
                            mListener.requestStartActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    } else {
                        // Basic analytics
                        Map<String,String> params = AppAnalytics.getInstance().buildParams("advertURL", mUrl);
                        params.put("linkClicked", url);
                        AppAnalytics.getInstance().onLogEvent("AdSync: Ad Link Clicked", params);

                        // Needed because returning true cancels the WebView's own load of this
                        // link.
                        view.loadUrl(url);
                    }
                    return true;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Opaque URLs such as about:blank have a null host, which gives false.
                    String host = Uri.parse(url).getHost();
                    // Written on the UI thread and read by the bridge on the WebView's script
                    // thread, which is why the field is volatile. After hideAdsync, mUrl is "" and
                    // has no host, so no page matches.
                    mOnAdvertHost = host != null && host.equals(Uri.parse(mUrl).getHost());

                    // Basic analytics
                    Map<String,String> params = AppAnalytics.getInstance().buildParams("URL", url);
                    AppAnalytics.getInstance().onLogEvent("AdSync: Ad requested", params);

                    super.onPageStarted(view, url, favicon);
                }

                public void onPageFinished(WebView view, String url) {
                    // Basic analytics
                    Map<String,String> params = AppAnalytics.getInstance().buildParams("URL", url);
                    AppAnalytics.getInstance().onLogEvent("AdSync: Ad finished load", params);

                    super.onPageFinished(view,url);
                }

                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Basic analytics
                    Map<String,String> params = AppAnalytics.getInstance().buildParams("URL", failingUrl);
                    params.put("error", description);
                    AppAnalytics.getInstance().onLogEvent("AdSync: Ad failed load", params);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

            });
            // Page scripts call this as AndroidNative.postApiData(url, json).
            mWebView.addJavascriptInterface(new JavaScriptHandler(this), "AndroidNative");

            // Starting hidden with mUrl cleared makes the first showAdsync count as a new URL.
            hideAdsync();
        }
    }
    public void setListener(GameAdsyncListener listener) {
        mListener = listener;
    }

    /**
     * position must not be null, because equals is called on it. An empty closeText falls back to
     * the game config's default label.
     */
    public void setPopupDetails(String url, boolean closeable, String position, String closeText, int distance) {
        mCloseable = closeable;
        mUrl = url;

        // The button stays hidden until showCloseIfNeeded runs.
        mCloseButton.setVisibility(View.GONE);

        if (closeText!=null && !closeText.isEmpty()) {
            mCloseButton.setText(closeText);
        } else {
            mCloseButton.setText(GameConfig.getInstance().getGameConfigJson().adsyncCloseButton);
        }

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mCloseLayout.getLayoutParams();
        // Codes tl, tr, bl and br pick a corner; any other value keeps the layout's current
        // gravity.
        if (position.equals("tl")) {
            p.gravity = Gravity.TOP | Gravity.LEFT;
        } else if (position.equals("tr")) {
            p.gravity = Gravity.TOP | Gravity.RIGHT;
        }else if (position.equals("bl")) {
            p.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }else if (position.equals("br")) {
            p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        mCloseLayout.setLayoutParams(p);

        // mUrl is assigned before loading because onPageStarted compares the new page's host
        // against it.
        mWebView.loadUrl(url);
    }

    public boolean isNewUrl(String url) {
        // null or a different string counts as new; an equal string lets Html5Activity skip a
        // reload.
        return (mUrl == null || !mUrl.equals(url));
    }

    public void showCloseIfNeeded() {
        // Acts only while visible. A closeable advert shows its button, and any other advert is
        // hidden and its URL cleared.
        if (isPoppedUp()) {
            if (mCloseable) {
                mCloseButton.setVisibility(View.VISIBLE);
            } else {
                hideAdsync();
            }
        }
    }

    public void showAdsync(String url, boolean closeable, String position, String closeText, int distance) {
        if (this!= null) {
            setPopupDetails(url, closeable, position, closeText, distance);
            this.setVisibility(View.VISIBLE);
        }
    }

    public void hideAdsync() {
        if (this != null) {
            this.setVisibility(View.GONE);
        }
        // Clearing the URL makes the next showAdsync of the same URL count as new.
        mUrl = "";
    }

    public boolean isPoppedUp() {
        return (this != null && this.getVisibility() == View.VISIBLE);
    }

    /**
     * Runs asynchronously; the result arrives later through mHandler.
     */
    private void getOAuthedUrl(String url) {
        OAuthServerRequestTask<JSONObject> get = new OAuthServerRequestTask<JSONObject>(mHandler);

        // Split out the url and appendage
        String uuid = "";
        String separator = SharedConfig.getInstance().getSharedConfigJson(true).htmlJsUuidSeparator;
        // Example: "path<sep>abc" sends "path" and tags the request with uuid "abc", which the
        // page gets back with the reply. split treats the separator as a regular expression.
        if (url.contains(separator)) {
            String[] splitUrl = url.split(separator);
            url = splitUrl[0];
            uuid = splitUrl[1];
        }

        String baseUrl;
        // Example: "/users/1" is sent to mHost + "/users/1", and "users/1" to mServerApiPath +
        // "users/1".
        if (url.startsWith("/")) {
            // Starts at host
            baseUrl = mHost;
        } else {
            // Use default url
            baseUrl = mServerApiPath;
        }

        OAuthServerRequest<JSONObject> getRequest =
                new OAuthServerRequest<JSONObject>(baseUrl+url, Http.CacheMode.FORCE_DONT_USE,
                        OAuthController.getInstance().Consumer(), new MyRawJSONObjectParser(), mHandler);
        getRequest.setUUID(uuid);
        get.execute(getRequest);
    }

    /**
     * Called from the script bridge. It handles the URL as getOAuthedUrl does, and also replaces
     * "userid" here because this path skips the link handler.
     */
    private void postOAuthedUrl(String url, String jsonPostData) {
        url = url.replace("userid", GameUtils.getDrarivexUserId());
        OAuthServerRequestTask<JSONObject> get = new OAuthServerRequestTask<JSONObject>(mHandler);

        // Split out the url and appendage
        String uuid = "";
        String separator = SharedConfig.getInstance().getSharedConfigJson(true).htmlJsUuidSeparator;
        if (url.contains(separator)) {
            String[] splitUrl = url.split(separator);
            url = splitUrl[0];
            uuid = splitUrl[1];
        }

        String baseUrl;
        if (url.startsWith("/")) {
            // Starts at host
            baseUrl = mHost;
        } else {
            // Use default url
            baseUrl = mServerApiPath;
        }

        OAuthServerRequest<JSONObject> postRequest =
                new OAuthServerRequest<JSONObject>(baseUrl+url, Http.CacheMode.FORCE_DONT_USE,
                        OAuthController.getInstance().Consumer(), new MyRawJSONObjectParser(), mHandler);
        postRequest.setUUID(uuid);

        // Each top-level key becomes a form field with getString's value, so {"a":1} posts a=1.
        // Invalid JSON or an empty object sends no post data.
        if (jsonPostData != null) {
            ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
            JSONObject json = null;
            try {
                json = new JSONObject(jsonPostData);
            } catch (JSONException e) {
                // Bad data
            }
            if (json != null) {
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String value = json.getString(key);
                        postData.add(new BasicNameValuePair(key, value));
                    } catch (JSONException e) {
                        // Skip values that can't be read
                    }
                }
            }

            if (!postData.isEmpty()) {
                postRequest.setPostData(postData);
            }
        }

        get.execute(postRequest);

        try {
            // Blocks the calling bridge thread until the request finishes; interruption or failure
            // is only logged.
            get.get();
        } catch(InterruptedException e) {
            Log.debug(this.getClass(), e.toString());
        } catch(ExecutionException e) {
            Log.debug(this.getClass(), e.toString());
        }
    }

    @Override
    public void doError(String uuid, int errorCode) {
        if (mWebView != null) {
            // Both uuid and errorCode reach the page as single-quoted string arguments.
            mWebView.loadUrl("javascript:apiError('" + uuid + "', '" + errorCode + "')");
        }
    }

    @Override
    public void doResponseReceived(JSONObject response, String uuid) {
        boolean cached = !(response.isNull("expires"));

        if (mWebView != null) {
            // Escape the data and pass it to the page
            String jsonObjectEscaped = getEscapedString(response.toString());
            // The status argument is always '200' on this path.
            mWebView.loadUrl("javascript:apiResponse('"+ jsonObjectEscaped +"', '"+ uuid + "', '200')");
        }
    }

    @Override
    public void activateOfflineRater(boolean over_capacity) {
    }

    @Override
    public void activateConnectionProblem() {
    }

    @Override
    public void activateSorryWeAreNotHere() {
    }

    @Override
    public void doServerUpdate(EventJson eventJson) {
        if (mWebView != null) {
            String jsonObjectEscaped = getEscapedString(eventJson.toString());
            // Server poll events are handed to the page's handleServerPoll.
            mWebView.loadUrl("javascript:handleServerPoll('" + jsonObjectEscaped + "')");
        }
    }

    private String getEscapedString(String unescapedJson) {
        // Example: {"a":"b c"} becomes {%22a%22:%22b%20c%22}, so no quote ends the single-quoted
        // script argument early.
        return unescapedJson.replace("\"","%22").replace(" ","%20").replace("'", "%27");
    }

    // Options Menu
    public boolean onAdsyncOptionsItemSelected(MenuItem item) {
        // Returns false, so the owner handles the item itself.
        return false;
    }

    public void onAdsyncBackPressed() {
        if (webViewCanGoBack()) {
            mWebView.goBack();
        }
    }

    public boolean webViewCanGoBack() {
        // Back navigation inside the web view is disabled
        return false;
    }

    public void onAdsyncDestroy() {
        if ( mWebView!=null ) {
            // Remove it from the parent first
            ViewGroup viewGroup = (ViewGroup)mWebView.getParent();
            // The WebView is detached before destroy and then set to null, so later resume, pause
            // and reply calls skip it.
            if ( viewGroup != null ) {
                viewGroup.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }

    public void onAdsyncResume() {
        if ( mWebView!=null ) {
            mWebView.onResume();
        }
    }

    public void onAdsyncPause() {
        if ( mWebView!=null ) {
            mWebView.onPause();
        }
    }

    public class JavaScriptHandler {
        FragmentGameAdsync mParent;

        public JavaScriptHandler(FragmentGameAdsync parent) {
            mParent = parent;
        }

        @JavascriptInterface
        public void postApiData(String url, String postData) {
            // Calls from pages off the advert's host are dropped without any reply.
            if (mParent.mOnAdvertHost) {
                mParent.postOAuthedUrl(url, postData);
            }
        }
    }
}
