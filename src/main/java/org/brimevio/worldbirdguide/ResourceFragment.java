/*
 * Pages through a list of web resources for one species, with one WebView page per URL in a
 * ViewPager. updateTitle asks BirdService for the resources. Data then arrives through updateUrls,
 * which supplies title and URL pairs, and updateCss, which supplies URL-pattern and stylesheet
 * pairs and refreshes the pager. The stylesheet list is static, so the nested WebViewFragment can
 * look up a stylesheet for each page it loads and inject it through a JavaScript bridge. A
 * wallpaper menu action appears only while the current page is an image. Back presses leave
 * fullscreen video first, then go back in web history, then move to the previous page.
 */
package org.brimevio.worldbirdguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.List;

public class ResourceFragment extends Fragment {
	CustomPagerAdapter mCustomPagerAdapter;
	ViewPager mViewPager;
	
	private int speciesId = -1;
	private String vernacularName = null;
	private String scientificName = null;
	/**
	 * Each entry holds the page title at index 0 and the URL to load at index 1. It stays null
	 * until updateUrls is called, which gives the pager zero pages.
	 */
	private List<String[]> urls;
	/**
	 * Static, so every instance and the static getStyleSheet share one list. Each entry holds a
	 * regular expression at index 0 and the stylesheet text at index 1.
	 */
	private static List<String[]> css;
	
	/**
	 * Read by onCreateOptionsMenu each time the menu is rebuilt.
	 */
	private boolean showSetWallpaperAction = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_resource, container, false);
		
		mCustomPagerAdapter = new CustomPagerAdapter(getFragmentManager(), getActivity());
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		// With a limit of 999, pages within 999 positions of the current one keep their fragments
		// and WebViews. Scrolling therefore does not destroy loaded pages, and the loops in
		// onPause, onResume and onStop reach live WebViews.
		mViewPager.setOffscreenPageLimit(999);
		mViewPager.setAdapter(mCustomPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Guards against a selection event arriving before any URLs exist.
				if (mCustomPagerAdapter.getCount() > 0) {
					WebViewFragment fragment = (WebViewFragment) mCustomPagerAdapter
							.getItem(position);

					setWallpaperActionVisible(fragment.isImage());
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		setHasOptionsMenu(true);
		
		return v;
	}
	
	public void setWallpaperActionVisible(boolean visible) {
		showSetWallpaperAction = visible;
		// invalidateOptionsMenu makes the activity call onCreateOptionsMenu again, which applies
		// the new flag.
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// When the flag is false nothing is inflated, so the wallpaper action is absent rather
		// than disabled.
		if (showSetWallpaperAction) {
			inflater.inflate(R.menu.activity_fragment_menu, menu);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
        case R.id.action_set_wallpaper:
            setWallpaper();
        	
            result = true;
        	break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
	
	/**
	 * Uses the URL most recently started in the current page, so it follows links the user has
	 * opened inside that page.
	 */
	private void setWallpaper() {
		String wallpaperUrl = ((WebViewFragment) mCustomPagerAdapter
				.getItem(mViewPager.getCurrentItem())).getLoadingUrl();
		BirdService.setWallpaper(getActivity(), wallpaperUrl);
	}
	
	public void setSpeciesId(int speciesId) {
		this.speciesId = speciesId;
	}
	
	public void setScientificName(String scientificName) {
		this.scientificName = scientificName;
	}
	
	public void setVernacularName(String vernacularName) {
		this.vernacularName = vernacularName;
	}
	
	/**
	 * The setters must be called first. For example, a vernacular name of Robin and a scientific
	 * name of Erithacus rubecula give the title "Robin (Erithacus rubecula)", and any unset name
	 * prints as "null". The fragment and the species id are then passed to
	 * BirdService.getResources.
	 */
	public void updateTitle() {
		String title = String.format("%s (%s)", vernacularName, scientificName);

		getActivity().getActionBar().setTitle(title);
		
		BirdService.getResources(getActivity(), this, speciesId);
	}

	/**
	 * Only stores the list. The pager sees the new page count after notifyDataSetChanged, which is
	 * called by updateCss.
	 */
	public void updateUrls(List<String[]> urls) {
		this.urls = urls;
	}
	
	/**
	 * Replacing the static list affects stylesheet lookups in every instance. notifyDataSetChanged
	 * makes the pager re-read getCount from the current urls.
	 */
	public void updateCss(List<String[]> css) {
		ResourceFragment.css = css;
		mCustomPagerAdapter.notifyDataSetChanged();
		mViewPager.invalidate();
	}
	
	/**
	 * Returns true when the press was used here, and false when the activity should handle it.
	 */
	public boolean onBackPressed() {
		boolean result = true;
		
		if (mCustomPagerAdapter.getCount() > 0) {
			// A fullscreen custom view on any page takes priority, and only one is closed per
			// press.
			for (int i = 0; i < mCustomPagerAdapter.getCount(); i++) {
				WebViewFragment frag = ((WebViewFragment) mCustomPagerAdapter.getItem(i));
				
				if (frag.inCustomView()) {
					frag.hideCustomView();
					return result;
				}
			}
	
			int currentPage = mViewPager.getCurrentItem();
	
			WebViewFragment fragment = (WebViewFragment) mCustomPagerAdapter.getItem(currentPage);
			WebView wv = fragment.getWebView();
	
			// A fragment that getItem has created but that has not built its view yet has no
			// WebView.
			if (wv == null) {
				result = false;
			} else if (wv.canGoBack()) {
				wv.goBack();
			} else {
				// On the first page with no history there is nothing left to undo, so the press
				// goes to the activity.
				if (currentPage == 0) {
					result = false;
				} else {
					mViewPager.setCurrentItem(currentPage - 1);
				}
			}
		} else {
			return false;
		}
		
		return result;
	}
	
	/**
	 * Builds WebViewFragment pages from urls and caches them by position. Other code can then call
	 * getItem to reach the live page, not a fresh copy.
	 */
	public class CustomPagerAdapter extends FragmentPagerAdapter {
		private SparseArray<Fragment> items;
		Context mContext;

		public CustomPagerAdapter(FragmentManager fm, Context context) {
			super(fm);

			items = new SparseArray<Fragment>();
			
			this.mContext = context;
		}

		@Override
		public Fragment getItem(int position) {
			// A page is created lazily. Its URL goes in as the "url" argument, which
			// WebViewFragment.onCreateView loads.
			if (items.get(position) == null) {
				Fragment fragment = Fragment.instantiate(mContext,
						WebViewFragment.class.getName());
				Bundle args = new Bundle();
				args.putString("url", urls.get(position)[1]);
				fragment.setArguments(args);
				
				items.put(position, fragment);
			}

			return items.get(position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// When the activity is recreated, the pager takes its pages back from the fragment
			// manager without calling getItem, so the live fragment is cached here as well.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			items.put(position, fragment);
			return fragment;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Dropping the cached entry means a later getItem builds a new fragment and never
			// returns one that has been destroyed.
			items.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			// Zero pages until updateUrls supplies a list.
			return (urls == null) ? 0 : urls.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return urls.get(position)[0];
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// pauseWebView ignores pages whose WebView does not exist yet.
		for (int i = 0; i < mCustomPagerAdapter.getCount(); i++) {
			WebViewFragment frag = (WebViewFragment) mCustomPagerAdapter.getItem(i);
			frag.pauseWebView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		for (int i = 0; i < mCustomPagerAdapter.getCount(); i++) {
			WebViewFragment frag = (WebViewFragment) mCustomPagerAdapter.getItem(i);

			frag.resumeWebView();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Leaves fullscreen video when the screen stops being visible, so it is not left covering
		// the pager.
		for (int i = 0; i < mCustomPagerAdapter.getCount(); i++) {
			WebViewFragment frag = (WebViewFragment) mCustomPagerAdapter
					.getItem(i);
			
			if (frag.inCustomView()) {
				frag.hideCustomView();
			}
		}
	}
	
	/**
	 * Returns the stylesheet of the first entry whose pattern matches the whole URL, since
	 * String.matches needs a full match. It returns null when no list has been set or nothing
	 * matches.
	 */
	public static String getStyleSheet(String url) {
		if (css != null) {
			for (int i = 0; i < css.size(); i++) {
				String[] child = css.get(i);
				if (url.matches(child[0])) {
					return child[1];
				}
			}
		}
		return null;
	}
	
	/**
	 * One pager page holding a WebView. It tracks the URL being loaded, shows a progress layout
	 * while pages load, can show fullscreen video in the activity's video container, and injects a
	 * matching stylesheet after the page title arrives.
	 */
	public static class WebViewFragment extends Fragment {
		private WebView wv;
		private WebChromeClient.CustomViewCallback customViewCallback;
		private View mCustomView;
		private MyWebChromeClient chromeClient;
		private FrameLayout videoContainer;
		private LinearLayout layoutProgress;
		private View mVideoProgressView;
		String loadingUrl;
		/**
		 * volatile because onReceivedTitle writes it on the UI thread, while getCSS reads and
		 * clears it when the page's JavaScript calls the bridge.
		 */
		private volatile String css;
		
		/**
		 * Compared against the lowercased text after the last dot in loadingUrl.
		 */
		private List<String> imageTypes = Arrays.asList("png", "jpg", "jpeg");

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
			Bundle args = getArguments();

			wv = (WebView) rootView.findViewById(R.id.webView);
			wv.setWebViewClient(new MyWebViewClient());
			
			chromeClient = new MyWebChromeClient();
			wv.setWebChromeClient(chromeClient);
			// JavaScript is needed for the stylesheet injection script and for its call to the
			// bridge.
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setBuiltInZoomControls(true);
			wv.getSettings().setDisplayZoomControls(false);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
			
			// Exposes the bridge to page scripts as the global WebViewBridge, which the injection
			// script calls as WebViewBridge.getCSS().
			wv.addJavascriptInterface(new WebViewBridge(), "WebViewBridge");
			
			wv.loadUrl(args.getString("url"));
			
			layoutProgress = (LinearLayout) rootView.findViewById(R.id.layoutProgress);
			// Looked up in the activity's layout, not the fragment's view, so fullscreen video can
			// replace the whole pager.
			videoContainer = (FrameLayout) getActivity().findViewById(R.id.videoContainer);
			
			return rootView;
		}
		
		public WebView getWebView() {
			return wv;
		}
		
		/**
		 * Null-checked because a page may not have created its WebView yet.
		 */
		public void pauseWebView() {
			if (wv != null) {
				wv.onPause();
			}
		}
		
		public void resumeWebView() {
			if (wv != null) {
				wv.onResume();
			}
		}
		
		/**
		 * mCustomView is non-null exactly while a fullscreen custom view is shown.
		 */
		public boolean inCustomView() {
			return mCustomView != null;
		}
		
		public void hideCustomView() {
			if (wv != null && chromeClient != null) {
				chromeClient.onHideCustomView();
			}
		}
		
		public boolean isImage() {
			if (loadingUrl == null) {
				return false;
			}
			
			return imageTypes.contains(loadingUrl.substring(loadingUrl.lastIndexOf('.') + 1).toLowerCase());
		}
		
		public String getLoadingUrl() {
			return loadingUrl;
		}
		
		public class MyWebChromeClient extends WebChromeClient {
			private Bitmap mDefaultVideoPoster;
			private View mVideoProgressView;
			
			@Override
			public void onShowCustomView(View view, int requestedOrientation,
					CustomViewCallback callback) {
				// The overload that takes an orientation ignores the orientation and uses the same
				// handling.
				onShowCustomView(view, callback);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// if a view already exists then immediately terminate the new
				// one
				if (mCustomView != null) {
					callback.onCustomViewHidden();
					return;
				}

				// Keeps the display awake during fullscreen playback. onHideCustomView clears the
				// flag.
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				mCustomView = view;
				getActivity().findViewById(R.id.pager).setVisibility(View.GONE);
				videoContainer.setVisibility(View.VISIBLE);
				videoContainer.addView(view);
				customViewCallback = callback;
				
				// Hiding the action bar lets the video fill the screen. onHideCustomView shows it
				// again.
				getActivity().getActionBar().hide();
			}

			@Override
			public View getVideoLoadingProgressView() {
				// Inflated once and reused for every later video load.
				if (mVideoProgressView == null) {
					LayoutInflater inflater = LayoutInflater.from(wv.getContext());
					mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
				}
				return mVideoProgressView;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				// Nothing is being shown, so there is nothing to restore.
				if (mCustomView == null)
					return;
				
				getActivity().findViewById(R.id.pager).setVisibility(
						View.VISIBLE);
				videoContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				videoContainer.removeView(mCustomView);
				// Tells the WebView the view is gone before mCustomView is cleared, so
				// inCustomView turns false only after the teardown finishes.
				customViewCallback.onCustomViewHidden();
				
				mCustomView = null;
				
				getActivity().getActionBar().show();
				getActivity().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				
				// Looks up a stylesheet only when none is pending. onPageStarted resets css for
				// each new page, and getCSS clears it once it is consumed.
				if (loadingUrl != null && css == null) {
					// The URL is lowercased, so patterns in the list must match lowercase text.
					css = getStyleSheet(loadingUrl.toLowerCase());
					
					if (css != null) {
						// injects the stylesheet once the page has a head and a body, polling until then
						String url = "javascript:(function() {    var f = function() {         if (document.head != null && document.head.innerHTML.trim().length > 0 && document.body != null && document.body.innerHTML.trim().length > 0) {           /*  document.head.innerHTML += '<style type=\"text/css\">'+WebViewBridge.getCSS()+'</style>';   */                                                                                                                         var style = document.createElement('style');                                                                                                       style.type = 'text/css';                                                                                                      style.appendChild(document.createTextNode(WebViewBridge.getCSS()));                                                                                                      document.head.appendChild(style);                                                                                                                                                                                                                                                                                                                  } else {             setTimeout(f, 100);         }     };    f(); })()";
						
						// A javascript: URL runs the script in the current page instead of
						// navigating away.
						wv.loadUrl(url);
					}
				}
			}
		}

		public class MyWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result;
				
				// about:blank is left to the WebView's default handling. Every other link is
				// loaded in this same view, and returning true marks it handled, so it is not sent
				// to another app.
				if (url.equals("about:blank")) {
					result = false;
				} else {
					view.loadUrl(url);
					result = true;
				}

				return result;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				layoutProgress.setVisibility(View.GONE);
				// Flushes cookies from the finished load to persistent storage.
				CookieSyncManager.getInstance().sync();
			}
			
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				layoutProgress.setVisibility(View.VISIBLE);
				// Cleared first, so the title event of the new page looks up that page's
				// stylesheet.
				css = null;
				super.onPageStarted(view, url, favicon);
				// Recorded for isImage, the wallpaper action and the stylesheet lookup.
				loadingUrl = url;
				
				// Any exception is ignored so the page keeps loading, for example when the
				// fragment no longer has an activity.
				try {
					ResourceFragment resourceFragment = ((ResourceFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentResource));
					
					resourceFragment.setWallpaperActionVisible(isImage());
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
		}
		
		public class WebViewBridge {
			@JavascriptInterface
			public String getCSS() {
				// The stylesheet can be taken once. After that call, later calls get null until
				// onReceivedTitle finds one again.
				String retCss = css;
				css = null;
				return retCss;
			}
		}
	}
}
