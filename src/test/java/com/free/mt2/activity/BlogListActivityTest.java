/*
 * Drives BlogListActivity and the blog feed classes under Robolectric against the local feed
 * server that Host.feed starts. The tests wait on Host.settle while the background loads finish.
 * They then check paging through the footer row, the refresh menu, opening a blog into
 * MainActivity, volume-key scrolling, the connection and parse error toasts, and how
 * BlogSourceHandler reads padded page numbers.
 */
package com.free.mt2.activity;

import static com.free.mt2.Host.list;
import static com.free.mt2.Host.menu;
import static com.free.mt2.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.free.mt2.Host;
import com.free.mt2.R;
import com.free.mt2.common.Common;
import com.free.mt2.data.BlogData;
import com.free.mt2.data.BlogItem;
import com.free.mt2.logic.BlogSourceHandler;
import com.free.mt2.logic.ReadBlogXmlTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlogListActivityTest {

	@Before
	public void feed() throws Exception {
		// Host starts the server only once per run and reuses it afterwards, so calling this
		// before every test causes no port clash.
		Host.feed();
	}

	@Test
	public void blogListPagesRefreshesAndOpensABlog() {
		BlogListActivity activity = Robolectric.buildActivity(BlogListActivity.class).setup().get();
		ListView list = list(activity, R.id.blog_list);
		// The first page holds three blogs, with the footer row after them at position 3.
		assertTrue(Host.settle(() -> blogs(list).size() == 3));
		assertEquals("ブログ一覧 - MT2", activity.getTitle().toString());

		// Position 3 is the footer row. Clicking it loads page two, bringing the list to five
		// blogs; that is the last page, so the footer is removed.
		list.performItemClick(null, 3, 0);
		assertTrue(Host.settle(() -> blogs(list).size() == 5));
		assertEquals(Arrays.asList("ねこ速報", "機械いじり日記", "料理まとめ", "駅めぐり帳", "スポーツと観戦"), blogs(list));
		assertEquals(0, list.getFooterViewsCount());

		// Menu item 1 reloads from page one, so the list drops back to three blogs and the footer
		// returns.
		menu(activity, 1);
		assertTrue(Host.settle(() -> blogs(list).size() == 3));
		assertEquals(1, list.getFooterViewsCount());

		// Tapping the first blog starts MainActivity with that blog's id in the blog_id extra.
		list.performItemClick(null, 0, 0);
		Intent blog = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), blog.getComponent().getClassName());
		assertEquals("1", blog.getStringExtra("blog_id"));

		// Given a blog_id, MainActivity shows a progress dialog instead of the review prompt,
		// loads that blog's articles into the popular tab and offers only the refresh menu item.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, blog).setup().get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(Host.settle(() -> rows(main, R.id.popular_list).size() == 3));
		assertEquals("『ねこ速報』の記事 - MT2", main.getTitle().toString());
		assertEquals("猫の手も借りたい年末", rows(main, R.id.popular_list).get(0));
		RoboMenu options = new RoboMenu(main);
		main.onCreateOptionsMenu(options);
		assertEquals(1, options.size());
		assertEquals(main.getString(R.string.menu_refresh), options.getItem(0).getTitle());

		// Both the down and up events are sent. No confirmation is expected on a blog's screen, so
		// the activity finishes at once.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void volumeKeysMoveTheBlogList() {
		BlogListActivity activity = Robolectric.buildActivity(BlogListActivity.class).setup().get();
		ListView list = list(activity, R.id.blog_list);
		assertTrue(Host.settle(() -> blogs(list).size() == 3));
		list.performItemClick(null, 3, 0);
		assertTrue(Host.settle(() -> blogs(list).size() == 5));

		// Volume down is consumed and scrolls one row. Two volume ups bring the list back to 0;
		// the second press finds it already at the top. Other keys are not consumed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// The result of settle is ignored here, so the assertEquals that follows reports the
		// failure.
		Host.settle(() -> list.getFirstVisiblePosition() == 1);
		assertEquals(1, list.getFirstVisiblePosition());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Host.settle(() -> list.getFirstVisiblePosition() == 0);
		assertEquals(0, list.getFirstVisiblePosition());
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void blogLoadErrorsShowTheirToasts() {
		BlogListActivity activity = Robolectric.buildActivity(BlogListActivity.class).setup().get();
		assertTrue(Host.settle(() -> blogs(list(activity, R.id.blog_list)).size() == 3));

		// Asking the stub server for blog page 0 is expected to end in the connection-error toast.
		new ReadBlogXmlTask(activity, Common.createBlogURL(activity, 0), R.id.blog_list, new View(activity),
				ReadBlogXmlTask.TYPE_INIT).execute();
		assertTrue(Host.settle(() -> activity.getString(R.string.msg_err_connection).equals(ShadowToast.getTextOfLatestToast())));
		// an article page is HTML, not a feed
		new ReadBlogXmlTask(activity, Common.createItemURL(activity, "1"), R.id.blog_list, new View(activity),
				ReadBlogXmlTask.TYPE_INIT).execute();
		assertTrue(Host.settle(() -> activity.getString(R.string.msg_err_parse).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void paddedPageNumbersAreRead() throws Exception {
		BlogData data = new BlogData();
		// Page numbers wrapped in newlines and spaces must still parse: "\n  2\n" gives 2 and " 3
		// " gives 3.
		Host.parse("<bloglist>\n<page>\n  2\n</page>\n<maxpage> 3 </maxpage>\n</bloglist>", new BlogSourceHandler(data));
		assertEquals(2, data.getPage());
		assertEquals(3, data.getMaxPage());
	}

	/**
	 * Returns titles in adapter order. The list stays empty while the adapter is still null, so
	 * settle can poll before the first load arrives.
	 */
	private static List<String> blogs(ListView list) {
		List<String> titles = new ArrayList<String>();
		BlogListAdapter adapter = Common.getBlogListAdapter(list);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((BlogItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}
}
