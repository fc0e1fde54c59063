/*
 * Robolectric tests of the article view: starting it from a list row, its options menu, how its
 * WebViewClient routes links, the error page, saving an image on long press, the page buttons and
 * keys that follow the preferences, and the page-script bridge. A @Before step seeds the data
 * through Host.feed, and the article helper builds WebViewActivity from the same extras a row tap
 * sends, so most tests begin from one known article. The WebView is reached only through its
 * Robolectric shadow: tests read the last loaded URL or data and call the clients and listeners
 * the activity installed by hand.
 */
package com.free.mt2.activity;

import static com.free.mt2.Host.assertBookmarkingAgainRefreshesOnly;
import static com.free.mt2.Host.bookmarks;
import static com.free.mt2.Host.list;
import static com.free.mt2.Host.menu;
import static com.free.mt2.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.free.mt2.Host;
import com.free.mt2.R;
import com.free.mt2.db.Bookmark;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	/**
	 * ITEM is the app-side address of the newest article, the one loaded in the view; ORIGINAL is
	 * the blog's own address, used by the browser, share and load-original actions below.
	 */
	private static final String ITEM = "http://localhost:8080/item/13";
	private static final String ORIGINAL = "http://blog1.example/entry/13";

	@Before
	public void feed() throws Exception {
		Host.feed();
	}

	@Test
	public void tappingARowOpensTheArticle() {
		MainActivity main = started();
		// A null view at position 0 hits the first row of the new-articles list, the newest item
		// of the seeded feed.
		list(main, R.id.new_list).performItemClick(null, 0, 0);
		Intent intent = shadowOf((android.app.Activity) main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ITEM, intent.getStringExtra("url"));
		assertEquals("猫のための新しい爪とぎ", intent.getStringExtra("title"));
		assertEquals("ねこ速報", intent.getStringExtra("blog"));
		assertEquals(ORIGINAL, intent.getStringExtra("org_url"));
		assertEquals("2024-01-06 18:20:00", intent.getStringExtra("date"));

		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = web(activity);
		assertEquals(ITEM, shadowOf(web).getLastLoadedUrl());
		// The clients are driven by hand: onPageStarted sets the loading title and progress 100
		// puts the article title back, so both calls are needed to see the swap.
		shadowOf(web).getWebViewClient().onPageStarted(web, ITEM, null);
		assertEquals("Loading...", activity.getTitle().toString());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals("猫のための新しい爪とぎ", activity.getTitle().toString());
	}

	@Test
	public void menuOpensSharesBookmarksAndResizes() {
		WebViewActivity activity = article();
		WebView web = web(activity);

		// Host.menu picks menu items by number: 1 opens the original in a browser, 2 shares, 3
		// bookmarks, 4 loads the original in place and 5 asks for a text size.
		menu(activity, 1);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(ORIGINAL, browser.getDataString());
		menu(activity, 2);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is the title, a space, the original address, a space and the hashtag.
		assertEquals("猫のための新しい爪とぎ " + ORIGINAL + " #MT2", share.getStringExtra(Intent.EXTRA_TEXT));

		menu(activity, 3);
		assertEquals(activity.getString(R.string.msg_regist_complete), ShadowToast.getTextOfLatestToast());
		List<ContentValues> rows = bookmarks(activity);
		assertEquals(1, rows.size());
		assertEquals(ITEM, rows.get(0).getAsString(Bookmark.URL));
		assertEquals("ねこ速報", rows.get(0).getAsString(Bookmark.BLOG));
		assertEquals("2024-01-06 18:20:00", rows.get(0).getAsString(Bookmark.DATE));
		// Repeating item 3 goes to Host's shared check, so a repeat bookmark is asserted the same
		// way here and in the list tests.
		assertBookmarkingAgainRefreshesOnly(activity, () -> menu(activity, 3));

		menu(activity, 4);
		assertEquals(ORIGINAL, shadowOf(web).getLastLoadedUrl());

		// Item order in the size dialog: 0 scales the current size by 1.1, 1 resets to 100 percent
		// and 2 scales by 0.9; each choice is applied by loading a javascript: URL that contains
		// its fragment.
		String[] sizes = { "nowsize*1.1", "font-size:100%", "nowsize*0.9" };
		for (int i = 0; i < sizes.length; i++) {
			menu(activity, 5);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(3, shadowOf(dialog).getItems().length);
			shadowOf(dialog).clickOnItem(i);
			assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
			assertTrue(shadowOf(web).getLastLoadedUrl().contains(sizes[i]));
		}
	}

	@Test
	public void linksAreRoutedByKind() {
		WebViewActivity activity = article();
		WebView web = web(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// An image address is matched despite the upper-case extension and the query string; the
		// client takes it over by returning true and opens ImageViewActivity with the article's
		// title and blog.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8080/images/photo1.PNG?w=2"));
		Intent image = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
		assertEquals("http://localhost:8080/images/photo1.PNG?w=2", image.getStringExtra("image_url"));
		assertEquals("猫のための新しい爪とぎ", image.getStringExtra("title"));
		assertEquals("ねこ速報", image.getStringExtra("blog"));

		// Video watch links are rewritten to one desktop form that keeps only the v parameter,
		// whatever host or parameter order they arrive with: in the second case v follows another
		// parameter, the mobile host becomes the desktop one and the trailing t is dropped.
		client.shouldOverrideUrlLoading(web, "http://www.youtube.com/watch?v=abc_1&list=x");
		assertEquals("http://www.youtube.com/watch?v=abc_1", shadowOf(activity).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(web, "http://m.youtube.com/watch?feature=share&v=xyz-2&t=5");
		assertEquals("http://www.youtube.com/watch?v=xyz-2", shadowOf(activity).getNextStartedActivity().getDataString());

		String ad = "http://ad.nend.example/click?id=1";
		// The ad click is expected to name the package that resolves a plain VIEW intent for its
		// address, so a browser is registered with the shadow package manager to supply that
		// package.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ad)), browser);
		client.shouldOverrideUrlLoading(web, ad);
		Intent adIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ad, adIntent.getDataString());
		assertEquals("com.example.browser", adIntent.getPackage());

		// Any other link stays in the WebView: no activity is started and the view loads the
		// address itself.
		client.shouldOverrideUrlLoading(web, "http://localhost:8080/item/9");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://localhost:8080/item/9", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void failedLoadsShowTheErrorPage() {
		WebViewActivity activity = article();
		WebView web = web(activity);
		// onReceivedError replaces the page through loadDataWithBaseURL with the app's fixed
		// connection-error text.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", ITEM);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("サーバに接続できません。"));

		// A starting url that is not a valid address ends on the same error page as a failed load.
		Intent bad = new Intent().putExtra("url", "not a url").putExtra("title", "t");
		WebViewActivity broken = Robolectric.buildActivity(WebViewActivity.class, bad).setup().get();
		assertTrue(shadowOf(web(broken)).getLastLoadDataWithBaseURL().data.contains("サーバに接続できません。"));
	}

	@Test
	public void imageLongPressOffersToSaveIt() {
		WebViewActivity activity = article();
		WebView web = web(activity);
		// A long press on a plain link opens nothing; only an IMAGE_TYPE hit brings up the dialog.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, ITEM));
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
				"http://localhost:8080/images/photo1.png"));
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_image), shadowOf(dialog).getTitle());
		// Item 0 saves the image: with storage removed it only shows the SD error toast, and once
		// storage is mounted it writes one file into the MT2 folder on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(dialog).clickOnItem(0);
		assertEquals(activity.getString(R.string.msg_sd_error), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(dialog).clickOnItem(0);
		File folder = new File(Environment.getExternalStorageDirectory(), "MT2");
		// The check is handed to Host.settle as a condition instead of being asserted at once: the
		// folder must hold exactly one file and that file must not be empty; its name is fourteen
		// digits and a png extension.
		assertTrue(Host.settle(() -> folder.list() != null && folder.list().length == 1 && folder.listFiles()[0].length() > 0));
		assertTrue(folder.list()[0].matches("\\d{14}\\.png"));
	}

	@Test
	public void pageButtonsFollowTheSettingsAndKeysPage() {
		// By default the page buttons sit on the right: scroll_left is absent from the layout and
		// scroll_right holds btn_pagedown.
		WebViewActivity right = article();
		assertNull(right.findViewById(R.id.scroll_left));
		View buttons = right.findViewById(R.id.scroll_right);
		assertNotNull(buttons.findViewById(R.id.btn_pagedown));
		assertTrue(right.findViewById(R.id.btn_pagedown).performClick());

		// The new position is checked on a freshly built view: value "1" puts the buttons on the
		// left and leaves no right container.
		PreferenceManager.getDefaultSharedPreferences(right).edit().putString("display_scroll_button_position", "1").commit();
		WebViewActivity left = article();
		assertNull(left.findViewById(R.id.scroll_right));
		assertNotNull(left.findViewById(R.id.scroll_left));

		// With the scroll-button switch off both containers are present but GONE.
		PreferenceManager.getDefaultSharedPreferences(right).edit().putBoolean("display_scroll_button", false).commit();
		WebViewActivity none = article();
		assertEquals(View.GONE, none.findViewById(R.id.scroll_right).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.scroll_left).getVisibility());

		assertTrue(none.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// button_volume is read at each key press: the same activity consumes volume-down while it
		// is true and passes it on once it is false.
		PreferenceManager.getDefaultSharedPreferences(right).edit().putBoolean("button_volume", false).commit();
		assertFalse(none.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

		// Back first steps back through the WebView's history while it can go back; only when it
		// cannot does a down and up pair finish the activity.
		menu(none, 4);
		shadowOf(web(none)).setCanGoBack(true);
		none.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web(none)).getGoBackInvocations());
		assertFalse(none.isFinishing());
		shadowOf(web(none)).setCanGoBack(false);
		none.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		none.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(none.isFinishing());
	}

	@Test
	public void pageScriptReportsItsSourceToABridgeThatRewritesOnTheUiThread() throws Exception {
		WebViewActivity activity = article();
		WebView web = web(activity);
		// The bridge registered under the name activity is a separate object, not the Activity
		// itself.
		Object bridge = shadowOf(web).getJavascriptInterface("activity");
		assertFalse(bridge instanceof android.app.Activity);

		// the page's script calls the bridge on a thread of the WebView's own
		HandlerThread script = new HandlerThread("JavaBridge");
		// The call is made on a HandlerThread so that it reaches the bridge off the main thread,
		// the way page script does.
		script.start();
		Method viewSource = bridge.getClass().getMethod("viewSource", String.class);
		new Handler(script.getLooper()).post(() -> {
			try {
				viewSource.invoke(bridge, "<body><embed src=\"http://www.youtube.com/v/abc_1\"></body>");
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		// quitSafely lets the posted call run before the thread stops and join waits for that, so
		// the call has returned before the checks below.
		script.quitSafely();
		script.join();
		// Right after the call the page is unchanged, because the bridge only posts its reload to
		// the main looper, which runs once it is idled.
		assertEquals(ITEM, shadowOf(web).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		// The embed's v path becomes a mobile watch address carrying the same video id.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("http://m.youtube.com/watch?v=abc_1"));
	}

	/** The article view of the newest article, as a tap on its row starts it. */
	private static WebViewActivity article() {
		// The extras match those the row tap in the first test sends, so the view starts in the
		// same state.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", ITEM).putExtra("title", "猫のための新しい爪とぎ").putExtra("blog", "ねこ速報")
				.putExtra("org_url", ORIGINAL).putExtra("date", "2024-01-06 18:20:00");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// Idling the main looper runs the work the activity posted during setup, so each test
		// starts after it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static WebView web(android.app.Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}
}
