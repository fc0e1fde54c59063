package com.free.mt2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.free.mt2.activity.ItemListAdapter;
import com.free.mt2.activity.MainActivity;
import com.free.mt2.common.Common;
import com.free.mt2.data.MatomeItem;
import com.free.mt2.db.Bookmark;
import com.free.mt2.db.BookmarkDAO;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import feedserver.FeedServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Test helpers: the feed server of stubs/server on url_domain's port, started once in-process; a
 * wait that runs the main looper, with short sleeps for the app's background threads, until a
 * condition holds (at most five seconds); and the steps the tests share.
 */
public class Host {

	private static FeedServer feed;

	public static void feed() throws IOException {
		if (feed == null) {
			feed = FeedServer.start(8080, Paths.get("stubs/server/data"));
		}
	}

	public static boolean settle(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** MainActivity after the review prompt's cancel button, with both tabs loaded. */
	public static MainActivity started() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		if (!(review instanceof ProgressDialog)) {
			click(review, DialogInterface.BUTTON_NEGATIVE);
		}
		assertTrue(Host.settle(() -> rows(activity, R.id.new_list).size() == 3 && rows(activity, R.id.popular_list).size() == 3));
		return activity;
	}

	public static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	public static List<String> rows(Activity activity, int id) {
		List<String> titles = new ArrayList<String>();
		ItemListAdapter adapter = Common.getItemListAdapter(list(activity, id));
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((MatomeItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/** Taps the list's "more" footer and waits for the next page. */
	public static void more(ListView list) {
		int before = Common.getItemListAdapter(list).getCount();
		list.performItemClick(null, before, 0);
		assertTrue(Host.settle(() -> Common.getItemListAdapter(list).getCount() > before));
	}

	/** The bookmark table's rows, newest first, as BookmarkDAO reads them. */
	public static List<ContentValues> bookmarks(Context context) {
		BookmarkDAO dao = new BookmarkDAO(context);
		SQLiteDatabase db = dao.getDatabaseHelper().getReadableDatabase();
		Cursor c = dao.query(db, Bookmark.CREATE_DATE, BookmarkDAO.SORT_TYPE_DESC);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.add(row);
		}
		c.close();
		db.close();
		return rows;
	}

	/**
	 * Dates the only bookmark back and renames it, bookmarks the same article again, and checks
	 * that only its creation date changed.
	 */
	public static void assertBookmarkingAgainRefreshesOnly(Context context, Runnable again) {
		ContentValues old = new ContentValues();
		old.put(Bookmark.CREATE_DATE, "2000-01-01 00:00:00");
		old.put(Bookmark.TITLE, "kept");
		new BookmarkDAO(context).update(bookmarks(context).get(0).getAsLong(Bookmark._ID), old);
		again.run();
		List<ContentValues> rows = bookmarks(context);
		assertEquals(1, rows.size());
		assertEquals("kept", rows.get(0).getAsString(Bookmark.TITLE));
		assertNotEquals("2000-01-01 00:00:00", rows.get(0).getAsString(Bookmark.CREATE_DATE));
	}

	/** Parses a feed as the load tasks do. */
	public static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	/** Long-presses a list row as the ListView does, and returns the dialog it opens. */
	public static AlertDialog longPress(ListView list, int position) {
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
