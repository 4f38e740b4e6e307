package com.drarivex.shared.engine.requests;

import android.graphics.Bitmap;

import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

/**
 * A {@link com.drarivex.shared.engine.requests.BitmapRequest} that modifies the provided URL to request a native
 * CMS image resize.
 *
 * @see ParamStringUtils#createParamUrl(String, int, com.drarivex.shared.engine.ParamStringUtils.ImageRatio)
 */
public class CmsBitmapRequest extends BitmapRequest
{
	/**
	 * The URL as given by the caller, before the resize parameters are added; the superclass holds
	 * the modified URL.
	 */
	private final String mParamUrl;
	private final int mWidth;

	public CmsBitmapRequest(String paramUrl, int width, ParamStringUtils.ImageRatio ratio,
		Parser<Bitmap> parser, ServerRequest.ServerRequestListener<Bitmap> listener, Http.CacheMode cacheMode)
	{
		// The superclass requests the URL built from paramUrl, width and ratio, not paramUrl
		// itself.
		super(ParamStringUtils.createParamUrl(paramUrl, width, ratio), cacheMode, parser, listener);
		mParamUrl = paramUrl;
		mWidth = width;
	}

	public String getParamUrl()
	{
		return mParamUrl;
	}

	public int getWidth()
	{
		return mWidth;
	}
}
