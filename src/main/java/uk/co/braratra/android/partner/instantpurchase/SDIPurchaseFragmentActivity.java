/*
 * Shows a store checkout page in a WebView and relays its loading progress and special links to
 * one listener held in a static field. startActivity stores the listener, packs the release id,
 * track id and country into the intent, and starts the activity. onCreate hands those extras to a
 * new PurchaseFragment as its arguments. The fragment builds the checkout URL from them, forwards
 * page events to the listener, and intercepts links under the purchase endpoint, either to close
 * the activity or to pass downloads to the listener.
 */
package uk.co.braratra.android.partner.instantpurchase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.braratra.android.sdk.core.SDIConstants;

/**
 * Hosts the store's checkout page for one track of one release in a WebView. The purchase itself
 * happens entirely on the store's pages; this activity only shows them and reports their progress
 * to the SDIPurchaseListener given to startActivity. The checkout signals through links under
 * SDIConstants.ENDPOINT_PURCHASE: "/close" ends the activity, "/download/track" and
 * "/download/release" offer downloads to the listener.
 */
public class SDIPurchaseFragmentActivity extends FragmentActivity {

    /**
     * Intent extra keys; the fragment reads the same keys back from its arguments, because
     * onCreate passes the intent's extras through unchanged.
     */
    private static final String EXTRA_RELEASE_ID = "extra_release_id";
    private static final String EXTRA_TRACK_ID = "extra_track_id";
    private static final String EXTRA_COUNTRY = "extra_country";

    /**
     * handleUrl matches these by prefix, so a query string or further path after them still
     * matches; the close link is checked first.
     */
    private static final String URL_CLOSE = SDIConstants.ENDPOINT_PURCHASE + "/close";
    private static final String URL_DOWNLOAD_TRACK = SDIConstants.ENDPOINT_PURCHASE + "/download/track";
    private static final String URL_DOWNLOAD_RELEASE = SDIConstants.ENDPOINT_PURCHASE + "/download/release";

    /**
     * The listener of the checkout being shown; may be null.
     */
    private static SDIPurchaseListener sListener;

    public static void startActivity(Activity activity, long releaseId, long trackId, SDIPurchaseListener listener, String country) {
        // The listener is stored statically before the activity exists, so a later call replaces
        // the listener that any checkout already open reports to.
        sListener = listener;
        final Intent intent = new Intent(activity, SDIPurchaseFragmentActivity.class);
        intent.putExtra(EXTRA_RELEASE_ID, releaseId);
        intent.putExtra(EXTRA_TRACK_ID, trackId);
        intent.putExtra(EXTRA_COUNTRY, country);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdi_purchase_activity);
        // Only on a fresh start; after recreation the fragment manager restores the fragment with
        // its arguments, and adding another would stack a second checkout.
        if (savedInstanceState == null) {
            final PurchaseFragment fragment = new PurchaseFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sdi__purchase_fragment, fragment)
                    .commit();
        }
    }

    /**
     * The checkout page for the release and track in its arguments.
     */
    public static class PurchaseFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.sdi_purchase_fragment, container, false);
            final WebView webView = (WebView) view.findViewById(R.id.sdi__purchase_webview);
            webView.getSettings().setJavaScriptEnabled(true);
            // Each callback checks sListener for null, because startActivity may be given none.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (sListener != null) {
                        sListener.onProgressChanged(newProgress);
                    }
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (sListener != null) {
                        sListener.onPageStartedLoading();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (sListener != null) {
                        sListener.onPageFinishedLoading();
                    }
                }

                // Returning true stops the WebView from loading the link itself; false lets it
                // navigate as usual.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }
            });

            final Bundle args = getArguments();
            // For example releaseId 12, trackId 34 and country GB give ENDPOINT_PURCHASE +
            // "?releaseId=12&trackId=34&country=GB"; an id missing from the arguments reads as 0.
            final String url = SDIConstants.ENDPOINT_PURCHASE
                    + "?releaseId=" + args.getLong(EXTRA_RELEASE_ID)
                    + "&trackId=" + args.getLong(EXTRA_TRACK_ID)
                    + "&country=" + Uri.encode(args.getString(EXTRA_COUNTRY));
            webView.loadUrl(url);
            return view;
        }

        /**
         * @return true when the link was handled here rather than loaded in the WebView
         */
        private boolean handleUrl(String url) {
            // Closing reports to the listener before finishing the activity, and closes even when
            // there is no listener.
            if (url.startsWith(URL_CLOSE)) {
                if (sListener != null) {
                    sListener.onFinishAndClose();
                }
                getActivity().finish();
                return true;
            }
            // A download link is only kept from the WebView when a listener exists and returns
            // true; otherwise the WebView loads the link itself.
            if (url.startsWith(URL_DOWNLOAD_TRACK)) {
                return sListener != null && sListener.onDownloadTrack(Uri.parse(url));
            }
            if (url.startsWith(URL_DOWNLOAD_RELEASE)) {
                return sListener != null && sListener.onDownloadRelease(Uri.parse(url));
            }
            return false;
        }
    }
}
