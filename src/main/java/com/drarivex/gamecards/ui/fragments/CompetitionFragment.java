/*
 * Shows a competition entry web form in a WebView and sends the entry through the game controller
 * instead of letting the page submit it. onCreate registers for controller callbacks and requests
 * the profile. When the profile arrives, the form URL is loaded, and onPageFinished pre-fills the
 * name and email from the profile with injected JavaScript. A navigation to a URL containing the
 * competition link is intercepted. trySubmitEntry reads and validates its query parameters and
 * calls doSubmitCompetition. The post callbacks then load the thanks page or offer a retry that
 * resubmits the stored URL.
 */
package com.drarivex.gamecards.ui.fragments;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.gamecards.R;
import com.drarivex.gamecards.engine.GameCardsConfig;
import com.drarivex.gamecards.engine.GameCardsController;
import com.drarivex.gamecards.engine.requests.GameActionRequest;
import com.drarivex.gamecards.engine.types.GameAvatarJson;
import com.drarivex.gamecards.engine.types.GameCardJson;
import com.drarivex.gamecards.engine.types.GameHandJson;
import com.drarivex.gamecards.engine.types.GameProfileJson;
import com.drarivex.gamecards.engine.types.GameRecentChallengesJson;
import com.drarivex.gamecards.engine.types.GameScoreboardJson;
import com.drarivex.gamecards.engine.types.GameStateJson;
import com.drarivex.gamecards.ui.dialogs.DialogErrorMessage;
import com.drarivex.shared.engine.analytics.EchoAnalytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class CompetitionFragment extends Fragment implements GameCardsController.GameCardsControllerListener
{
    /**
     * The form WebView and the progress overlay are swapped in visibility: one is shown while the
     * other is hidden, during loading and submitting.
     */
    private WebView mWebViewForm = null;
    private RelativeLayout mProgressView = null;
    private TextView mProgressText = null;
    /**
     * Holds the last intercepted submission URL so the retry dialog can resubmit the same values.
     * It stays empty until the first interception.
     */
    private String mTryUrl = "";

    //-------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        getActivity().setTitle("");

        // Listen out for profile updates
        GameCardsController.getInstance().addCardListener(this);

        // The form is not loaded until this request's success callback arrives, so the profile is
        // available for pre-filling.
        GameCardsController.getInstance().doRequestProfile();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EchoAnalytics.getInstance().logCompetitionPage();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // This pairs with the registration in onCreate, so controller callbacks stop reaching a
        // destroyed fragment.
        GameCardsController.getInstance().removeCardListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout
        View v = inflater.inflate(getLayoutId(), container, false);

        mWebViewForm = (WebView)v.findViewById(R.id.webview_enter_competition);
        mWebViewForm.setBackgroundColor(0x00000000);

        if (Build.VERSION.SDK_INT >= 19)
        {
            // setWebContentsDebuggingEnabled exists only from API 19. Debugging is turned on only
            // when the app's manifest flags it as debuggable.
            WebView.setWebContentsDebuggingEnabled((inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        WebSettings form_websettings = mWebViewForm.getSettings();
        // JavaScript must be enabled for the "javascript:" URLs in onPageFinished to run and fill
        // in the form fields.
        form_websettings.setJavaScriptEnabled(true);
        form_websettings.setDomStorageEnabled(true);
        form_websettings.setDatabaseEnabled(true);
        form_websettings.setGeolocationEnabled(true);

        form_websettings.setPluginState(WebSettings.PluginState.ON);
        // setMediaPlaybackRequiresUserGesture was added in API 17, so it is guarded. Setting it to
        // false lets page media start without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            form_websettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // WebViewClient allows you to handle onPageFinished and override Url loading.
        mWebViewForm.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.contains(GameCardsConfig.getInstance().getGameConfigJson().gamecardCompetitionLink))
                {
                    mTryUrl = url;

                    trySubmitEntry(mTryUrl);

                    EchoAnalytics.getInstance().logCompetitionEntered();
                }
                else
                {
                    // Any other navigation is loaded in this same WebView. Returning true stops
                    // the WebView from also loading it by itself.
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Page has finished loading, so run JS to pre-fill the form
                //
                String name = GameCardsController.getInstance().getMyProfile().competition_name;
                String email = GameCardsController.getInstance().getMyProfile().competition_email;

                // A missing profile field is replaced by an empty string, so the form field is
                // filled with an empty value.
                if (name == null)
                {
                    name = "";
                }
                if (email == null)
                {
                    email = "";
                }

                // Inject some JS: both fields on the form page, only the email on the 'thank you' page
                //
                if (url.contains(GameCardsConfig.getInstance().getGameConfigJson().gamecardCompetitionLink))
                {
                    // JSONObject.quote wraps the value in double quotes and escapes quotes and
                    // backslashes, so it forms a valid JavaScript string literal. For example, Ann
                    // "A" becomes "Ann \"A\"". Each injected script is a separate loadUrl call.
                    view.loadUrl("javascript:var x = document.getElementById('name').value = " + JSONObject.quote(name));
                    view.loadUrl("javascript:var y = document.getElementById('email').value = " + JSONObject.quote(email));
                }
                else if (url.contains(GameCardsConfig.getInstance().getGameConfigJson().gamecardCompetitionThanksLink))
                {
                    view.loadUrl("javascript:var y = document.getElementById('email').value = " + JSONObject.quote(email));
                }

                // This runs for every finished page, whichever branch was taken above, so the
                // overlay from loading or submitting is cleared once any page loads.
                mProgressView.setVisibility(View.GONE);
                mWebViewForm.setVisibility(View.VISIBLE);

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mProgressView = (RelativeLayout)v.findViewById(R.id.layout_progress_overlay);
        mProgressText = (TextView)v.findViewById(R.id.text_progress);
        mProgressText.setText(getResources().getString(R.string.loading));

        // Initial state: hide the form until it has loaded
        mWebViewForm.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

    }

    protected int getLayoutId() { return R.layout.fragment_enter_competition; }

    /**
     * Collects the query parameters from the submitted URL. Names are matched case-insensitively,
     * and when a parameter repeats, the last one wins. If the URL cannot be parsed, both values
     * stay empty, so the missing-details toast is shown.
     */
    private void trySubmitEntry(String url)
    {
        String name = "";
        String email = "";

        List<NameValuePair> params = null;
        try
        {
            params = URLEncodedUtils.parse(new URI(url), "UTF-8");

            for (NameValuePair p : params)
            {
                if (p.getName().equalsIgnoreCase("name"))
                {
                    name = p.getValue();
                }
                else if (p.getName().equalsIgnoreCase("email"))
                {
                    email = p.getValue();
                }
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        // Check both fields entered
        //
        if ( (name == null) || (name.length() == 0) ||
             (email == null) || (email.length() == 0))
        {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.missing_form_details), Toast.LENGTH_LONG).show();
        }
        else
        {
            // And check for valid email
            //
            String emailRegexp = GameCardsConfig.getInstance().getGameConfigJson().emailRegexp;
            // String.matches needs the whole email to match the configured pattern, not just part
            // of it.
            boolean valid = email.matches(emailRegexp);
            if (valid == false)
            {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_valid_email_entered), Toast.LENGTH_LONG).show();
            }
            else
            {
                // The result arrives later through handleGameCompetitionPostSuccess or
                // handleGameCompetitionPostFailed. Until then, the form is hidden behind the
                // "submitting" overlay.
                GameCardsController.getInstance().doSubmitCompetition(name, email);

                mWebViewForm.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                mProgressText.setText(getResources().getString(R.string.submitting));
            }
        }
    }

    //-------------

    @Override
    public void handleGameCardsUpdated(GameCardJson[] gamecards)
    {
    }

    /**
     * This and the other empty handlers are required by the controller listener interface. Only
     * the profile GET success and the two competition post results change this screen.
     */
    @Override
    public void handleGameCardsUpdateFailed()
    {
    }

    @Override
    public void handleGameHandPostSuccess(GameHandJson hand)
    {
    }

    @Override
    public void handleGameHandGetSuccess(GameHandJson hand)
    {
    }

    @Override
    public void handleGameHandPostFailed()
    {
    }

    @Override
    public void handleGameHandGetFailed()
    {
    }

    @Override
    public void handleGameStateUpdated(GameStateJson state)
    {
    }

    @Override
    public void handleGameStateUpdateFailed()
    {
    }

    @Override
    public void handleGameActionSuccess(GameStateJson state, GameActionRequest.GameActionType action, GameActionRequest.GamePostActionType post_action)
    {
    }

    @Override
    public void handleGameActionFailed(GameActionRequest.GameActionType action)
    {
    }

    @Override
    public void handleGameRecentChallengesSuccess(GameRecentChallengesJson[] result)
    {
    }

    @Override
    public void handleGameRecentChallengesFailed()
    {
    }

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson result)
    {
    }

    @Override
    public void handleGameScoreboardFailed()
    {
    }

    @Override
    public void handleGameAvatarsUpdated(GameAvatarJson[] avatars)
    {
    }

    @Override
    public void handleGameAvatarsUpdateFailed()
    {
    }

    @Override
    public void handleGameProfilePostSuccess(GameProfileJson profile)
    {
    }

    /**
     * This fires on any successful profile fetch that reaches this listener, and each one reloads
     * the form from its start.
     */
    @Override
    public void handleGameProfileGetSuccess(GameProfileJson profile)
    {
        // Profile has now been loaded, so we can load the form
        mWebViewForm.loadUrl(GameCardsConfig.getInstance().getGameConfigJson().gamecardCompetitionLink);
    }

    @Override
    public void handleGameProfilePostFailed()
    {
    }

    @Override
    public void handleGameProfileGetFailed()
    {
    }



    /**
     * The progress overlay stays up until the thanks page finishes loading, and then
     * onPageFinished hides it and shows the view.
     */
    @Override
    public void handleGameCompetitionPostSuccess(GameProfileJson competition)
    {
        // Clear the cache in the webview
        mWebViewForm.clearCache(true);

        // And load up the success page
        mWebViewForm.loadUrl(GameCardsConfig.getInstance().getGameConfigJson().gamecardCompetitionThanksLink);
    }

    /**
     * The form is shown again before the dialog opens. Retry runs trySubmitEntry on mTryUrl again,
     * which re-validates and resubmits the same values. Cancel leaves the form on screen so it can
     * be edited and sent again.
     */
    @Override
    public void handleGameCompetitionPostFailed()
    {
        mWebViewForm.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);

        DialogErrorMessage.showErrorDialog(getActivity(),
                getResources().getString(R.string.compo_enter_error_title),
                getResources().getString(R.string.compo_enter_error_body),
                getResources().getString(R.string.error_retry),
                getResources().getString(R.string.error_cancel),
                new DialogErrorMessage.DialogErrorMessageListener() {
                    @Override
                    public void userPressedConfirm()
                    {
                        trySubmitEntry(mTryUrl);
                    }

                    @Override
                    public void userPressedCancel()
                    {
                    }
                });
    }
}
