/*
 * Handles taps and long presses on article lists. A tap on the row past the last item builds the
 * next-page URL that matches how the list was first loaded, and runs ReadXmlTask to append to it.
 * A tap on an article opens WebViewActivity with the article's URL and details. A long press
 * offers three choices: open in the web view, open the original link in a browser, or bookmark.
 * Bookmarking goes through BookmarkDAO: it only refreshes create_date when the URL is already
 * stored, and otherwise inserts a new row.
 */
package com.free.mt2.event;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.free.mt2.R;
import com.free.mt2.activity.ItemListAdapter;
import com.free.mt2.activity.WebViewActivity;
import com.free.mt2.common.Common;
import com.free.mt2.data.MatomeItem;
import com.free.mt2.db.Bookmark;
import com.free.mt2.db.BookmarkDAO;
import com.free.mt2.logic.ReadXmlTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItemClickEvent implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "ItemClickEvent";

	private Activity mActivity;

	private View mFooter;

	public ItemClickEvent(Activity activity, View footer) {
    	mActivity = activity;
    	mFooter = footer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Log.d(TAG, "onItemClick");
		ListView listView = (ListView) parent;

		ItemListAdapter adapter = Common.getItemListAdapter(listView);

		// Position equal to the adapter count is the "read more" row after the last article.
		if (position == adapter.getCount()) {
			moreRead(listView);
		} else{
	        // クリックしたアイテムを取得します
	        MatomeItem item = (MatomeItem) listView.getItemAtPosition(position);

	        // getItemAtPosition can return null, in which case the tap does nothing.
	        if (item != null) {
	        	// The generated item URL is what the web view loads and also the key that
	        	// bookmarks are matched on.
	        	String url = Common.createItemURL(mActivity, item.getId());
	        	// Webviewを開く
	    		Intent intent = new Intent(mActivity.getApplicationContext(), WebViewActivity.class);
	    		intent.putExtra("url", url);
	    		intent.putExtra("title", item.getTitle());
	    		intent.putExtra("blog", item.getBlog());
	    		intent.putExtra("org_url", item.getLink());
	    		intent.putExtra("date", item.getOrgDate());
	    		mActivity.startActivity(intent);
	        }
		}
    }

	/**
	 * もっと読むの読み込みを行う
	 * @param listView
	 */
	private void moreRead(ListView listView) {
		// 続きを読む
		ItemListAdapter adapter = Common.getItemListAdapter(listView);
		int nextPage = adapter.getPage() + 1;
		String query = adapter.getQuery();
		String sort = "";

		// Sort is chosen by which list was tapped; any other list id leaves it empty, giving an
		// empty path segment such as "datalist//page:2.xml".
		if (listView.getId() == R.id.new_list) {
			sort = Common.SORT_NEW;
		} else if (listView.getId() == R.id.popular_list) {
			sort = Common.SORT_POPULAR;
		}

		// Both stay at these defaults if the adapter type matches none of the cases below.
		String url = "";
		int type = 0;

		// 0-3: 初回読み込み, 4-7: もっと読む
		switch (adapter.getType()) {
			// The initial-load and read-more variants of each kind share a case, and the request
			// always uses the _ADD type so later pages append instead of replacing.
			case ReadXmlTask.TYPE_TOP:
			case ReadXmlTask.TYPE_TOP_ADD:
			{
				// Top lists carry no query, so the short URL form is used.
				url = Common.createDataURL(mActivity, sort, nextPage);
				type = ReadXmlTask.TYPE_TOP_ADD;
				break;
			}
			case ReadXmlTask.TYPE_DATE:
			case ReadXmlTask.TYPE_DATE_ADD:
			{
				// For sort "new" and page 2 this gives "datalist/date/" + query +
				// "/new/page:2.xml".
				url = Common.createDataURL(mActivity, Common.SEARCH_DATE, query, sort, nextPage);
				type = ReadXmlTask.TYPE_DATE_ADD;
				break;
			}
			case ReadXmlTask.TYPE_WORD:
			case ReadXmlTask.TYPE_WORD_ADD:
			{
				url = Common.createDataURL(mActivity, Common.SEARCH_WORD, query, sort, nextPage);
				type = ReadXmlTask.TYPE_WORD_ADD;
				break;
			}
			case ReadXmlTask.TYPE_BLOG:
			case ReadXmlTask.TYPE_BLOG_ADD:
			{
				url = Common.createDataURL(mActivity, Common.SEARCH_BLOG, query, sort, nextPage);
				type = ReadXmlTask.TYPE_BLOG_ADD;
				break;
			}
		}

		readXml(nextPage, url, listView.getId(), type, query);
	}

	private void readXml(int page, String url, int listViewId, int type, String query) {
		// ReadXmlTask takes lists of URLs, list ids and footers, so the single values are wrapped
		// in one-element lists.
		List<String> urls = new ArrayList<String>();
		urls.add(url);
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(listViewId);
		List<View> footers = new ArrayList<View>();
		footers.add(mFooter);
		ReadXmlTask asyncTask = new ReadXmlTask(mActivity, urls, ids, footers, type, query);
		asyncTask.execute();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
		Log.d(TAG, "onItemClick");
		final ListView listView = (ListView) parent;

		final ItemListAdapter adapter = Common.getItemListAdapter(listView);

		// Returning false leaves a long press on the "read more" row unconsumed, so no menu is
		// shown for it.
		if (position == adapter.getCount()) {
			return false;
		} else {
			// The order of these labels fixes the meaning of which in the click handler: 0 opens
			// the web view, 1 opens a browser and 2 bookmarks.
			CharSequence[] items = new CharSequence[]{
					mActivity.getString(R.string.dialog_list_open),
					mActivity.getString(R.string.dialog_list_browser),
					mActivity.getString(R.string.dialog_list_bookmark)};

		    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    builder.setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            // which はクリックしたアイテムのインデックスが入る
		            MatomeItem item = (MatomeItem) listView.getItemAtPosition(position);
		            String url = Common.createItemURL(mActivity, item.getId());
			        switch (which) {
					case 0: {
			        	// Webviewを開く
			    		Intent intent = new Intent(mActivity.getApplicationContext(), WebViewActivity.class);
			    		intent.putExtra("url", url);
			    		intent.putExtra("title", item.getTitle());
			    		intent.putExtra("blog", item.getBlog());
			    		intent.putExtra("org_url", item.getLink());
			    		intent.putExtra("date", item.getOrgDate());
			    		mActivity.startActivity(intent);
						break;
					}
					case 1: {
						// ブラウザで開く
						Intent browser = new Intent("android.intent.action.VIEW", Uri.parse(item.getLink()));
						// ACTION_VIEW on the article's original link lets the system pick a
						// browser.
						mActivity.startActivity(browser);
						break;
					}
					case 2: {
						// ブックマークに追加
						BookmarkDAO dao = new BookmarkDAO(mActivity);
						boolean result;

						ContentValues values = new ContentValues();
						// A readable database is opened only for the URL lookup; it and the cursor
						// are closed in both branches before update or insert, which open and
						// close their own writable database.
						SQLiteDatabase db = dao.getDatabaseHelper().getReadableDatabase();
						Cursor c = dao.queryUrl(db, url);
						// When a bookmark with this URL exists, only CREATE_DATE is changed, so
						// its title, blog and date stay as first saved.
						if (c.moveToFirst()) {
							// 更新
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				            Date date = new Date();
				            values.put(Bookmark.CREATE_DATE, format.format(date));
				            // Column 0 is _ID because PROJECTION lists it first; it is read before
				            // the cursor is closed.
				            long id = c.getLong(0);
				            c.close();
				            db.close();
				            result = dao.update(id, values);
						} else {
							// 新規登録
							c.close();
							db.close();
							values.put(Bookmark.URL, url);
							values.put(Bookmark.ORG_URL, item.getLink());
							values.put(Bookmark.TITLE, item.getTitle());
							values.put(Bookmark.BLOG, item.getBlog());
							values.put(Bookmark.DATE, item.getOrgDate());

							// values has no CREATE_DATE here, so insert stamps the current time
							// itself.
							result = dao.insert(values);
						}

						// result is true when the update changed at least one row or the insert
						// returned a positive row id.
						if (result) {
							Toast.makeText(mActivity, mActivity.getText(R.string.msg_regist_complete), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mActivity, mActivity.getText(R.string.msg_regist_error), Toast.LENGTH_SHORT).show();
						}
						break;
					}
					default: {
			            break;
					}
					}
		        }
		    });

		    // 表示
		    AlertDialog alert = builder.create();
		    alert.show();
			// Returning true consumes the long press, so the normal click handler does not also
			// fire.
			return true;
		}
	}
}
