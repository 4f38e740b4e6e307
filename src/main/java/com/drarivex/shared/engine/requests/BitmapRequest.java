package com.drarivex.shared.engine.requests;

import android.graphics.Bitmap;

import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

/**
 * Fetches an image; the given parser decodes the body into a Bitmap.
 */
public class BitmapRequest extends ServerRequest<Bitmap>
{
	public BitmapRequest(String url, Http.CacheMode cacheMode, Parser<Bitmap> parser, ServerRequest.ServerRequestListener<Bitmap> listener)
	{
		super(url, cacheMode, parser, listener);
	}
}
