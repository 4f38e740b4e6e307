/*
 * Posts one pending vote or value to the server with OAuth signing. The form body is built once in
 * the constructor from the EventPostPendingObject it carries. EventPostHandler later reads that
 * object back through getPostPendingObject to track retries.
 */
package com.drarivex.game.engine.requests;

import com.drarivex.game.engine.types.VoteResponseJson;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;

import java.util.ArrayList;
import java.util.Random;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventPostRequest extends OAuthServerRequest<VoteResponseJson>
{
    public static final Random rand = new Random();
    private final EventPostPendingObject mPostObject;

    public EventPostRequest(String url,
                            Http.CacheMode cacheMode,
                            EventPostPendingObject postObject,
                            CommonsHttpOAuthConsumer oauthConsumer,
                            Parser<VoteResponseJson> parser,
                            OAuthServerRequestListener<VoteResponseJson> listener)
    {
        super(url, cacheMode, oauthConsumer, parser, listener);
        mPostObject = postObject;
        // Must run after mPostObject is assigned, because it reads it. The body is fixed at
        // construction, so later changes to the pending count are not sent by this request.
        generatePostData();
    }

    protected void generatePostData()
    {
        final ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
        // Every post identifies the device by the app's unique id with an "android:" prefix.
        postData.add(new BasicNameValuePair("idtoken", "android:" + Utils.generateUniqueAppID()));
        // A vote with 3 pending votes sends count=3, while a non-vote built with value 5 sends
        // count=5.
        if( mPostObject.isVote() )
        {
            postData.add(new BasicNameValuePair("count", String.valueOf(mPostObject.getPendingVotes()) ));
        }
        else
        {
            postData.add(new BasicNameValuePair("count", String.valueOf(mPostObject.getValue()) ));
        }

        super.setPostData(postData);
    }

    public EventPostPendingObject getPostPendingObject()
    {
        return this.mPostObject;
    }
}
