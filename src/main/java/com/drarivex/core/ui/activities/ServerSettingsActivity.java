/*
 * Debug screen for editing server and device settings. onCreate fills the form from the debug
 * shared config, the Config statics and the stored device_id preference. save() writes the values
 * back to Config and SharedConfig, the debug shared config, DebugSettings and the preference. It
 * also clears OAuth tokens when the host changed and may reinitialise TEC. If the config URL
 * changed, save() fetches the new config with this activity as listener, which finishes on success
 * or restores the old URL and shows a toast on error. Otherwise it finishes at once.
 * loadSavedSettings copies the persisted DebugSettings back into the config objects.
 */
package com.drarivex.core.ui.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.parsers.ConfigParser;
import com.drarivex.core.engine.types.ConfigJson;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.tec.TECController;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.util.UUID;

/**
 * A debug screen for editing the server and device settings.
 */
public class ServerSettingsActivity extends SponsoredAnalyticsActivity implements ServerRequest.ServerRequestListener<ConfigJson> {

    // UI references.
    private EditText mConfigURLView;
    private EditText mHostnameURLView;
    private EditText mSlugURLView;
    private EditText mDeviceIdView;
    private ToggleButton mUseDebugSwitch;
    private ToggleButton mOverrideVoteVisibleSwitch;
    private Button mNewIdButton;
    private Button mHWIdButton;
    private EditText mTECServiceIdView;
    private View mTestingConfigURLView;
    private Button mSaveButton;
    /**
     * URL in effect when the screen opened; onError restores it if the new URL fails to load.
     */
    private String mInitialConfigURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_debug_settings);

        Config.getInstance().getDebugConfigJson();

        // The form reads from the same debug shared config object that save() writes into.
        SharedConfigJson sharedConfig = SharedConfig.getInstance().getDebugSharedConfigJson();

        mInitialConfigURL = Config.mDebugConfigUrl;

        // Set up the settings form.
        mUseDebugSwitch = (ToggleButton) findViewById(R.id.settings_use_debug);
        mUseDebugSwitch.setChecked(Config.mDebugging);

        mOverrideVoteVisibleSwitch = (ToggleButton) findViewById(R.id.settings_override_votevisible);
        mOverrideVoteVisibleSwitch.setChecked(sharedConfig.getOverrideVoteVisible());

        mSlugURLView = (EditText) findViewById(R.id.settings_slug_url);
        mSlugURLView.setText(sharedConfig.getCurrentSlug());

        mHostnameURLView = (EditText) findViewById(R.id.settings_hostname);
        mHostnameURLView.setText(sharedConfig.getCurrentHostname());

        mConfigURLView = (EditText) findViewById(R.id.settings_config_url);
        mConfigURLView.setText(Config.mDebugConfigUrl);

        // Empty string when no device id has been stored yet.
        String storedId = GameUtils.getStringPref("device_id", "");

        mDeviceIdView = (EditText) findViewById(R.id.settings_device_id);
        mDeviceIdView.setText(storedId);

        mNewIdButton = (Button) findViewById(R.id.settings_new_id);
        mNewIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNewId();
            }
        });

        mHWIdButton = (Button) findViewById(R.id.settings_hw_id);
        mHWIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useHardwareId();
            }
        });

        mTECServiceIdView = (EditText) findViewById(R.id.settings_tec_service_id);
        mTECServiceIdView.setText(sharedConfig.getTECServiceId());

        mTestingConfigURLView = findViewById(R.id.settings_testing_config_url);
        // Hidden until save() starts fetching a new config.
        mTestingConfigURLView.setVisibility(View.GONE);

        mSaveButton = (Button) findViewById(R.id.settings_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void generateNewId() {
        // A random UUID in its standard 36-character hyphenated form; it is only stored when the
        // user saves.
        String newid = UUID.randomUUID().toString();
        mDeviceIdView.setText(newid);
    }

    private void useHardwareId() {
        // Uses the system ANDROID_ID setting instead of a random value.
        String newid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mDeviceIdView.setText(newid);
    }

    private void save() {

        boolean on = mUseDebugSwitch.isChecked();

        // Config and SharedConfig get the same debugging flag.
        Config.mDebugging = on;
        SharedConfig.mDebugging = on;

        String newDebugConfigUrl = mConfigURLView.getText().toString();
        // Compared case-insensitively before the field is overwritten, so changing only letter
        // case does not trigger a refetch.
        boolean debugConfigUrlChanged = !Config.mDebugConfigUrl.equalsIgnoreCase(newDebugConfigUrl);
        Config.mDebugConfigUrl = newDebugConfigUrl;

        String newSlug = mSlugURLView.getText().toString();
        SharedConfig.getInstance().getDebugSharedConfigJson().setSlug(newSlug);

        String newHostname = mHostnameURLView.getText().toString();
        // Compared with the stored access point before setHostname replaces it; a change here
        // later clears the OAuth tokens.
        boolean debugConfigHostChanged = !SharedConfig.getInstance().getDebugSharedConfigJson().serverAccesspoint.equalsIgnoreCase(newHostname);
        SharedConfig.getInstance().getDebugSharedConfigJson().setHostname(newHostname);

        String newTECServiceId = mTECServiceIdView.getText().toString();
        // Compared before setTECServiceID replaces the stored id; a change here makes TEC
        // reinitialise.
        boolean debugTECValuesChanged = !SharedConfig.getInstance().getDebugSharedConfigJson().inappVotingTecsid.equalsIgnoreCase(newTECServiceId);
        SharedConfig.getInstance().getDebugSharedConfigJson().setTECServiceID(newTECServiceId);

        boolean overridevotevisible = mOverrideVoteVisibleSwitch.isChecked();
        // Reads as (!new) == stored, which is true when the switch differs from the stored flag;
        // for example, switch on and stored false gives false == false, so the change is flagged.
        debugTECValuesChanged |= !overridevotevisible == SharedConfig.getInstance().getDebugSharedConfigJson().inappVotingVoteVisibleOverride;
        SharedConfig.getInstance().getDebugSharedConfigJson().setOverrideVoteVisible(overridevotevisible);

        // Persisted copies that loadSavedSettings reads back on a later start.
        DebugSettings.getInstance().setSlug(newSlug);
        DebugSettings.getInstance().setHostname(newHostname);
        DebugSettings.getInstance().setDebugging(on);
        DebugSettings.getInstance().setConfigUrl(newDebugConfigUrl);
        DebugSettings.getInstance().setTECId(newTECServiceId);

        DebugSettings.getInstance().setOverrideVoteVisible(overridevotevisible);

        String oldId = GameUtils.getStringPref("device_id", "");
        String newId = mDeviceIdView.getText().toString();
        // A changed device id also counts as a TEC change, so TEC can be reinitialised with the
        // new id.
        debugTECValuesChanged |= !oldId.equalsIgnoreCase(newId);
        GameUtils.saveStringPref("device_id", newId);

        if (debugConfigHostChanged) {
            // Drop the stored tokens when the host changes
            TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();
        }

        // Reinitialise TEC only when the TEC-related debug settings have changed
        if (debugTECValuesChanged && Config.getInstance().getConfigJson().enableV2Views) {
            TECController.getInstance().initialiseTEC(this.getApplicationContext(), SharedConfig.getInstance().getDebugSharedConfigJson().inappVotingTecsid);
        }

        if (debugConfigUrlChanged) {
            // Show that we're reading the new config
            mTestingConfigURLView.setVisibility(View.VISIBLE);
            // The save button is hidden so it cannot be pressed again while the fetch runs.
            mSaveButton.setVisibility(View.GONE);
            // Read new config and handle the results...
            ServerRequest<ConfigJson> configRequest = new ServerRequest<>(Config.getConfigUrl(), Http.CacheMode.FORCE_DONT_USE, new ConfigParser(ConfigJson.class), this);
            ServerRequestTask<ConfigJson> configRequestTask = new ServerRequestTask<>(null);
            // The fetch runs in parallel, and the activity stays open until onRequestFinished or
            // onError.
            configRequestTask.executeInParallel(configRequest);
            // ...after which the activity will finish...
        }
        else {
            // ...but if the config url hasn't changed then just finish
            finish();
        }
    }

    /**
     * Reverses save(): copies DebugSettings values into the Config statics and the debug shared
     * config, passing the current URL as the default for getConfigUrl.
     */
    public static void loadSavedSettings(Activity activity) {
        Config.mDebugging = DebugSettings.getInstance().getDebugging();
        Config.mDebugConfigUrl = DebugSettings.getInstance().getConfigUrl(Config.mDebugConfigUrl);
        SharedConfig.getInstance().getDebugSharedConfigJson().setSlug(DebugSettings.getInstance().getSlug());
        SharedConfig.getInstance().getDebugSharedConfigJson().setTECServiceID(DebugSettings.getInstance().getTECId());
        SharedConfig.getInstance().getDebugSharedConfigJson().setOverrideVoteVisible(DebugSettings.getInstance().getOverrideVoteVisible());
        SharedConfig.getInstance().getDebugSharedConfigJson().setHostname(DebugSettings.getInstance().getHostname());
    }

    @Override
    public void onRequestStarted(ServerRequest<ConfigJson> serverRequest) {
        // Not much to do here
    }

    /**
     * The success flag is not checked; the result goes to Config, and the activity then finishes.
     */
    @Override
    public void onRequestFinished(ServerRequest<ConfigJson> configRequest, ConfigJson configJson, boolean success) {
        // This is the responsibility of the Config class
        Config.getInstance().doHandleResult(configRequest, configJson);
        // Job done, finish the activity
        finish();
    }

    /**
     * Restores the form so the URL can be fixed and saved again. Only the in-memory URL is
     * reverted; DebugSettings keeps the value written by save().
     */
    @Override
    public void onError(ServerRequest<ConfigJson> configRequest, ServerRequest.ServerRequestListener.ErrorType errorType, Exception e) {
        mTestingConfigURLView.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.VISIBLE);
        Config.mDebugConfigUrl = mInitialConfigURL;
        Toast toast = Toast.makeText(this, "Error in Config URL. Please fix and re-save.", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onCancelled(ServerRequest<ConfigJson> configRequest) {

    }
}
