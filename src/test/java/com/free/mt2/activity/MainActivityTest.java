/*
 * Drives MainActivity, with its two article tabs new_list and popular_list, against the local feed
 * server. The tests cover the review prompt and how each of its three buttons affects later
 * starts, and paging through the footer in the normal, date, word and blog modes. They also cover
 * the top and refresh menus, word and date search, volume-key scrolling, the back confirmation,
 * the white theme, the error and empty toasts, and how SourceHandler reads padded page numbers.
 * Host.started gives a screen with the prompt cancelled and both tabs loaded.
 */
package com.free.mt2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import static com.free.mt2.Host.click;
import static com.free.mt2.Host.list;
import static com.free.mt2.Host.menu;
import static com.free.mt2.Host.more;
import static com.free.mt2.Host.rows;
import static com.free.mt2.Host.started;

import com.free.mt2.Host;
import com.free.mt2.R;
import com.free.mt2.common.Common;
import com.free.mt2.data.MatomeData;
import com.free.mt2.logic.ReadXmlTask;
import com.free.mt2.logic.SourceHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void feed() throws Exception {
		Host.feed();
	}

	@Test
	public void startsOnItsLayoutWithTheReviewPrompt() {
		// A first start with fresh preferences shows the review prompt before anything loads.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(review.isShowing());
		assertEquals(activity.getString(R.string.title_review), shadowOf(review).getTitle());
		assertEquals(activity.getString(R.string.btn_review_write), review.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(activity.getString(R.string.btn_review_cancel), review.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		assertEquals(activity.getString(R.string.btn_review_ok), review.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void reviewWriteOpensTheStorePageAndLoadsOnReturn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The positive button opens the store page and leaves the lists unloaded until the
		// activity comes back.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		Intent store = shadowOf((Activity) activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(activity.getString(R.string.url_review), store.getDataString());
		assertNull(Common.getItemListAdapter(list(activity, R.id.new_list)));

		// Loading starts on the return to the activity, and later starts skip the prompt.
		controller.pause().stop().restart().start().resume();
		assertTrue(Host.settle(() -> rows(activity, R.id.new_list).size() == 3));
		assertEquals(3, rows(activity, R.id.popular_list).size());
		assertNoReviewOnNextStart();
	}

	@Test
	public void reviewCancelLoadsBothTabsAndIsNotAskedAgain() {
		MainActivity activity = started();

		// Each tab holds the first three articles of its own feed.
		assertEquals(Arrays.asList("猫のための新しい爪とぎ", "タブレットで読書", "初練習に密着 <速報>"), rows(activity, R.id.new_list));
		assertEquals(Arrays.asList("猫の手も借りたい年末", "始発電車の車窓から", "スマホの電池を長持ちさせる方法"),
				rows(activity, R.id.popular_list));
		// The default title names today's articles.
		assertEquals("MT2 - 今日の記事", activity.getTitle().toString());
		assertNoReviewOnNextStart();
	}

	@Test
	public void reviewLaterLoadsAndAsksAgainNextStart() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The neutral button loads now but leaves the prompt on for the next start.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(Host.settle(() -> rows(activity, R.id.new_list).size() == 3));

		// Clears the recorded dialogs so getLatestAlertDialog sees only the next activity's
		// dialog.
		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(review.isShowing());
		assertEquals(activity.getString(R.string.title_review), shadowOf(review).getTitle());
	}

	@Test
	public void moreAppendsTheNextPageInEveryModeUntilTheLast() {
		MainActivity activity = started();
		ListView newList = list(activity, R.id.new_list);
		ListView popularList = list(activity, R.id.popular_list);

		// After the first load, one footer row is present. Each call to more() adds a page until
		// the footer goes, giving 13 articles in all.
		assertEquals(1, newList.getFooterViewsCount());
		while (newList.getFooterViewsCount() > 0) {
			more(newList);
		}
		List<String> all = rows(activity, R.id.new_list);
		assertEquals(13, all.size());
		assertEquals("猫がこたつで丸くなる", all.get(12));
		// Popular paging appends after the first three rows, so the fourth row is the first
		// article of the next page.
		more(popularList);
		assertEquals("猫がこたつで丸くなる", rows(activity, R.id.popular_list).get(3));

		// Date and word search restart at page one. Each has two pages here, 3 + 1 = 4 rows, after
		// which the footer is removed.
		searchDate(activity, 2024, 0, 5);
		more(newList);
		assertEquals(4, rows(activity, R.id.new_list).size());
		assertEquals(0, newList.getFooterViewsCount());

		searchWord(activity, "猫");
		more(newList);
		assertEquals(4, rows(activity, R.id.new_list).size());
		assertEquals(0, newList.getFooterViewsCount());

		// A blog_id extra narrows the lists to that blog. Its second page completes the four
		// articles of blog 1.
		MainActivity blog = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("blog_id", "1")).setup().get();
		assertTrue(Host.settle(() -> rows(blog, R.id.new_list).size() == 3));
		more(list(blog, R.id.new_list));
		assertEquals(Arrays.asList("猫のための新しい爪とぎ", "猫の手も借りたい年末", "猫と犬の昼寝対決", "猫がこたつで丸くなる"),
				rows(blog, R.id.new_list));
		assertEquals(0, list(blog, R.id.new_list).getFooterViewsCount());
	}

	@Test
	public void topAndRefreshRepeatTheirLoads() {
		MainActivity activity = started();
		// The trailing space is part of the keyword and must survive the repeated load.
		searchWord(activity, "密着 ");
		assertEquals(Arrays.asList("初練習に密着 <速報>"), rows(activity, R.id.new_list));

		// the keyword is encoded once again
		menu(activity, 2);
		// Refresh repeats the current search, so the single match and the keyword title remain.
		assertTrue(Host.settle(() -> rows(activity, R.id.new_list).size() == 1));
		assertEquals("『密着 』の検索結果 - MT2", activity.getTitle().toString());

		// Top (menu 1) returns to today's articles. Refresh after a more() reloads page one only,
		// giving three rows with the footer back.
		menu(activity, 1);
		assertTrue(Host.settle(() -> "MT2 - 今日の記事".equals(activity.getTitle().toString())));
		assertTrue(Host.settle(() -> rows(activity, R.id.new_list).size() == 3));
		more(list(activity, R.id.new_list));
		menu(activity, 2);
		assertTrue(Host.settle(() -> rows(activity, R.id.new_list).size() == 3));
		assertEquals(1, list(activity, R.id.new_list).getFooterViewsCount());
	}

	@Test
	public void wordSearchFillsBothTabsAndIgnoresAnEmptyWord() {
		MainActivity activity = started();
		// A search fills both tabs with matching titles, and the screen title shows the word
		// inside 『』.
		searchWord(activity, "猫");

		assertEquals("『猫』の検索結果 - MT2", activity.getTitle().toString());
		for (int id : new int[] { R.id.new_list, R.id.popular_list }) {
			assertEquals(3, rows(activity, id).size());
			for (String title : rows(activity, id)) {
				assertTrue(title, title.contains("猫"));
			}
		}
		assertEquals("猫の手も借りたい年末", rows(activity, R.id.popular_list).get(0));

		// Submitting the dialog without typing leaves the previous search's title and rows in
		// place.
		menu(activity, 3);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Idles again so that any work posted by the click has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("『猫』の検索結果 - MT2", activity.getTitle().toString());
		assertEquals(3, rows(activity, R.id.new_list).size());

		// a keyword holding "&" comes back whole
		searchWord(activity, "塩 & 胡椒");
		assertEquals("『塩 & 胡椒』の検索結果 - MT2", activity.getTitle().toString());
	}

	@Test
	public void paddedPageNumbersAreRead() throws Exception {
		MatomeData data = new MatomeData();
		// The same padding rule as the blog feed: "\n  2\n" gives 2 and " 3 " gives 3.
		Host.parse("<datalist>\n<page>\n  2\n</page>\n<maxpage> 3 </maxpage>\n</datalist>", new SourceHandler(data));
		assertEquals(2, data.getPage());
		assertEquals(3, data.getMaxPage());
	}

	@Test
	public void dateSearchShowsThatDaysArticles() {
		MainActivity activity = started();
		// Month 0 is January, so the title reads 2024年1月5日.
		searchDate(activity, 2024, 0, 5);

		assertEquals("2024年1月5日の記事 - MT2", activity.getTitle().toString());
		assertEquals(Arrays.asList("夜行列車の思い出", "猫の手も借りたい年末", "残り物で作るチャーハン"), rows(activity, R.id.new_list));
		assertEquals("猫の手も借りたい年末", rows(activity, R.id.popular_list).get(0));
	}

	@Test
	public void volumeKeysMoveTheCurrentTabsList() {
		MainActivity activity = started();
		// Loads every popular page first, so there are rows below position 4 to scroll to.
		while (list(activity, R.id.popular_list).getFooterViewsCount() > 0) {
			more(list(activity, R.id.popular_list));
		}
		// The volume keys act on the current tab's list; the other tab's list stays at 0.
		activity.getTabHost().setCurrentTab(1);
		ListView popular = list(activity, R.id.popular_list);
		popular.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();

		// From first visible position 4, volume down moves to 5 and two volume ups move to 3, one
		// row per press.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, popular.getFirstVisiblePosition());
		for (int i = 0; i < 2; i++) {
			activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, popular.getFirstVisiblePosition());
		assertEquals(0, list(activity, R.id.new_list).getFirstVisiblePosition());

		// With button_volume off, the key is not consumed and is left to the system.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("button_volume", false).commit();
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
	}

	@Test
	public void backAsksBeforeLeavingUnlessTheSettingIsOff() {
		MainActivity activity = started();
		// Only the up event is sent. It opens the 確認 dialog, and the activity stays open until its
		// positive button is pressed.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確認", shadowOf(confirm).getTitle());
		assertFalse(activity.isFinishing());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// With exit_confirm off, back finishes the activity at once.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("exit_confirm", false).commit();
		MainActivity other = started();
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
	}

	@Test
	public void whiteThemeColoursTheScreen() {
		// Theme value "1" selects white: the background, the article title text and the tab text
		// take their colours from it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("display_theme_color", "1").commit();
		MainActivity activity = started();

		int white = activity.getResources().getColor(R.color.white_background);
		assertEquals(white, ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor());
		TextView title = (TextView) list(activity, R.id.new_list).getAdapter().getView(0, null, list(activity, R.id.new_list))
				.findViewById(R.id.text_title);
		assertEquals(activity.getResources().getColor(R.color.white_main_text), title.getCurrentTextColor());
		TextView tab = (TextView) activity.getTabHost().getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		assertEquals(activity.getResources().getColor(R.color.grey_tab_text), tab.getCurrentTextColor());
	}

	@Test
	public void loadErrorsAndEmptyResultsShowTheirToasts() {
		MainActivity activity = started();
		// A search with no hits gives the no-data toast and removes the footer.
		searchWord(activity, "存在しない言葉");
		assertEquals(activity.getString(R.string.msg_no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(activity, R.id.new_list).getFooterViewsCount());

		// Blog 99 is expected to end in the connection-error toast from the stub server.
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("blog_id", "99")).setup();
		assertTrue(Host.settle(() -> activity.getString(R.string.msg_err_connection).equals(ShadowToast.getTextOfLatestToast())));

		// an article page is HTML, not a feed
		List<String> urls = new ArrayList<String>();
		urls.add(Common.createItemURL(activity, "1"));
		// A ReadXmlTask run by hand with one URL and one list, in top mode and with null as its
		// last argument, should end in the parse-error toast.
		new ReadXmlTask(activity, urls, Arrays.asList(R.id.new_list), Arrays.asList(new android.view.View(activity)),
				ReadXmlTask.TYPE_TOP, null).execute();
		assertTrue(Host.settle(() -> activity.getString(R.string.msg_err_parse).equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * A later start must skip the review prompt, so the latest dialog is the load's progress
	 * dialog.
	 */
	private void assertNoReviewOnNextStart() {
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(Host.settle(() -> rows(again, R.id.new_list).size() == 3));
	}

	/**
	 * Opens the search dialog (menu 3), types the word and submits. It waits until the title
	 * starts with the formatted keyword or any toast exists, so a search with no hits does not
	 * stall the wait.
	 */
	private static void searchWord(MainActivity activity, String word) {
		menu(activity, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView().findViewById(R.id.text_search)).setText(word);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.settle(() -> activity.getTitle().toString().startsWith(Common.formatKeyWord(word))
				|| ShadowToast.getLatestToast() != null));
	}

	/**
	 * Opens the date dialog (menu 4), sets the date with the month as DatePicker takes it (0 for
	 * January) and waits for a date title.
	 */
	private static void searchDate(MainActivity activity, int year, int month, int day) {
		menu(activity, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(dialog).getView().findViewById(R.id.date_picker)).updateDate(year, month, day);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.settle(() -> activity.getTitle().toString().endsWith("日の記事 - MT2")));
	}
}
