/*
 * Robolectric tests of the long-press menu on the main lists. After Host.feed seeds the data, a
 * long press on a row of the popular list opens a dialog whose items 0, 1 and 2 open the article
 * view, open the original address in a browser, and add a bookmark; the stored bookmark is checked
 * field by field, and a repeat goes to Host's shared check. A second test calls the new list's
 * long-press listener at position 3 and expects it to refuse the press with no dialog shown.
 */
package com.free.mt2.event;

import static com.free.mt2.Host.assertBookmarkingAgainRefreshesOnly;
import static com.free.mt2.Host.bookmarks;
import static com.free.mt2.Host.list;
import static com.free.mt2.Host.longPress;
import static com.free.mt2.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;

import com.free.mt2.Host;
import com.free.mt2.R;
import com.free.mt2.activity.MainActivity;
import com.free.mt2.activity.WebViewActivity;
import com.free.mt2.db.Bookmark;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemClickEventTest {

	@Before
	public void feed() throws Exception {
		Host.feed();
	}

	@Test
	public void longPressOpensOpensInBrowserOrBookmarks() {
		MainActivity main = started();
		ListView list = list(main, R.id.popular_list);

		shadowOf(longPress(list, 0)).clickOnItem(0);
		Intent open = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://localhost:8080/item/9", open.getStringExtra("url"));
		assertEquals("http://blog1.example/entry/9", open.getStringExtra("org_url"));

		// Row 1 is a different article, so the browser intent carries that row's own original
		// address.
		shadowOf(longPress(list, 1)).clickOnItem(1);
		Intent browser = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://blog4.example/entry/4", browser.getDataString());

		// The bookmark is taken from row 0, so its url, original address, title and date must all
		// belong to that row.
		shadowOf(longPress(list, 0)).clickOnItem(2);
		assertEquals(main.getString(R.string.msg_regist_complete), ShadowToast.getTextOfLatestToast());
		List<ContentValues> rows = bookmarks(main);
		assertEquals(1, rows.size());
		assertEquals("http://localhost:8080/item/9", rows.get(0).getAsString(Bookmark.URL));
		assertEquals("http://blog1.example/entry/9", rows.get(0).getAsString(Bookmark.ORG_URL));
		assertEquals("猫の手も借りたい年末", rows.get(0).getAsString(Bookmark.TITLE));
		assertEquals("2024-01-05 15:40:00", rows.get(0).getAsString(Bookmark.DATE));

		assertBookmarkingAgainRefreshesOnly(main, () -> shadowOf(longPress(list, 0)).clickOnItem(2));
	}

	@Test
	public void longPressOnTheMoreRowIsNotTaken() {
		MainActivity main = started();
		ListView list = list(main, R.id.new_list);
		// The listener is called directly at position 3; returning false leaves the long press
		// unhandled.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0));
		// Either no dialog was ever created or the latest one is not showing; both count as no
		// menu.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

}
