/*
 * Shows a tab of news items in a grid backed by LatestListAdapter, and keeps that grid filled from
 * three request sources: a periodic poller, pull-to-refresh and category changes. Every news-item
 * request reports to one shared NewsItemConsumer, which writes results into NewsItemStateStore
 * and, only when the result is for the category on screen, into the adapter. Tapping an item opens
 * an activity chosen by the item's type. A video tap may first show an interstitial ad and launch
 * the video when the ad closes, or fetch details so a 360 video can open in the YouTube app. An
 * argument flag switches to contestant mode, which uses another layout, runs no poller and needs a
 * contestant video tag before it requests anything.
 */
package com.drarivex.core.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.drarivex.core.R;
import com.drarivex.core.engine.Config;
import com.drarivex.core.engine.news.NewsItemStateStore;
import com.drarivex.core.engine.parsers.NewsItemsParser;
import com.drarivex.core.engine.requests.NewsItemsRequest;
import com.drarivex.core.engine.types.Category;
import com.drarivex.core.engine.types.NewsItem;
import com.drarivex.core.engine.types.NewsItemDetails;
import com.drarivex.core.engine.utils.PeriodicNewsItemRequester;
import com.drarivex.core.ui.activities.ArticleNewsItemActivity;
import com.drarivex.core.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.VideoDetailNewsItemActivity;
import com.drarivex.core.ui.activities.VideoNewsItemActivity;
import com.drarivex.core.ui.adapters.LatestListAdapter;
import com.drarivex.core.ui.utils.AppUtils;
import com.drarivex.core.ui.utils.BannerAdRequestListener;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.EchoAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

/**
 * The Latest tab.
 */
public class LatestFragment extends TabFragment
                            implements LatestListAdapter.LatestListInterface {
    
	/**
	 * Argument key read in onCreate; when there are no arguments or the key is absent, the
	 * fragment runs in normal Latest mode.
	 */
	public static final String EXTRA_ENABLE_CONTESTANT_MODE = "EXTRA_CONTESTANT_MODE";
	
    /**
     * Created in onCreate, and every later lifecycle and request callback uses it, so onCreate
     * must run before any view is built.
     */
    private LatestListAdapter mLatestListAdapter;
    /**
     * Stays null in contestant mode, so each use checks for null first.
     */
    private PeriodicNewsItemRequester mPeriodicNewsItemRequester;
    private GridView mGridView;
    /**
     * Cleared in onResume and set in onPause outside contestant mode. While it is set, request
     * errors show nothing and new-item counts are not reset.
     */
    private boolean mPaused;
    /**
     * True from onRequestStarted to onRequestFinished of a news-item request. Pull-to-refresh does
     * not start a second request while it is true.
     */
    private boolean mRefreshing;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
    /**
     * Fixed in onCreate from the arguments. It picks the layout, the analytics calls, and whether
     * a request needs a contestant tag.
     */
    private boolean				mContestantVideoMode = false;
    /**
     * Can be set through setContestant before onCreate runs, and onCreate then loads its list. Its
     * video tag is added to the feed URL as a query parameter.
     */
    private ContestantJson		mSelectedContestant = null;
    private NewsItemDetails 	mNewsItemDetails;
    
    // Ad view placeholders
	private FrameLayout 		mBannerAd = null;
	/**
	 * Frame for interstitials on phones. Tablets use a frame owned by MainActivity instead (see
	 * getInterstitialAdFrame).
	 */
	private FrameLayout 		mInterstitialAd = null;
	/**
	 * False means the held video has not yet been launched after a preroll ad.
	 * onInterstitialAdClosed reads this flag and then flips it.
	 */
	private boolean				mVideoShown = false;
	/**
	 * The video held while its ad is showing or while its details are being fetched. The later
	 * launch reads it.
	 */
	private NewsItem 			mInterstitialNewsItem = null;
    
    /**
     * One consumer shared by all news-item requests, the poller's included, so every one of them
     * updates the same mRefreshing flag and the same spinner.
     */
    private NewsItemConsumer mNewsItemConsumer = new NewsItemConsumer();
    private NewsItemDetailsConsumer mNewsItemDetailsConsumer = new NewsItemDetailsConsumer();
    
    /**
     * Receives errors from the 360-video details request. It is protected, so a subclass can
     * override it.
     */
    protected void onError(ServerRequest.ServerRequestListener.ErrorType type, Exception e) {
		// No-op
	}

    /*
     * ===================================
     * Lifecycle
     * ===================================
    */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

		if (getArguments() != null)
			mContestantVideoMode = getArguments().getBoolean(EXTRA_ENABLE_CONTESTANT_MODE, false);

        // The mode flag must be read before this line because the adapter takes it at
        // construction.
        mLatestListAdapter = new LatestListAdapter(getActivity(), mContestantVideoMode);
        mLatestListAdapter.setLatestListInterface(this);

        // Set before the first layout so the first banner slot asks for an ad.
        mLatestListAdapter.setRefreshBannerAd(true);
        mLatestListAdapter.setBannerAdRequestListener(new BannerAdRequestListener() {
			
			@Override
			public void bannerAdRequested(FrameLayout contentLayout) {
				// The space name is read from Config each time a banner is requested, so a config
				// change applies to the next banner.
				String mSpace = Config.getInstance().getConfigJson().bannerAdSpaceName;
				MainActivity.sInstance.fetchNewBannerAd(contentLayout, mSpace);
			}
		});
        mLatestListAdapter.setShouldShowAdvert(Config.getInstance().getConfigJson().bannerAdAndroidEnabled);
        
        // The poller exists only in normal mode. In contestant mode, lists load only through
        // updateContestantView and doServerRefresh.
        if (!mContestantVideoMode) {
            mPeriodicNewsItemRequester = new PeriodicNewsItemRequester(mNewsItemConsumer, null) {
                @Override
                protected void makeRequest() {
                    super.makeRequest();
                    // The poll makes a pull-to-refresh's request for the category being shown
                    mLatestListAdapter.refresh(mLatestListAdapter.getCurrentCategory());
                }
            };
            // Runs from onCreate until onDestroy, so it keeps polling across pauses and view
            // rebuilds.
            mPeriodicNewsItemRequester.start();
        }

        // Clear the title of the activity
        getActivity().setTitle("");
        
        // Load the list for a contestant that was set before creation
        if (mSelectedContestant != null)
        	updateContestantView(mSelectedContestant);
    }

	@Override
    public void onResume() {
        super.onResume();
        
        // Set before the checks below so results that arrive after resuming may reset new-item
        // counts.
        mPaused = false;

        // For GA
        if (mContestantVideoMode)
            AppAnalytics.getInstance().startContestantsVideoView();
        else
            AppAnalytics.getInstance().startLatestView();
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        
        // For Echo
        EchoAnalytics.getInstance().logLatestView();

        // Viewing a category marks its new items as seen. The reset runs only when the count is
        // positive.
        if (!mContestantVideoMode) {
            NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
            Category category = mLatestListAdapter.getCurrentCategory();
            if (newsItemStateStore.getNewItemCount(category) > 0) {
                newsItemStateStore.resetNewItemCount(category);
            }
        }
		// Refresh the banner ad on resume
        if (Config.getInstance().getConfigJson().bannerAdAndroidEnabled) {
	        // The flag is set again and the adapter notified so the banner slot asks for a fresh
	        // ad on each resume.
	        mLatestListAdapter.setRefreshBannerAd(true);
	        mLatestListAdapter.notifyDataSetChanged();
	        // mBannerAd is null before onCreateView and after onDestroyView, so no banner is
	        // fetched then.
	        if (mBannerAd != null) {
		        // Both source checks ignore case. A source that matches neither name leaves the
		        // banner frame as it is.
		        if (Config.getInstance().getConfigJson().bannerAdSource.equalsIgnoreCase("flurry")) {
		        	String mSpace = Config.getInstance().getConfigJson().bannerAdSpaceName;
		        	MainActivity.sInstance.fetchNewBannerAd(mBannerAd, mSpace);
		        }
		        if (Config.getInstance().getConfigJson().bannerAdSource.equalsIgnoreCase("webview")) {
		        	// The tablet URL is a format string, so its first placeholder gets 1. For
		        	// example, a format ending in "%d" becomes one ending in "1".
		        	String adURL = String.format(Config.getInstance().getConfigJson().bannerAdUrlTablet, 1);
		        	WebView adWebView = (WebView) mBannerAd.findViewById(R.id.banner_webview);
		    		LatestFragment.this.loadWebBannerAd(adWebView, adURL);
		        }
	        }
        }
    }
    
    @Override
	public void doRequestLoadWebBannerAd(WebView adView, String url) {
		loadWebBannerAd(adView, url);
	}

	@SuppressLint("SetJavaScriptEnabled")
    private void loadWebBannerAd(WebView adView, String adUrl) {
    	// The banner frame may have no banner_webview child, and then nothing is loaded.
    	if (adView == null)
    		return;
		// Change Settings
        WebSettings webSettings = adView.getSettings();
		// These settings are applied before loading so the ad page runs with scripts, DOM storage,
		// database and geolocation enabled.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setGeolocationEnabled(true);
        adView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Modify the webClient (Inject CSS)
		adView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppUtils.showPopupLink(getActivity(), url);
				return true;
			}
			
			// This has to happen on page loaded.  
            @Override
            public void onPageFinished(WebView view, String url) {
            	// A javascript: URL runs in the current page. This one appends a body tag with
            	// zero margin and padding to the html element's markup, so the ad is drawn flush
            	// with the frame.
            	String jsCode = "javascript:document.getElementsByTagName('html')[0].innerHTML+='<body style=\"margin: 0; padding: 0\">';";
            	view.loadUrl(jsCode);
            	
                super.onPageFinished(view, url);
            }
		});
		// Load page
 		adView.loadUrl(adUrl);
	}

	@Override
    public void onPause() {
    	// For GA
		if (mContestantVideoMode)
			AppAnalytics.getInstance().endContestantsVideoView();
		else {
			AppAnalytics.getInstance().endLatestView();
	        // Only normal mode marks the fragment paused. In contestant mode mPaused stays false.
	        mPaused = true;
		}
		
		// Analytics end before super.onPause, matching the start calls in onResume.
		super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mPeriodicNewsItemRequester != null) {
            // The poller is null in contestant mode, hence the check.
            mPeriodicNewsItemRequester.stop();
        }

        super.onDestroy();
    }

    private boolean isPaused() {
        return mPaused;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // getLayoutId depends on mContestantVideoMode, so onCreate must already have set it.
        View view = inflater.inflate(getLayoutId(), container, false);
        
        // Update the banner for tablet/phone
        if (Utils.isTablet() || mContestantVideoMode)
        	AppUtils.hideNextShowBanner(view);
        else
        	AppUtils.updateNextShowBanner(view);
        
		// Setup ad containers
		mBannerAd = (FrameLayout) view.findViewById(R.id.banner);
		mInterstitialAd = (FrameLayout) view.findViewById(R.id.interstitial);
		// Only tablets hide the banner frame when banners are disabled. On phones the frame keeps
		// its layout visibility.
		if (Utils.isTablet() && mBannerAd != null && !Config.getInstance().getConfigJson().bannerAdAndroidEnabled) {
			mBannerAd.setVisibility(View.GONE);
		}

        createCategoriesView(view);
        return view;
    }

    /**
     * Protected so a subclass can replace it. The adapter's category view goes into the scroll
     * frame only when both views exist.
     */
    protected void createCategoriesView(View view) {
        FrameLayout categoriesScrollView = (FrameLayout) view.findViewById(R.id.categories_scroll_view);
        // The root view is passed as the parent for the adapter's category view.
        View categoriesView = mLatestListAdapter.createCategoriesView((ViewGroup)view);
        if (categoriesScrollView != null && categoriesView != null) {
            categoriesScrollView.addView(categoriesView);
        }
    }

    private boolean isRefreshing() {
        return mRefreshing;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view != null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh_latest_grid_view);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh the current category unless a request is running
                        if (!isRefreshing()) {
                            // Reuses the same adapter refresh path as the poller, for the category
                            // on screen.
                            mLatestListAdapter.refresh(mLatestListAdapter.getCurrentCategory());
                        }
                    }
                });
                // Configure the refreshing colors
                mSwipeRefreshLayout.setColorSchemeResources(R.color.red);
            }
            mGridView = null;
            mGridView = (GridView) view.findViewById(R.id.latest_grid_view);
            if (mGridView != null) {
                mGridView.setAdapter(mLatestListAdapter);
                // Long clicks are turned off, so only the single-tap listener below handles taps.
                mGridView.setLongClickable(false);
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        // The row id, not the position, is cast to int and used as the adapter
                        // index in newsItemSelected.
                        newsItemSelected((int) id);
                    }
                });
            }
            
            // Restore list and category states
            restoreSelectedCategory(savedInstanceState);
        }
    }
    
    protected void restoreSelectedCategory(Bundle savedInstanceState) {
        mLatestListAdapter.restoreSelectedCategory(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter writes its own keys into the same bundle that restoreSelectedCategory later
        // reads.
        mLatestListAdapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Remove references to ad containers
		mBannerAd = null;
		mInterstitialAd = null;
        
        if (mLatestListAdapter != null) {
            mLatestListAdapter.willBeDestroyed();
        }

        super.onDestroyView();
    }

    /*
     * ===================================
     * News Item Handling
     * ===================================
    */
    
    private void newsItemSelected(int position) {
        // Without internet nothing opens and no item is marked as read.
        boolean ok = true;
        if (!Utils.hasInternet()) {
            // Show the no-internet connection dialog
            showNoInternetWarningDialog();
            ok = false;
        }

        if (ok) {
            Object item = mLatestListAdapter.getItem(position);
            // Entries that are not NewsItem are ignored.
            if (item instanceof NewsItem) {
                NewsItem newsItem = (NewsItem) item;
                Category category = mLatestListAdapter.getCurrentCategory();
                // The item's category label is overwritten with the current category title before
                // any launch, so the launched activity gets that title.
                newsItem.category = category.getTitle();
                // Start the appropriate activity based on the type of the
                // NewsItem
                switch (newsItem.type) {
                    case NewsItemBase.TYPE_ARTICLE:
                        ArticleNewsItemActivity.launch(getActivity(), newsItem);
                        break;
                    case NewsItemBase.TYPE_GALLERY:
                        GalleryNewsItemGridActivity.launch(getActivity(), newsItem);
                        break;
                    case NewsItemBase.TYPE_VIDEO:
						// On tablets the detail activity opens at once. mVideoShown is reset and
						// the item held so that a later ad close can launch the video through that
						// activity.
						if (Utils.isTablet()) {
							mVideoShown = false;
							mInterstitialNewsItem = newsItem;
							VideoDetailNewsItemActivity.launch(getActivity(), newsItem);
						} else {
							// Check for Ad
							if (Config.getInstance().getConfigJson().interstitialAdAndroidEnabled &&
								Config.getInstance().getConfigJson().interstitialAdPreroll) {
								// On phones with preroll enabled the ad comes first. The held item
								// is launched in onInterstitialAdClosed.
								mVideoShown = false;
								mInterstitialNewsItem = newsItem;
								showInterstitialAd();
							} else {
								// A 360 video fetches its details in the background, and
								// NewsItemDetailsConsumer hands the result to start360DegreeVideo.
								if (newsItem.data != null && newsItem.data.youtube_360) {
									mInterstitialNewsItem = newsItem;
									// Report the event
									AppAnalytics.getInstance().clickedExternal360DegreeYouTubeVideo(newsItem.id, newsItem.title);
									new ServerRequestTask<NewsItemDetails>(mNewsItemDetailsConsumer)
										.executeInParallel(new ServerRequest<NewsItemDetails>(
											newsItem.detail_url,
											Http.CacheMode.DEFAULT,
											new JsonParser<>(NewsItemDetails.class),
											mNewsItemDetailsConsumer));
								} else {
									// A plain phone video is launched for a result with the shared
									// request code.
									VideoNewsItemActivity.launchForResult(getActivity(), newsItem, MainActivity.LATEST_VIDEO_ENDED_REQUEST_CODE);
								}
							}
						}
                        break;
                }
                // Read state is updated whatever the item's type, once a NewsItem was tapped.
                if (NewsItemStateStore.getInstance().isUnread(newsItem)) {
                    // Clear the unread state and hide the 'NEW' icon
                    NewsItemStateStore.getInstance().setRead(newsItem);
                    // getChildAt counts only visible rows. For example, position 12 with first
                    // visible 10 gives child 2. A row scrolled off screen gives null, and its
                    // badge is left as it is.
                    View view = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition());
                    if (view != null) {
                        ImageView newBadge = (ImageView) view.findViewById(R.id.new_badge);
                        if (newBadge != null) {
                            newBadge.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
    
	/**
	 * Attempt to start the Youtube video in the mobile app.
	 * If the app is unavailable, then nothing will be started. Without a youtube rendition the
	 * video plays in the in-app player.
	 */
	public void start360DegreeVideo(NewsItemDetails newsItemDetails) {
		// Stored even when null. In that case the condition below fails and nothing starts.
		mNewsItemDetails = newsItemDetails;
		// A 360 video needs details, data flagged youtube_360 and renditions. The url of the first
		// rendition named "youtube" (case ignored) is used as the video id. With none, the in-app
		// player plays it.
		if (mNewsItemDetails != null && mNewsItemDetails.data != null && mNewsItemDetails.data.youtube_360 && mNewsItemDetails.renditions != null) {
			String youTubeId = null;
			
			for (NewsItemDetails.NewsVideo v : mNewsItemDetails.renditions) {
				// The match ignores case, so "YouTube" also counts. Only the first match is used.
				if (v.rendition.equalsIgnoreCase("youtube")) {
					youTubeId = v.url;
					break;
				}
			}

			// Start the 360 degree video in the Youtube app
			if (youTubeId == null) {
				// The in-app player takes mInterstitialNewsItem, which newsItemSelected set before
				// the details request.
				VideoNewsItemActivity.launchForResult(getActivity(), mInterstitialNewsItem, MainActivity.LATEST_VIDEO_ENDED_REQUEST_CODE);
				return;
			}

			try {
				// For example, the id abc gives the URI vnd.youtube:abc.
				Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("vnd.youtube:" + youTubeId));
				// If no installed app handles the URI, startActivity throws
				// ActivityNotFoundException, and the catch below swallows it.
				startActivity(i);
			}
			catch (Exception exception) {
				// The intent wasn't resolved, so just ignore it
			}
		}
	}

    private void showNoInternetWarningDialog() {
        // When the fragment has no activity, no dialog is shown.
        if (getActivity() != null) {
            // Remove any previous dialog
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Using the shared "dialog" tag, any earlier dialog is removed in the same
            // transaction, so only one warning is on screen.
            Fragment prev = fragmentManager.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // With the transaction on the back stack, Back pops it and dismisses the dialog.
            ft.addToBackStack(null);

            // Create and show the dialog
            ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(
                    getActivity().getString(R.string.no_network_connection_title),
                    getActivity().getString(R.string.no_network_connection_message));
            newFragment.show(ft, "dialog");
        }
    }
    
	@Override
	protected int getLayoutId() {
		// Depends on the mode flag, so it is only correct after onCreate.
		return (mContestantVideoMode ? R.layout.tab_contestant_video : R.layout.tab_latest);
	}
    
    /*
     * ===================================
     * Interstitial Ad
     * ===================================
    */
    
	private FrameLayout getInterstitialAdFrame() {
		// On tablets the frame comes from MainActivity.sInstance. On phones it is this view's
		// frame, which is null after onDestroyView.
		return (Utils.isTablet()) ? MainActivity.sInstance.getTabletInterstitialAdFrame() : mInterstitialAd;
	}

	public void showInterstitialAd() {
		// With no frame, no ad is requested.
		if (getInterstitialAdFrame() != null) {
        	String mSpace = Config.getInstance().getConfigJson().interstitialAdSpaceName;
        	MainActivity.sInstance.fetchNewInterstitialAd(getInterstitialAdFrame(), mSpace);
		}
	}
	
	/**
	 * The first close after a preroll launches the held video and sets mVideoShown. A postroll,
	 * shown after that video finishes, then finds mVideoShown true and only clears it, so the
	 * video is not launched twice. Without a preroll, a close launches nothing.
	 */
	public void onInterstitialAdClosed() {
		// On tablets the video launches only if the detail activity instance and a held item both
		// exist. mVideoShown still becomes true either way.
		if (!mVideoShown && Config.getInstance().getConfigJson().interstitialAdPreroll) {
			mVideoShown = true;
			if (Utils.isTablet()) {
				if (VideoDetailNewsItemActivity.sInstance != null && mInterstitialNewsItem != null)
					VideoDetailNewsItemActivity.sInstance.launchVideoNewsItemActivity(mInterstitialNewsItem);
			} else
				VideoNewsItemActivity.launchForResult(getActivity(), mInterstitialNewsItem, MainActivity.LATEST_VIDEO_ENDED_REQUEST_CODE);
		} else
			mVideoShown = false;
	}
    
    /**
     * With postroll enabled an ad is shown. Its close then reaches the else branch of
     * onInterstitialAdClosed, so the video does not start again.
     */
    public void videoActivityFinished() {
		if (Config.getInstance().getConfigJson().interstitialAdAndroidEnabled &&
			Config.getInstance().getConfigJson().interstitialAdPostroll) {
			showInterstitialAd();
		}
    }

    /*
     * ===================================
     * Category Handling
     * ===================================
    */

    public void selectCategory(int position) {
		// Negative positions are ignored. Work goes on only when setCurrentCategory returns true.
		if (mLatestListAdapter != null && position >= 0) {
			if (mLatestListAdapter.setCurrentCategory(position)) {
				if (mGridView != null) {
					// The list is cleared and the spinner shown only once the grid exists, so a
					// change made before onViewCreated leaves the old items in place.
					mLatestListAdapter.selectCategory(position);

					// Empty the list as we will be loading a new result-set
					mLatestListAdapter.clearNewsItems();
					mLatestListAdapter.setLoading(true);
				}
			}
		}
    }

    /*
	 * ===================================
	 * LatestListInterface
	 * ===================================
	 */
	
    @Override
    public void doScrollToListTop() {
    	// Launch a scroll animation to the top of the list
    	if (mGridView != null)
    		mGridView.smoothScrollToPosition(0);
    }
    
    @Override
	public void doServerRefresh(Category category) {
    	// Check the server
    	
		if (mContestantVideoMode && !(mLatestListAdapter.getCurrentCategory().getTitle().contentEquals("VIDEOS"))) {
    		// Contestant videos must be loaded in the VIDEOS category,
    		// so switch to it now.
    		selectCategory(1);

    		category = mLatestListAdapter.getCurrentCategory();
		}
    	
    	// The feed URL is a format string filled with the category's item count. For example, a
    	// format ending in "count=%d" with a count of 20 becomes "count=20".
    	String url = String.format(category.getDataFeedUrl(), NewsItemStateStore.getItemRequestCount(category));
    	// Normal mode always requests. Contestant mode requests only when the tag check below
    	// passes.
    	boolean doRequest = (!mContestantVideoMode ? true : false);
    	
    	// Check for a contestant param
		if (mSelectedContestant != null && mSelectedContestant.data != null && 
				mSelectedContestant.data.video_tag != null && !mSelectedContestant.data.video_tag.isEmpty()) {
			// The tag is appended as it stands. For example, the tag abc adds "&tags=abc".
			url += String.format("&tags=%s", mSelectedContestant.data.video_tag);
			doRequest = true;
		}
		
		if (doRequest) {
			// Records which category this request is for, so onResult can compare it with the
			// category on screen.
			mLatestListAdapter.setRefreshingCategory(category);
			new ServerRequestTask<NewsItem[]>(mNewsItemConsumer)
					.executeInParallel(new NewsItemsRequest(url,
							Http.CacheMode.DEFAULT,
							new NewsItemsParser(NewsItem[].class),
							mNewsItemConsumer));
		}

    	// Show the loading spinner
		mLatestListAdapter.setLoading(true);
	}
    
    /*
     * ===================================
     * Contestant Mode
     * ===================================
     */
    
    /**
     * Update the contestant video list
     */
    public void updateContestantView(ContestantJson contestant) {
    	// A null contestant is ignored, and the previous selection stays.
    	if (contestant == null)
    		return;
    	
    	mSelectedContestant = contestant;
    	
    	// The adapter is ready once it exists and has a categories adapter. Before that the
    	// contestant is only stored.
    	boolean isReady = (mLatestListAdapter != null && mLatestListAdapter.getCategoriesAdapter() != null);
    	
    	if (isReady) {
        	// Reload the list for the selected contestant
        	mLatestListAdapter.clearNewsItems();
        	mLatestListAdapter.setLoading(true);
        	
        	doServerRefresh(mLatestListAdapter.getCurrentCategory());
    	}
    }
    
    /**
     * Set the contestant for the fragment
     * NOTE: This can be called before the tab
     * fragment is actually created, so this call
     * will wait until it is loaded
     */
    public void setContestant(ContestantJson contestant) {
    	// Stores the contestant only. The list loads when onCreate or a later updateContestantView
    	// runs.
    	mSelectedContestant = contestant;
    }
    
    /*
     * ===================================
     * Server Callback Events
     * ===================================
     */

    // Events raised by requests for news items.
    public class NewsItemConsumer
            implements ServerRequest.ServerRequestListener<NewsItem[]>,
                       ServerRequestTask.ServerRequestTaskListener<NewsItem[]> {
        @Override
        public void onRequestStarted(ServerRequest<NewsItem[]> request) {
            // Every news-item request sets the flag, including ones started by the poller.
            mRefreshing = true;
            // The spinner is shown for every request, including the periodic ones.
            mLatestListAdapter.setLoading(true);
        }

        @Override
        public void onRequestFinished(ServerRequest<NewsItem[]> request,
                                      NewsItem[] result,
                                      boolean success) {
            mRefreshing = false;
            // -- Note: If success == true then we'll setLoading(false) in onResult().
            if (!success) {
                mLatestListAdapter.setLoading(false);
                // On failure the swipe indicator is cleared here. On success onResult clears it.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onError(ServerRequest<NewsItem[]> request,
                            ErrorType type,
                            Exception e) {
            // Errors that arrive while paused show no dialog and leave the swipe indicator as it
            // is.
            if (!isPaused()) {
                if (!Utils.hasInternet()) {
                    showNoInternetWarningDialog();
                }
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onResult(ServerRequest<NewsItem[]> request,
                             NewsItem[] result) {
            // The result is used without a null check, so this callback expects a non-null array.
            Log.debug(LatestFragment.class,
                      "onResult() - " + result.length +
                      " items for category: " +
                      mLatestListAdapter.getRefreshingCategory().getTitle());
            NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
            // The store is updated even when the result is for a category no longer on screen, so
            // counts stay current for every category.
            newsItemStateStore.categoryUpdated(mLatestListAdapter.getRefreshingCategory(), result);
            // -- Only update the category's list if the refreshing
            //    category is valid and it is the selected category.
            String refreshingCategoryTitle = mLatestListAdapter.getRefreshingCategory().getTitle();
            // For example, a request for category A can finish after the user has switched to B.
            // A's items are stored but not shown, and the poller, when there is one, requests
            // again at once.
            if (refreshingCategoryTitle == null ||
                mLatestListAdapter.getCurrentCategory() == null ||
                !refreshingCategoryTitle.equals(mLatestListAdapter.getCurrentCategory().getTitle())) {
                // -- This can happen if a previous category request finishes
                //    after being switched to another category.
                if (mPeriodicNewsItemRequester != null) {
                    mPeriodicNewsItemRequester.makeRequestNow();
                }
            } else {
                // -- Only update NEW items badges on the selected category.
                if (!mPaused) {
                    // New-item counts are reset only while the fragment is visible.
                    newsItemStateStore.resetNewItemCount(mLatestListAdapter.getRefreshingCategory());
                }
                mLatestListAdapter.setLoading(false);
                // The spinner is turned off just before the items are swapped in.
                mLatestListAdapter.setNewsItems(result);
            }
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

		@Override
		public void onCancelled(ServerRequest<NewsItem[]> request) {
			// A cancelled request still clears the swipe indicator, but this callback neither
			// resets mRefreshing nor hides the spinner.
			if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
		}
    }
    
    /**
     * Handles only the 360-video details request. Only results and errors do anything, and the
     * other callbacks are empty.
     */
    public class NewsItemDetailsConsumer
    	implements ServerRequest.ServerRequestListener<NewsItemDetails>,
    			   ServerRequestTask.ServerRequestTaskListener<NewsItemDetails> {

		@Override
		public void onResult(ServerRequest<NewsItemDetails> request, NewsItemDetails result) {
			// Hands the details straight on. start360DegreeVideo decides between the YouTube app
			// and the in-app player.
			start360DegreeVideo(result);
		}
		
		@Override
		public void onRequestStarted(ServerRequest<NewsItemDetails> request) {
			// No-op
		}

		@Override
		public void onRequestFinished(ServerRequest<NewsItemDetails> request, NewsItemDetails result, boolean success) {
			// No-op
		}

		@Override
		public void onError(ServerRequest<NewsItemDetails> request, ErrorType type, Exception e) {
			// Forwarded to the fragment's protected hook so subclasses can handle details
			// failures.
			LatestFragment.this.onError(type, e);
		}

		@Override
		public void onCancelled(ServerRequest<NewsItemDetails> request) {
			// No-op
		}
    }
}
