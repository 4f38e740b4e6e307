package com.drarivex.core.ui.utils;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds a VideoItem from a VAST XML feed. Only the first Ad/InLine and its first Creative are
 * read.
 */
public class VASTFeedParser
{
	/**
	 * Always returns an item. Parse and XPath exceptions are printed and swallowed, never thrown
	 * to the caller, and the stream is not closed here.
	 */
	public VideoItem parse(InputStream inputStream)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// do not resolve external entities from the feed
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// If the parser rejects either feature, parsing still goes ahead with the factory
			// defaults.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// parser does not support these features
		}
		XPath xPath = XPathFactory.newInstance().newXPath();
		VideoItem videoItem = new VideoItem();
		// we are about to parse, so lets assume failure and rewrite after success...
		videoItem.hasFailed = true;
		try
		{
			DocumentBuilder db  = dbf.newDocumentBuilder();
			Document doc = db.parse(inputStream);
			
			// we have an advert
			videoItem.allowSeek = false;
			videoItem.isAd = true;
			
			/*
			 ** VAST tag structure DTD
			 
		<VAST>
		 [<Error>]
		 [<Ad>]
		     [<InLine>]
		        [<AdTitle>]
		        <Creatives>
		            <Creative>
		                <Linear>
		                    [<TrackingEvents>]
		                        [<Tracking event=”start” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”firstQuartile” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”midpoint” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”thirdQuartile” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”complete” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”pause” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”mute” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”unmute” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”rewind” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”resume” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”fullscreen” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”collapse” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”acceptInvitation” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”close” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”close-linear” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”skip” offset=”00:00:00″></Tracking>]
		                        [<Tracking event=”progress” offset=”00:00:00″></Tracking>]
		                    [</TrackingEvents>]
		                    [<Duration>]
		                    [<VideoClicks>]
		                        [<ClickThrough>]
		                        [<ClickTracking>]
		                    [</VideoClicks>]
		                    [<MediaFiles>]
		                        <MediaFile id="MP4_H.264_BASELINE" delivery="progressive" bitrate="800" width="624" height="352" type="video/mp4">
		                            [media file URL]
		                        </MediaFile>
		                        <MediaFile id="3GP_H.264_BASELINE" delivery="progressive" bitrate="400" width="320" height="176" type="video/3gpp">
		                            [media file URL]
		                        </MediaFile>
		                    [</MediaFiles>]
		                [</Linear>]
		            [</Creative>]
		        [</Creatives>]
		        [<Wrapper>]
		    [</InLine>]
		 [</Ad>]
		</VAST>
		
			 */
			
			// XPath statements to query data
			Node inline = (Node)xPath.compile("//Ad/InLine").evaluate(doc, XPathConstants.NODE);
			// NODE queries return the first match in document order, so any later Ads or Creatives
			// are ignored.
			videoItem.adTitle = xPath.compile("./AdTitle").evaluate(inline); // text content
			
			Node creative = (Node)xPath.compile("./Creatives/Creative").evaluate(inline, XPathConstants.NODE);

			// Get 3GP vs MP4 - depending on network connection
			Node mediafiles = (Node) xPath.compile("./Linear/MediaFiles").evaluate(creative, XPathConstants.NODE); 
			
			Node mediafile;
			// MP4 baseline is preferred on Wi-Fi and 3GP otherwise; the ids must match the feed's
			// id attribute exactly.
			if (Utils.hasWifi())
			{
				mediafile = (Node) xPath.compile("./MediaFile[@id='MP4_H.264_BASELINE']").evaluate(mediafiles, XPathConstants.NODE);
			}
			else
			{
				mediafile = (Node) xPath.compile("./MediaFile[@id='3GP_H.264_BASELINE']").evaluate(mediafiles, XPathConstants.NODE);
			}
			// If the preferred id is absent, the first MediaFile of any id is used.
			if (mediafile == null)
			{
				mediafile = (Node) xPath.compile("./MediaFile").evaluate(mediafiles, XPathConstants.NODE);
			}
			// Whitespace around the element text would otherwise end up in the URL, so it is
			// trimmed.
			videoItem.url = xPath.compile("./text()").evaluate(mediafile).trim();
			
			// STRING results are an empty string, not null, when the element is missing.
			videoItem.duration = ((String) xPath.compile("./Linear/Duration/text()").evaluate(creative, XPathConstants.STRING)).trim();
			
			videoItem.clickThruURL = ((String) xPath.compile("./Linear/VideoClicks/ClickThrough/text()").evaluate(creative, XPathConstants.STRING)).trim();
			
			videoItem.clickTrackingURL = ((String) xPath.compile("./Linear/VideoClicks/ClickTracking/text()").evaluate(creative, XPathConstants.STRING)).trim();
			
			// Every Tracking element with this event is collected, so one event can fire several
			// URLs.
			NodeList trackingEvents = (NodeList) xPath.compile("./Linear/TrackingEvents/Tracking[@event='start']").evaluate(creative, XPathConstants.NODESET);
			videoItem.trackStartURLs = extractTrackingURLs(trackingEvents);
			
			trackingEvents = (NodeList) xPath.compile("./Linear/TrackingEvents/Tracking[@event='midpoint']").evaluate(creative, XPathConstants.NODESET);
			videoItem.trackMidpointURLs = extractTrackingURLs(trackingEvents);
			
			
			trackingEvents = (NodeList) xPath.compile("./Linear/TrackingEvents/Tracking[@event='complete']").evaluate(creative, XPathConstants.NODESET);
			videoItem.trackCompleteURLs = extractTrackingURLs(trackingEvents);
			
			trackingEvents = (NodeList) xPath.compile("./Linear/TrackingEvents/Tracking[@event='fullscreen']").evaluate(creative, XPathConstants.NODESET);
			videoItem.trackFullScreenURLs = extractTrackingURLs(trackingEvents);
			
			// Error and Impression elements are read from InLine, not from the Creative.
			trackingEvents = (NodeList) xPath.compile("./Error").evaluate(inline, XPathConstants.NODESET);
			videoItem.trackFailedURLs = extractTrackingURLs(trackingEvents);
			
			// Impressions are split by their id attribute; ones with any other id, or none, are
			// not collected.
			trackingEvents = (NodeList) xPath.compile("./Impression[@id='itv']").evaluate(inline, XPathConstants.NODESET);
			videoItem.impressionItvURLs = extractTrackingURLs(trackingEvents);
			
			trackingEvents = (NodeList) xPath.compile("./Impression[@id='ThirdParty']").evaluate(inline, XPathConstants.NODESET);
			videoItem.impression3rdPartyURLs = extractTrackingURLs(trackingEvents);
			
			// We have parsed ok... if the feed held an advert to play (VAST's "no ad" answer has none)
			videoItem.hasFailed = videoItem.url.isEmpty();
		}
		catch (ParserConfigurationException e)
		{
			// The item is still returned with whatever fields were set before the failure.
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
		}
		return videoItem;
	}

	/**
	 * Returns the trimmed text of each node that parses as a URL, in document order, with
	 * duplicates kept. A null list gives an empty result, and malformed entries are logged and
	 * skipped.
	 */
	private List<String> extractTrackingURLs(NodeList trackingEvents)
	{
		List<String> result = new ArrayList<String>();
		if (trackingEvents != null)
		{
			for (int i = 0; i < trackingEvents.getLength(); i++)
			{
				Node trackingEvent = trackingEvents.item(i);
				String trackUrl = trackingEvent.getTextContent().trim();
				try
				{
					// Only the syntax and protocol are checked; nothing is fetched.
					new URL(trackUrl); // validate
					result.add(trackUrl);
				}
				catch (MalformedURLException e)
				{
					Log.error(getClass(), "Malformed tracking URL: " + trackUrl, e);
				}
			}
		}
		return result;
	}
}
