/*
 * Holds one video to play, either main content or an advert, together with the tracking URLs to
 * ping at its playback stages. Callers invoke the send methods as playback reaches start,
 * midpoint, completion, a click or a failure, and each URL becomes a java.net.URL handed to a new
 * SendTrackingTask.
 */
package com.drarivex.core.ui.utils;

import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideoItem
{
	public boolean isAd = false;
	/**
	 * These defaults describe main content; an ad is expected to set isAd to true and allowSeek to
	 * false.
	 */
	public boolean allowSeek = true;
	public boolean hasFailed = false;
	public String url;
	public String duration;
	public String adTitle;
	public String clickThruURL;
	public String clickTrackingURL;
	public List<String> impressionItvURLs = new ArrayList<String>();
	public List<String> impression3rdPartyURLs = new ArrayList<String>();
	public List<String> trackStartURLs = new ArrayList<String>();
	public List<String> trackMidpointURLs = new ArrayList<String>();
	/**
	 * Set by sendMidpointTracking so a caller can check it before sending again; nothing in this
	 * class reads it.
	 */
	public boolean midpointSent = false;
	public List<String> trackCompleteURLs = new ArrayList<String>();
	public List<String> trackFullScreenURLs = new ArrayList<String>();
	public List<String> trackFailedURLs = new ArrayList<String>();
	
	public void sendStartTracking()
	{
		if (!isAd)
		{
			AppAnalytics.getInstance().mainVideoImpression(url);
		}
		else
		{
			AppAnalytics.getInstance().advertVideoImpression();
		}
		
		// The lists go out in this order: impressions, start, third-party impressions, then
		// fullscreen.
		sendTrackingURLs(impressionItvURLs);
		sendTrackingURLs(trackStartURLs);
		sendTrackingURLs(impression3rdPartyURLs);
		sendTrackingURLs(trackFullScreenURLs);
	}
	
	public void sendMidpointTracking()
	{
		midpointSent = true;
		sendTrackingURLs(trackMidpointURLs);
	}
	
	public void sendCompleteTracking()
	{
		sendTrackingURLs(trackCompleteURLs);
	}
	
	public void sendClickTracking()
	{
		sendTrackURL(clickTrackingURL);
	}
	
	public void sendFailedTracking()
	{
		sendTrackingURLs(trackFailedURLs);
	}
	
	private void sendTrackingURLs(List<String> trackingURLs)
	{
		for (String trackingURL : trackingURLs)
		{
			sendTrackURL(trackingURL);
		}
	}
	
	/**
	 * A null or malformed string makes the URL constructor throw, which leaves sendTrackingURL
	 * null so nothing is sent; this also covers an unset clickTrackingURL.
	 */
	private void sendTrackURL(String trackingURL)
	{
		URL sendTrackingURL = null;
		try
		{
			sendTrackingURL = new URL(trackingURL);
		}
		catch (MalformedURLException e)
		{
			// invalid URLs are not sent
		}
		if (sendTrackingURL != null)
		{
			new SendTrackingTask().execute(sendTrackingURL);
		}
	}
}
