/*
 * Downloads an image from a URL and shows it, with masking inherited from MaskedImageView.
 * setImageUrl skips the URL that is already current. Otherwise requestBitmap shows the default
 * drawable, cancels any running task and starts a new parallel ServerRequestTask. onResult applies
 * a bitmap only if its URL still matches mCurrentUrl, and onRequestFinished drops the references
 * to the finished request. Losing window focus cancels a live task and marks it paused; regaining
 * focus requests the same URL again. An optional listener hears about success and errors.
 */
package com.drarivex.shared.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.BitmapRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.io.InputStream;

/**
 * A view that loads a remote image from a URL and then sets the view image to the downloaded bitmap.
 * Pauses network requests while the window has no focus and resumes them when it regains focus.
 */
@Deprecated
public class RemoteImageView extends MaskedImageView implements ServerRequest.ServerRequestListener<Bitmap>, ServerRequestTask.ServerRequestTaskListener<Bitmap>
{

    public interface RemoteImageViewListener {
        public void onLoaded();
        public void onError( Exception e );
    }

    /**
     * -1 means the layout gave no src resource; resetToDefault then clears the drawable instead of
     * showing one.
     */
    private int mDefaultDrawableResId = -1;
    private BitmapRequest mCurrentRequest;
    private String mCurrentUrl;
    /**
     * True only between a focus loss that cancelled a live task and the next focus gain.
     */
    private boolean mRequestPausedWhileNotVisible = false;
    /**
     * Restored by setImageResource and resetToDefault, because a URL containing "width=" switches
     * the view to FIT_XY.
     */
    private ScaleType mDefaultScaleType = ScaleType.FIT_CENTER;
    private RemoteImageViewListener mRemoteImageViewListener = null;
    /**
     * A non-null value is what cancelBitmapRequest takes as the sign that there is a task to
     * cancel.
     */
    private ServerRequestTask<Bitmap> mCurrentRequestTask;


    public void setListener( RemoteImageViewListener listener ) {
        mRemoteImageViewListener = listener;
    }

    public RemoteImageView( Context context ) {
        this( context, null );
    }


    public RemoteImageView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public RemoteImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        // In the layout editor both steps are skipped, so mDefaultScaleType keeps FIT_CENTER
        // there.
        if (!isInEditMode()) {
            this.init( attrs );

            // Read after the parent constructor has applied the XML scaleType, so the restored
            // default matches the layout.
            mDefaultScaleType = getScaleType();
        }
    }

    private void init( AttributeSet attrs ) {

        mDefaultDrawableResId = -1;

        // attrs is null when the view is created in code
        if (!isInEditMode() && attrs != null) {
            // Read the src attribute directly from the attribute set
            final int size = attrs.getAttributeCount();

            // The attribute name is compared without its namespace. If several match, the last one
            // wins, and a value that is not a resource reference yields -1.
            for ( int i = 0; i < size; i++ ) {
                String attributeName = attrs.getAttributeName( i );

                if ( attributeName.equals( "src" ) ) {
                    mDefaultDrawableResId = attrs.getAttributeResourceValue( i, -1 );
                }
            }
        }
    }

    public void setImageUrlWithMask( String url, int maskid ) {
        // The mask is set before the download starts, so the default drawable shown while loading
        // is masked too.
        setImageMaskResource( maskid );
        setImageUrl( url ) ;
        invalidate() ;
    }

    @Override
    public void setImageResource( int resId ) {
        // Clearing mCurrentUrl lets a later setImageUrl with the previous URL load again. It also
        // makes onResult drop a late result for that URL.
        setScaleType(mDefaultScaleType);
        mCurrentUrl = null;
        super.setImageResource( resId );
    }

    public void setImageUrl( String url ) {
        setImageUrl( url, true );
    }

    public void setImageUrl( String url, boolean resetToDefaultWhileLoading ) {
        // TextUtils.equals treats two nulls as equal, so a null URL with nothing current returns
        // here.
        if ( isCurrentUrl( url ) ) {
            Log.debug( RemoteImageView.class, "Same URL detected, not loading: " + url );
            return;
        }

        requestBitmap(url, resetToDefaultWhileLoading);
    }


    /**
     * Sets the given bitmap as the view image.
     */
    protected void onCacheResult( Bitmap cachedImage ) {
        setImageBitmap( cachedImage );
    }


    protected void requestBitmap( String url, boolean resetToDefaultWhileLoading ) {
        Log.debug( RemoteImageView.class, "Requesting image: " + url );
        // resetToDefault may go through setImageResource, which clears mCurrentUrl. Cancelling
        // afterwards drops the old task before the new one replaces the references.
        resetToDefault( resetToDefaultWhileLoading );
        cancelBitmapRequest();

        mCurrentUrl = null; // don't set now or the onRequestFinish for the cancelled request will think it is for this request
        mCurrentRequest = createBitmapRequest( url );

        mCurrentRequestTask = new ServerRequestTask<Bitmap>( this );
        mCurrentRequestTask.executeInParallel( mCurrentRequest );

        // Set last, and onResult shows a bitmap only when the request's URL equals this value.
        mCurrentUrl = url;
    }

    private void resetToDefault( boolean resetToDefaultWhileLoading ) {
        if ( resetToDefaultWhileLoading ) {
            if ( mDefaultDrawableResId != -1 )
                setImageResource( mDefaultDrawableResId );
            else {
                setScaleType( mDefaultScaleType );
                setImageDrawable( null );
            }
        }
    }


    /**
     * Decodes at full size (inSampleSize 1) into a mutable bitmap and wraps any decoding exception
     * in ParseException. decodeStream returns null for data it cannot decode, and onResult would
     * then pass null to setImageBitmap.
     */
    protected Parser<Bitmap> getParser() {
        return new Parser<Bitmap>() {

            @Override
            public Bitmap parse( InputStream inputStream, String encoding, boolean json_array ) throws ParseException {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inPurgeable = true;
                    options.inDither = false;
                    options.inInputShareable = true;
                    options.inMutable = true;

                    return BitmapFactory.decodeStream( inputStream, null, options) ;
                } catch ( Exception e ) {
                    throw new ParseException(e);
                }
            }
        };
    }


    protected BitmapRequest createBitmapRequest( String url ) {
        // Passing this view as the listener routes onResult, onError and onRequestFinished back
        // here; subclasses can override this method to build the request differently.
        return new BitmapRequest( url, Http.CacheMode.DEFAULT, this.getParser(), this );
    }


    /**
     * Returns true only when a task reference existed. Both references are cleared either way, and
     * mCurrentUrl is kept, which the focus handling relies on.
     */
    public boolean cancelBitmapRequest() {
        boolean cancelled = false;

        Log.debug( RemoteImageView.class, "Attempting cancel of " + mCurrentUrl );

        if ( mCurrentRequestTask != null ) {
            cancelled = true;
        }

        if ( cancelled ) {
            Log.debug( RemoteImageView.class, "Canceled of " + mCurrentUrl );
            mCurrentRequestTask.cancel();
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        } else {
            // clear the references anyway, but report that nothing was cancelled
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        }

        return cancelled;
    }

    @Override
    public void onWindowFocusChanged( boolean hasWindowFocus ) {

        Log.debug( RemoteImageView.class, "onWindowFocusChanged(" + hasWindowFocus + "), mCurrentRequest: " + mCurrentRequest );

        // The restart passes false, so the currently shown image stays until the new bitmap
        // arrives; mCurrentUrl still holds the URL because cancelling left it in place.
        if ( hasWindowFocus ) {
            if ( mRequestPausedWhileNotVisible ) {
                Log.debug( RemoteImageView.class, this + " resuming request for " + mCurrentUrl );
                mRequestPausedWhileNotVisible = false;
                requestBitmap( mCurrentUrl, false );
            }

        } else {

            // Only a task that was still live counts as paused. After onRequestFinished has
            // cleared the references, nothing is restarted on the next focus gain.
            boolean res = cancelBitmapRequest();

            if ( res ) {
                Log.debug( RemoteImageView.class, this + " pausing request for " + mCurrentUrl );
                mRequestPausedWhileNotVisible = true;
            }
        }

        super.onWindowFocusChanged( hasWindowFocus );
    }

    public boolean isCurrentUrl( String url ) {
        return TextUtils.equals( url, mCurrentUrl );
    }

    @Override
    public void onRequestStarted( ServerRequest< Bitmap > serverRequest ) {

    }

    @Override
    @SuppressLint("NewApi")
    public void onResult( ServerRequest< Bitmap > serverRequest, Bitmap result ) {

        BitmapRequest request = ( BitmapRequest ) serverRequest;
        String resultUrl = request.getUrl();
        if ( isCurrentUrl( resultUrl ) ) {
            // For example, a URL containing "?width=300" makes the bitmap stretch to the view
            // bounds; setImageResource or resetToDefault puts the default scale type back.
            if ( resultUrl.contains( "width=" ) ) {
                this.setScaleType( ScaleType.FIT_XY );
            }

            this.setImageBitmap( result );

            // setBackground exists from API 16; older versions use setBackgroundDrawable. Both
            // clear any background once the image is shown.
            if ( Build.VERSION.SDK_INT < 16 ) {
                setBackgroundDrawable(null);
            } else {
                setBackground(null);
            }

            if ( mRemoteImageViewListener != null ) {
                mRemoteImageViewListener.onLoaded();
            }
        }
    }

    @Override
    public void onError( ServerRequest< Bitmap > serverRequest, ErrorType errorType, Exception e ) {
        if ( mRemoteImageViewListener != null ) {
            mRemoteImageViewListener.onError( e );
        }
    }

    @Override
    public void onCancelled( ServerRequest< Bitmap > serverRequest ) {

    }

    @Override
    public void onRequestFinished( ServerRequest< Bitmap > serverRequest, Bitmap bitmap, boolean success ) {
        // The identity check keeps a callback from an older request from clearing the references
        // of the newer one.
        if ( serverRequest == mCurrentRequest ) {
            mCurrentRequest = null;
            mCurrentRequestTask = null;
        }
    }

    @Override
    public void destroy() {
        // The listener is dropped first so no callback reaches it after destroy; the parent then
        // releases the mask bitmap and paint.
        mRemoteImageViewListener = null;
        cancelBitmapRequest();
        super.destroy();
    }

}
