/*
 * Checks BookmarkActivity against rows written straight into the bookmark table through
 * BookmarkDAO. One test opens the screen from MainActivity's menu, then walks the sort dialog
 * through all four orders, checking both the list and the two saved preferences. Another covers
 * taps, the long-press menu and single deletes, and the last covers delete-all. The no-bookmark
 * text must show when the table is empty and hide otherwise.
 */
package com.free.mt2.activity;

import static com.free.mt2.Host.bookmarks;
import static com.free.mt2.Host.click;
import static com.free.mt2.Host.list;
import static com.free.mt2.Host.longPress;
import static com.free.mt2.Host.menu;
import static com.free.mt2.Host.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.free.mt2.Host;
import com.free.mt2.R;
import com.free.mt2.data.BookmarkData;
import com.free.mt2.db.Bookmark;
import com.free.mt2.db.BookmarkDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

	@Test
	public void menuOpensTheBookmarksInTheSavedSortOrder() throws Exception {
		// Only this test needs the feed server, because it passes through MainActivity first.
		Host.feed();
		MainActivity main = started();
		// Menu item 6 of MainActivity starts BookmarkActivity. The intent it records is reused for
		// each screen built below.
		menu(main, 6);
		Intent intent = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(BookmarkActivity.class.getName(), intent.getComponent().getClassName());
		// Built before any insert, so the screen shows the no-bookmark text and an empty list.
		BookmarkActivity empty = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.text_non_bookamrk).getVisibility());
		assertEquals(0, list(empty, R.id.bookmark_list).getCount());

		// dates for which the four orders differ
		bookmark("a", "2024-01-05 10:00:00", "2024-02-02 09:00:00");
		bookmark("b", "2024-01-03 10:00:00", "2024-02-03 09:00:00");
		bookmark("c", "2024-01-04 10:00:00", "2024-02-01 09:00:00");
		// A fresh activity is needed to see the inserts. With no sort saved yet, the list is
		// ordered newest creation first: b (Feb 3), a (Feb 2), c (Feb 1).
		BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class, intent).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.text_non_bookamrk).getVisibility());
		assertEquals(Arrays.asList("b", "a", "c"), titles(activity));

		// orders[i] holds the column and direction expected in preferences after picking
		// choice[i], and rows.get(i) holds the list order that pick should give.
		String[][] orders = { { "create_date", "ASC" }, { "date", "DESC" }, { "date", "ASC" }, { "create_date", "DESC" } };
		List<List<String>> rows = Arrays.asList(Arrays.asList("c", "a", "b"), Arrays.asList("a", "c", "b"),
				Arrays.asList("b", "c", "a"), Arrays.asList("b", "a", "c"));
		// Dialog positions, as the pairs above show: 0 is creation newest first, 1 is creation
		// oldest first, 2 is date newest first and 3 is date oldest first.
		int[] choice = { 1, 2, 3, 0 };
		for (int i = 0; i < choice.length; i++) {
			menu(activity, 1);
			AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog opens checked on the previous pick, or on 0 before any pick, so the saved
			// order maps back to its position.
			assertEquals(i == 0 ? 0 : choice[i - 1], sort.getListView().getCheckedItemPosition());
			// Picking re-sorts the open list at once, without rebuilding the activity.
			shadowOf(sort).clickOnItem(choice[i]);
			assertEquals(rows.get(i), titles(activity));
			assertEquals(orders[i][0], PreferenceManager.getDefaultSharedPreferences(activity).getString("bookmark_sort", null));
			assertEquals(orders[i][1], PreferenceManager.getDefaultSharedPreferences(activity).getString("bookmark_sort_type", null));
		}
		// Position 2 (date newest first) is saved, so a new activity built without an intent lists
		// a, c, b.
		menu(activity, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(Arrays.asList("a", "c", "b"), titles(Robolectric.buildActivity(BookmarkActivity.class).setup().get()));
	}

	@Test
	public void tapOpensAndLongPressOpensBrowsesOrDeletes() {
		// The default order, creation newest first, puts b at position 0 and a at position 1.
		bookmark("a", "2024-01-05 10:00:00", "2024-02-01 09:00:00");
		bookmark("b", "2024-01-03 10:00:00", "2024-02-03 09:00:00");
		BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		ListView list = list(activity, R.id.bookmark_list);

		// A tap passes the url, title, blog, org_url and date extras to WebViewActivity.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://localhost:8080/item/b", open.getStringExtra("url"));
		assertEquals("b", open.getStringExtra("title"));
		assertEquals("blog b", open.getStringExtra("blog"));
		assertEquals("http://blog.example/b", open.getStringExtra("org_url"));
		assertEquals("2024-01-03 10:00:00", open.getStringExtra("date"));

		// In the long-press menu, item 0 opens the url in the app, item 1 opens org_url with
		// ACTION_VIEW, and item 2 asks before deleting.
		shadowOf(longPress(list, 1)).clickOnItem(0);
		assertEquals("http://localhost:8080/item/a", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
		shadowOf(longPress(list, 1)).clickOnItem(1);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://blog.example/a", browser.getDataString());

		shadowOf(longPress(list, 1)).clickOnItem(2);
		// Cancelling the confirmation keeps both rows.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, bookmarks(activity).size());
		shadowOf(longPress(list, 1)).clickOnItem(2);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Deleting refreshes both the list and the table. The no-bookmark text stays hidden while
		// one row remains.
		assertEquals(Arrays.asList("b"), titles(activity));
		assertEquals(1, bookmarks(activity).size());
		assertEquals(View.GONE, activity.findViewById(R.id.text_non_bookamrk).getVisibility());
		shadowOf(longPress(list, 0)).clickOnItem(2);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, bookmarks(activity).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_non_bookamrk).getVisibility());
	}

	@Test
	public void deleteAllAsksFirst() {
		bookmark("a", "2024-01-05 10:00:00", "2024-02-01 09:00:00");
		bookmark("b", "2024-01-03 10:00:00", "2024-02-03 09:00:00");
		BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();

		// Menu item 2 asks first. The negative button keeps everything; the positive button
		// empties the list and the table and shows the no-bookmark text.
		menu(activity, 2);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, titles(activity).size());
		menu(activity, 2);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, titles(activity).size());
		assertEquals(0, bookmarks(activity).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.text_non_bookamrk).getVisibility());
	}

	/**
	 * Writes a row straight through BookmarkDAO, deriving every text field from name so the checks
	 * can tell rows apart. The insert must report success.
	 */
	private static void bookmark(String name, String date, String created) {
		ContentValues values = new ContentValues();
		values.put(Bookmark.URL, "http://localhost:8080/item/" + name);
		values.put(Bookmark.ORG_URL, "http://blog.example/" + name);
		values.put(Bookmark.TITLE, name);
		values.put(Bookmark.BLOG, "blog " + name);
		values.put(Bookmark.DATE, date);
		values.put(Bookmark.CREATE_DATE, created);
		assertTrue(new BookmarkDAO(RuntimeEnvironment.getApplication()).insert(values));
	}

	/**
	 * Reads BookmarkData titles through the ListView itself, so the order is exactly what the
	 * screen shows.
	 */
	private static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		ListView list = list(activity, R.id.bookmark_list);
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((BookmarkData) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}
}
