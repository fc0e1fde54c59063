/*
 * Static helpers shared by the list screens and click handlers. They unwrap the real list adapter
 * from a ListView that may be wrapped for header or footer rows, and they build request URLs by
 * joining the url_domain string resource with fixed path pieces; the values are inserted as given.
 * They also turn raw date strings into Japanese year/month/day text, and apply the screen-rotation
 * preference to an activity.
 */
package com.free.mt2.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.free.mt2.R;
import com.free.mt2.activity.BlogListAdapter;
import com.free.mt2.activity.ItemListAdapter;

import java.util.Calendar;

public class Common {

	/**
	 * Sort keys used as a path segment by both createDataURL overloads; SORT_NEW and SORT_POPULAR
	 * are chosen by list id in ItemClickEvent.
	 */
	public static final String SORT_NEW = "new";

	public static final String SORT_POPULAR = "bm";

	/**
	 * Search kinds passed as the second argument of the five-argument createDataURL, where they
	 * become the first path segment after datalist/.
	 */
	public static final String SEARCH_WORD = "search";

	public static final String SEARCH_DATE = "date";

	public static final String SEARCH_BLOG = "blog";

	/**
	 * 記事一覧取得用アダプタを取得する
	 * @param ListView
	 * @return ItemListAdapter
	 */
	public static ItemListAdapter getItemListAdapter(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		ItemListAdapter itemListAdapter;
		// A ListView that has header or footer views returns a HeaderViewListAdapter from
		// getAdapter, so the real adapter must be unwrapped; any other adapter type makes the cast
		// throw ClassCastException, and a null adapter returns null.
		if (adapter instanceof HeaderViewListAdapter) {
			itemListAdapter = (ItemListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			itemListAdapter = (ItemListAdapter) adapter;
		}

		return itemListAdapter;
	}

	/**
	 * ブログ一覧取得用アダプタを取得する
	 * @param ListView
	 * @return BlogListAdapter
	 */
	public static BlogListAdapter getBlogListAdapter(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		BlogListAdapter blogListAdapter;
		// Same unwrapping as getItemListAdapter, so the footer row added to the blog list does not
		// break the cast.
		if (adapter instanceof HeaderViewListAdapter) {
			blogListAdapter = (BlogListAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			blogListAdapter = (BlogListAdapter) adapter;
		}

		return blogListAdapter;
	}

	/**
	 * データ一覧取得URLの作成をおこなう
	 * @param Context
	 * @param String ソート種別
	 * @param int ページ
	 * @return String
	 */
	public static String createDataURL(Context context, String sort, int page) {

		String domain = context.getString(R.string.url_domain);
		// For example sort "new" and page 2 give domain + "datalist/new/page:2.xml".
		String url = domain + "datalist/" + sort + "/page:" + String.valueOf(page) + ".xml";
		return url;
	}

	/**
	 * データ一覧取得URLの作成をおこなう
	 * @param Context
	 * @param String 検索種別
	 * @param String キーワード
	 * @param String ソート種別
	 * @param int ページ
	 * @return String
	 */
	public static String createDataURL(Context context, String keyword, String query, String sort, int page) {

		String domain = context.getString(R.string.url_domain);
		// The keyword argument carries the search kind and query carries its value, so ("search",
		// q, "bm", 1) gives domain + "datalist/search/" + q + "/bm/page:1.xml".
		String url = domain + "datalist/" + keyword + "/" + query + "/" + sort + "/page:" + String.valueOf(page)
				+ ".xml";
		return url;
	}

	/**
	 * 記事詳細取得URLの作成をおこなう
	 * @param Context
	 * @param String ID
	 * @return String
	 */
	public static String createItemURL(Context context, String id) {

		String domain = context.getString(R.string.url_domain);
		// Unlike the list URLs, no ".xml" suffix is added; the id is appended directly after
		// item/.
		String url = domain + "item/" + id;
		return url;
	}

	/**
	 * ブログ一覧取得URLの作成をおこなう
	 * @param Context
	 * @param int ページ
	 * @return String
	 */
	public static String createBlogURL(Context context, int page) {

		String domain = context.getString(R.string.url_domain);
		// Page 3 gives domain + "bloglist/page:3.xml".
		String url = domain + "bloglist/page:" + String.valueOf(page) + ".xml";
		return url;
	}

	/**
	 * 日付のフォーマットを統一する
	 * @param String 日付(yyyyMMdd)
	 * @return String
	 */
	public static String formatDate(String date) {
		String dateTime = date;
		// Only strings of exactly eight characters are converted; null or any other length comes
		// back unchanged, and non-digits in the month or day positions make parseInt throw
		// NumberFormatException.
		if (date != null && date.length() == 8) {
			String year = date.substring(0, 4);
			// parseInt drops leading zeros, so a month of 03 is shown as 3.
			String month = String.valueOf(Integer.parseInt(date.substring(4, 6)));
			String day = String.valueOf(Integer.parseInt(date.substring(6, 8)));
			dateTime = year + "年" + month + "月" + day + "日";
		}
		return dateTime;
	}

	/**
	 * 日時のフォーマットを統一する
	 * @param String 日時(yyyy-MM-dd HH:mm:ss)
	 * @return String
	 */
	public static String formatDateTime(String dateTime) {
		String format = dateTime;
		// Only the 19-character form is converted; the seconds at positions 17-18 are ignored, and
		// hour and minutes also lose leading zeros, so 05 minutes becomes 5.
		if (dateTime != null && dateTime.length() == 19) {
			String year = dateTime.substring(0, 4);
			String month = String.valueOf(Integer.parseInt(dateTime.substring(5, 7)));
			String day = String.valueOf(Integer.parseInt(dateTime.substring(8, 10)));
			String hour = String.valueOf(Integer.parseInt(dateTime.substring(11, 13)));
			String minutes = String.valueOf(Integer.parseInt(dateTime.substring(14, 16)));

			Calendar cal = Calendar.getInstance();
			int currentYear = cal.get(Calendar.YEAR);
			// The year is left out when it equals the device calendar's current year.
			if (currentYear == Integer.parseInt(year)) {
				format = month + "月" + day + "日 " + hour + "時" + minutes + "分";
			} else {
				format = year + "年" + month + "月" + day + "日 " + hour + "時" + minutes + "分";
			}
		}
		return format;
	}

	public static String formatKeyWord(String keyword) {
		// String concatenation turns a null keyword into the text null inside the brackets.
		return "『" + keyword + "』";
	}

	public static void setOrientation(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The display_rotate preference defaults to true, letting the system rotate the screen;
		// false locks the activity to portrait.
		boolean display_rotate = preferences.getBoolean("display_rotate", true);
		if (display_rotate) {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
