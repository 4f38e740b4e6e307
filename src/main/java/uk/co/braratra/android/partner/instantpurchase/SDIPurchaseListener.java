/*
 * Callbacks reporting page-load progress, start and finish, requests to download a track or
 * release, and a finish-and-close signal.
 */
package uk.co.braratra.android.partner.instantpurchase;

import android.net.Uri;

public interface SDIPurchaseListener {

    void onProgressChanged(int progress);

    void onPageStartedLoading();

    void onPageFinishedLoading();

    boolean onDownloadTrack(Uri trackUri);

    boolean onDownloadRelease(Uri releaseUri);

    void onFinishAndClose();
}
