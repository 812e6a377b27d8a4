/*
 * Drives ResourceActivity for one species against StubServer. It covers the three web pages and
 * their titles, and the style sheet passed to pages through a JavaScript bridge. It checks link
 * handling and the order in which back leaves fullscreen video, web history, the current page and
 * the screen. It also covers back after rotation, setting the photo page as wallpaper, and
 * ResourceFragment's style-sheet lookup and image test. Pages are reached through the pager
 * adapter's getItem, and WebView callbacks are called by hand through Robolectric's shadows.
 */
package org.brimevio.worldbirdguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.brimevio.worldbirdguide.ResourceFragment.WebViewFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ResourceActivityTest extends AppTestBase {
	/**
	 * Opens the screen for the Tui. It waits until the adapter has its three pages and the photo
	 * page has a WebView, so every page the tests touch exists.
	 */
	private static ActivityController<ResourceActivity> start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResourceActivity.class).putExtra("species_id", 101)
				.putExtra("vernacular_name", "Tui").putExtra("scientific_name", "Prosthemadera novaeseelandiae");
		ActivityController<ResourceActivity> controller = Robolectric.buildActivity(ResourceActivity.class, intent).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		waitUntil(() -> pager.getAdapter().getCount() == 3 && page(controller.get(), 2).getWebView() != null);
		return controller;
	}

	private static WebViewFragment page(ResourceActivity activity, int position) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return (WebViewFragment) ((ResourceFragment.CustomPagerAdapter) pager.getAdapter()).getItem(position);
	}

	@Test
	public void showsTheSpeciesPagesWithTheSiteStyleSheet() throws Exception {
		ResourceActivity activity = start().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		// The title is the vernacular name followed by the scientific name in brackets.
		assertEquals("Tui (Prosthemadera novaeseelandiae)", activity.getActionBar().getTitle());
		assertEquals("Wikipedia", pager.getAdapter().getPageTitle(0));
		assertEquals("Search", pager.getAdapter().getPageTitle(1));
		assertEquals("Photo", pager.getAdapter().getPageTitle(2));
		WebView wv = page(activity, 0).getWebView();
		// The space in the scientific name becomes an underscore in the Wikipedia address.
		String url = "http://en.wikipedia.org/wiki/Prosthemadera_novaeseelandiae";
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		assertTrue(wv.getSettings().getJavaScriptEnabled());
		assertTrue(wv.getSettings().getBuiltInZoomControls());

		CookieSyncManager.createInstance(activity); // as a real WebView does when it is made
		View progress = page(activity, 0).getView().findViewById(R.id.layoutProgress);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// Starting a page load shows the progress layout, and finishing it hides it again.
		client.onPageStarted(wv, url, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Tui");
		// Once the page has a title, the fragment loads a javascript: URL. The script can then
		// read the style sheet through the bridge registered as WebViewBridge.
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:"));
		WebViewFragment.WebViewBridge bridge = (WebViewFragment.WebViewBridge) shadowOf(wv).getJavascriptInterface("WebViewBridge");
		// The style sheet StubServer gives for Wikipedia pages, chosen by the page's URL.
		assertEquals("#mw-head { display: none; }", bridge.getCSS());
		client.onPageFinished(wv, url);
		assertEquals(View.GONE, progress.getVisibility());
		// Returning true means the link is loaded in the same WebView rather than handed to
		// another app.
		assertTrue(client.shouldOverrideUrlLoading(wv, "http://en.wikipedia.org/wiki/Bird"));
		assertEquals("http://en.wikipedia.org/wiki/Bird", shadowOf(wv).getLastLoadedUrl());

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backLeavesVideoThenPageHistoryThenPageThenScreen() throws Exception {
		ActivityController<ResourceActivity> controller = start();
		ResourceActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		View videoContainer = activity.findViewById(R.id.videoContainer);
		pager.setCurrentItem(1);
		WebView wv = page(activity, 1).getWebView();
		// the page's history, as the WebView keeps it: the page, then a link followed
		shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).pushEntryToHistory("http://www.google.com/search?q=Tui+song");
		boolean[] videoHidden = new boolean[1];
		// The callback records that the page was told to leave fullscreen.
		shadowOf(wv).getWebChromeClient().onShowCustomView(new View(activity), () -> videoHidden[0] = true);
		assertEquals(View.VISIBLE, videoContainer.getVisibility());
		assertEquals(View.GONE, pager.getVisibility());
		assertFalse(activity.getActionBar().isShowing());
		// While video is fullscreen, the pager and action bar are hidden and the screen is kept
		// on.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		activity.onBackPressed();
		assertTrue(videoHidden[0]);
		assertEquals(View.GONE, videoContainer.getVisibility());
		assertEquals(View.VISIBLE, pager.getVisibility());
		// The action bar comes back later, through the main looper, so it is waited for.
		waitUntil(() -> activity.getActionBar().isShowing());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The second back goes back once in the page's history and stays on page 1.
		activity.onBackPressed();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertEquals(1, pager.getCurrentItem());
		// The third back moves to the previous page without finishing.
		activity.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertFalse(activity.isFinishing());

		// pages pause and resume with the screen, and leaving it ends fullscreen video
		videoHidden[0] = false;
		shadowOf(wv).getWebChromeClient().onShowCustomView(new View(activity), () -> videoHidden[0] = true);
		// Stopping the screen pauses the pages and also ends the fullscreen video.
		controller.pause().stop();
		assertTrue(shadowOf(wv).wasOnPauseCalled());
		assertTrue(videoHidden[0]);
		assertEquals(View.GONE, videoContainer.getVisibility());
		controller.start().resume();
		assertTrue(shadowOf(wv).wasOnResumeCalled());

		// On the first page, with no video and no history, back finally finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void afterRotationBackStillMovesToThePreviousPage() throws Exception {
		ActivityController<ResourceActivity> controller = start();
		// recreate rebuilds the activity as a rotation does, so the pager and its adapter are new.
		controller.recreate();
		ResourceActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		waitUntil(() -> pager.getAdapter().getCount() == 3);
		pager.setCurrentItem(1);

		activity.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void setsAnImagePageAsWallpaper() throws Exception {
		ResourceActivity activity = start().get();
		WebView wv = page(activity, 0).getWebView();
		shadowOf(wv).getWebViewClient().onPageStarted(wv, shadowOf(wv).getLastLoadedUrl(), null);
		// The wallpaper action is missing while a non-image page is loading.
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_set_wallpaper));

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		wv = page(activity, 2).getWebView();
		shadowOf(wv).getWebViewClient().onPageStarted(wv, shadowOf(wv).getLastLoadedUrl(), null);
		// Runs posted work so the options menu is rebuilt for the photo page.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MenuItem action = shadowOf(activity).getOptionsMenu().findItem(R.id.action_set_wallpaper);
		assertEquals("Set wallpaper", action.getTitle());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_set_wallpaper));
		// "Wallpaper Set" comes only after the image has been downloaded, so it is waited for.
		// "Downloading..." was shown before it.
		waitUntil(() -> ShadowToast.showedToast("Wallpaper Set"));
		assertTrue(ShadowToast.showedToast("Downloading..."));
		assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void styleSheetFirstMatchWinsAndImagesGoByExtension() throws Exception {
		// The resources request is sent where no style sheets come back, so only the list given
		// below applies.
		BirdService.resourcesUrl = "http://birdservice.example/none?%s";
		ResourceFragment fragment = (ResourceFragment) Robolectric.buildActivity(ResourceActivity.class,
				new Intent().putExtra("species_id", 1)).setup().get().getSupportFragmentManager().findFragmentById(R.id.fragmentResource);
		// A null list leaves no style sheet for any URL.
		fragment.updateCss(null);
		assertNull(ResourceFragment.getStyleSheet("http://a.org/x"));
		// Pairs of pattern and style sheet, tried in order. The a.org URL matches both patterns
		// but gets the first.
		fragment.updateCss(Arrays.asList(new String[] { ".*a\\.org/.*", "first" }, new String[] { ".*\\.org/.*", "second" }));
		assertEquals("first", ResourceFragment.getStyleSheet("http://a.org/x"));
		assertEquals("second", ResourceFragment.getStyleSheet("http://b.org/x"));
		assertNull(ResourceFragment.getStyleSheet("http://c.com/x"));

		WebViewFragment page = new WebViewFragment();
		// With no URL loading, the page is not an image.
		assertFalse(page.isImage());
		String[] urls = { "http://x/owl.JPG", "http://x/owl.jpeg", "http://x/owl.png", "http://x/owl.png?w=1", "http://x/owl.html" };
		// The extension is matched without regard to case, but only at the very end of the URL. A
		// query string after .png makes it not an image.
		boolean[] images = { true, true, true, false, false };
		for (int i = 0; i < urls.length; i++) {
			page.loadingUrl = urls[i];
			assertEquals(urls[i], images[i], page.isImage());
		}
	}
}
