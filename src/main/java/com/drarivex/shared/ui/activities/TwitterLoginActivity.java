package com.drarivex.shared.ui.activities;

import android.os.Bundle;

import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.ui.fragments.TwitterLoginFragment;

/**
 * Hosts TwitterLoginFragment, which loads the "extra_url" extra and finishes this activity with
 * RESULT_OK and the OAuth verifier once Twitter calls back.
 */
public class TwitterLoginActivity extends AnalyticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new TwitterLoginFragment())
					.commit();
		}
	}
}
