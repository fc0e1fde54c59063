/*
 * Lists saved bookmarks read through BookmarkDAO, sorted by the column and direction stored in
 * preferences. getBookmark copies the cursor rows into BookmarkData objects and sets a new adapter
 * on each call; it also assigns mListView. A tap opens the bookmark in WebViewActivity. A long
 * press offers opening it in the app, opening it in a browser, or deleting it. The options menu
 * lets the user pick a sort order, which is saved, or delete all bookmarks. Every delete writes to
 * the database first, then updates the adapter and shows the empty message once no rows are left.
 */
package com.free.mt2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.free.mt2.R;
import com.free.mt2.common.Common;
import com.free.mt2.data.BookmarkData;
import com.free.mt2.db.BookmarkDAO;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * ブックマーク一覧画面。<br>
 * ブックマーク一覧を表示する<br>
 * 
 */
public class BookmarkActivity extends Activity {
	// ログ出力用TAG
	private static final String TAG = "BookmarkActivity";

	// Listパラメータ
	private ListView mListView;

	// ソートメニューダイアログ
	private AlertDialog mSortDialog;

	// アドセレレーションパラメータ
	private boolean isCalledAMoAd = false;
	private boolean isCalledNend = false;


	// adView
	private AdView adView;
	private Activity mActivity;

	// パラメータメニューID
	private static final int MENU_ID_SORT = (Menu.FIRST); // ソート
	private static final int MENU_ID_DELETE = (Menu.FIRST + 1); // 削除

	/**
	 * ブックマーク一覧画面の生成処理。<br>
	 * 1.画面タイトルの設定<br>
	 * 
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.bookmark);
		Log.d(TAG, "onCreate");

		// Titleバーに表示するテキストの設定
		setTitle(getString(R.string.app_name) + " - "
				+ getString(R.string.title_bookmark));

		// 設定を取得
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// These defaults match sort index 0 in getSortIndex, so a first run sorts by creation
		// date, newest first.
		String sort = sp.getString("bookmark_sort", "create_date");
		String sort_type = sp.getString("bookmark_sort_type", "DESC");

		// ブックマークを取得
		getBookmark(sort, sort_type);

		// 色を設定
		setTheme();

		// 画面の向きを設定する
		Common.setOrientation(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		
		// ListViewのクリックイベント
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				ListView list = (ListView) parent;
				BookmarkAdapter adapter = (BookmarkAdapter) list.getAdapter();
				BookmarkData data = (BookmarkData) adapter
						.getItem(position);
				Intent intent = new Intent(getApplicationContext(),
						WebViewActivity.class);
				intent.putExtra("url", data.getUrl());
				intent.putExtra("title", data.getTitle());
				intent.putExtra("blog", data.getBlog());
				intent.putExtra("org_url", data.getOrgUrl());
				// "date" carries the raw stored date from getOrgDate, not the formatted text shown
				// in the row.
				intent.putExtra("date", data.getOrgDate());
				
				startActivity(intent);
			}
		});

		// ListViewの長押しイベント
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// 長押しで操作メニューのダイアログを表示
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				ListView list = (ListView) parent;
				final BookmarkAdapter adapter = (BookmarkAdapter) list
						.getAdapter();
				// position, adapter and data are final because the nested dialog listeners capture
				// them. The delete path later removes this exact position.
				final BookmarkData data = (BookmarkData) adapter
						.getItem(position);
				// ダイアログ表示
				final CharSequence[] items = {
						getString(R.string.dialog_bookmark_open),
						getString(R.string.dialog_bookmark_browser),
						getString(R.string.dialog_bookmark_delete) };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						BookmarkActivity.this);
				builder.setTitle(getString(R.string.dialog_title_bookmark));
				builder.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								// The cases follow the order of the items array: 0 opens in
								// WebViewActivity, 1 opens the original URL in an external app
								// with ACTION_VIEW, and 2 asks for confirmation before deleting.
								switch (item) {
								case 0:
									Intent intent = new Intent(
											getApplicationContext(),
											WebViewActivity.class);
									intent.putExtra("url", data.getUrl());
									intent.putExtra("title", data
											.getTitle());
									intent.putExtra("blog", data.getBlog());
									intent.putExtra("org_url", data.getOrgUrl());
									intent.putExtra("date", data.getOrgDate());
									startActivity(intent);
									break;
								case 1:
									Intent intent2 = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(data.getOrgUrl()));
									startActivity(intent2);
									break;
								case 2:
									// ブックマークを削除するか確認

									AlertDialog.Builder builder = new AlertDialog.Builder(
											BookmarkActivity.this);
									builder
											.setTitle(getString(R.string.dialog_title_bookmark_delete));
									builder
											.setMessage(getString(R.string.dailog_msg_bookmark_delete));
									builder
											.setPositiveButton(
													getString(R.string.dialog_ok_bookmark),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {

															// DB削除
															BookmarkDAO dao = new BookmarkDAO(
																	BookmarkActivity.this);
															// The database row is deleted by its id first. The
															// same entry is then removed from the adapter by the
															// position captured at long-press time.
															dao
																	.delete(data
																			.getId());

															// 削除してっリストを更新
															adapter
																	.remove(position);
															adapter
																	.notifyDataSetChanged();

															// 確認メッセージを表示
															Toast
																	.makeText(
																			BookmarkActivity.this,
																			getString(R.string.msg_bookmark_delete_conplete),
																			Toast.LENGTH_SHORT)
																	.show();

															// ブックマークがない場合表示
															if (adapter
																	.getCount() == 0) {
																TextView text_non_bookamrk = (TextView) findViewById(R.id.text_non_bookamrk);
																text_non_bookamrk
																		.setVisibility(View.VISIBLE);
															}

														}
													});
									// A null listener on the negative button just closes the
									// dialog without deleting.
									builder
											.setNegativeButton(
													getString(R.string.dialog_cancel_bookmark),
													null);
									AlertDialog alert = builder
											.create();
									alert.show();
									break;
								default:
									break;
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
		mListView.setScrollingCacheEnabled(false);

	}

	/**
	 * オプションメニュー生成処理。
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_SORT, Menu.NONE,
				getString(R.string.menu_bookmark_sort))
				.setIcon(R.drawable.ic_menu_sort_by_size);
		menu.add(Menu.NONE, MENU_ID_DELETE, Menu.NONE,
				getString(R.string.menu_bookmark_delete))
				.setIcon(R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * オプションメニュー選択イベント。
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_SORT: // ソートメニュー

			final CharSequence[] items = {
					getString(R.string.dialog_item_bookmark_sort1),
					getString(R.string.dialog_item_bookmark_sort2),
					getString(R.string.dialog_item_bookmark_sort3),
					getString(R.string.dialog_item_bookmark_sort4) };

			AlertDialog.Builder sortbuilder = new AlertDialog.Builder(
					this);
			sortbuilder.setTitle(getString(R.string.dialog_title_bookmark_sort));
			// getSortIndex marks the saved choice as checked. Each index maps to a column and
			// direction: 0 is create_date DESC, 1 is create_date ASC, 2 is date DESC and 3 is date
			// ASC.
			sortbuilder.setSingleChoiceItems(items, getSortIndex(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int item) {
							String sort = "";
							String sort_type = "";

							// 選択したアイテムを設定
							switch (item) {
							case 0:
								sort = "create_date";
								sort_type = "DESC";
								break;
							case 1:
								sort = "create_date";
								sort_type = "ASC";
								break;
							case 2:
								sort = "date";
								sort_type = "DESC";
								break;
							case 3:
								sort = "date";
								sort_type = "ASC";
								break;
							default:
								break;
							}

							// 設定変更
							editPreferences(sort, sort_type);

							// リストを更新
							getBookmark(sort, sort_type);

							// ダイアログを閉じる
							mSortDialog.dismiss();
						}
					});

			mSortDialog = sortbuilder.create();
			mSortDialog.show();

			break;
		case MENU_ID_DELETE: // 削除メニュー

			AlertDialog.Builder deletebuilder = new AlertDialog.Builder(
					this);
			deletebuilder.setTitle(getString(R.string.dialog_title_bookmark_delete));
			deletebuilder
					.setMessage(getString(R.string.dailog_msg_bookmark_delete));
			deletebuilder.setPositiveButton(
					getString(R.string.dialog_ok_bookmark),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							// DB削除
							BookmarkDAO dao = new BookmarkDAO(
									BookmarkActivity.this);
							// The no-argument delete is called here, in contrast to delete(id) for
							// a single row. The adapter is then emptied to match, and the empty
							// message is always shown afterward.
							dao.delete();

							// リストを更新
							BookmarkAdapter adapter = (BookmarkAdapter) mListView
									.getAdapter();
							adapter.clear();
							adapter.notifyDataSetChanged();

							// 確認メッセージを表示
							Toast
									.makeText(
											BookmarkActivity.this,
											getString(R.string.msg_bookmark_delete_conplete),
											Toast.LENGTH_SHORT).show();

							// ブックマークがない場合表示
							TextView text_non_bookamrk = (TextView) findViewById(R.id.text_non_bookamrk);
							text_non_bookamrk
									.setVisibility(View.VISIBLE);
						}
					});
			deletebuilder.setNegativeButton(
					getString(R.string.dialog_cancel_bookmark), null);

			AlertDialog deleteDialog = deletebuilder.create();
			deleteDialog.show();

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ブックマークを取得し画面に表示する。<br>
	 * 
	 */
	private void getBookmark(String sort, String sort_type) {
		// bookmark情報を取得
		BookmarkDAO dao = new BookmarkDAO(BookmarkActivity.this);
		// A readable database is opened from the DAO's helper. The rows are copied into list so
		// that the cursor and database can be closed before the adapter is built.
		SQLiteDatabase db = dao.getDatabaseHelper().getReadableDatabase();
		Cursor c = dao.query(db, sort, sort_type);
		ArrayList<BookmarkData> list = new ArrayList<BookmarkData>();
		// When the query returns no rows, the loop is skipped and the empty message keeps whatever
		// visibility it already had.
		if (c.moveToFirst()) {
			TextView text_non_bookamrk = (TextView) findViewById(R.id.text_non_bookamrk);
			text_non_bookamrk.setVisibility(View.GONE);
			do {
				BookmarkData data = new BookmarkData();
				// The column indices must match the column order of the DAO query: 0 id, 1 url, 2
				// original url, 3 title, 4 blog, 5 date, 6 creation date.
				data.setId(c.getLong(0));
				data.setUrl(c.getString(1));
				data.setOrgUrl(c.getString(2));
				data.setTitle(c.getString(3));
				data.setBlog(c.getString(4));
				// Column 5 is stored twice: formatted for display, and raw as the value passed on
				// in the "date" extra.
				data.setDate(Common.formatDateTime(c.getString(5)));
				data.setOrgDate(c.getString(5));
				// The creation date is stored with a Japanese "registered at" label already
				// prefixed, so the adapter displays it as is.
				data.setCreateDate("登録日時："
						+ Common.formatDateTime(c.getString(6)));
				list.add(data);
			} while (c.moveToNext());

		}

		c.close();
		db.close();

		// 画面を表示
		mListView = (ListView) findViewById(R.id.bookmark_list);
		// A new adapter replaces the old one on each call, which is how a sort change reorders the
		// list.
		final BookmarkAdapter adapter = new BookmarkAdapter(this, list);
		mListView.setAdapter(adapter);

	}

	/**
	 * 設定パラメータを変更する。<br>
	 * 
	 */
	private void editPreferences(String sort, String sort_type) {
		// 設定変更
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("bookmark_sort", sort);
		editor.putString("bookmark_sort_type", sort_type);
		// commit writes the change synchronously before getBookmark reloads.
		editor.commit();
	}

	/**
	 * 設定されているソート種別よりソートIndexを取得する。<br>
	 * 
	 */
	private int getSortIndex() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String sort = sp.getString("bookmark_sort", "create_date");
		String sort_type = sp.getString("bookmark_sort_type", "DESC");
		// Any saved pair outside the four known combinations falls back to index 0.
		int i = 0;

		if ("create_date".equals(sort) && "DESC".equals(sort_type)) {
			i = 0;
		} else if ("create_date".equals(sort) && "ASC".equals(sort_type)) {
			i = 1;
		} else if ("date".equals(sort) && "DESC".equals(sort_type)) {
			i = 2;
		} else if ("date".equals(sort) && "ASC".equals(sort_type)) {
			i = 3;
		}

		return i;
	}

	/**
	 * 設定に応じて配色を変更する。
	 */
	private void setTheme() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String display_theme_color = sp.getString("display_theme_color", "0");
		
		// Besides the background, this only colours the empty-list message; the row colours come
		// from BookmarkAdapter.getView using the same key.
		if (display_theme_color.equals("0")){
			// 背景色の設定変更
			findViewById(R.id.bookmark_layout).setBackgroundColor(getResources().getColor((R.color.black_background)));
			
			// ブックマークなしメッセージの文字色を変更
			TextView t = (TextView)findViewById(R.id.text_non_bookamrk);
			t.setTextColor(getResources().getColor((R.color.black_main_text)));
			
		}else{
			// 背景色の設定変更
			findViewById(R.id.bookmark_layout).setBackgroundColor(getResources().getColor((R.color.white_background)));
			
			// ブックマークなしメッセージの文字色を変更
			TextView t = (TextView)findViewById(R.id.text_non_bookamrk);
			t.setTextColor(getResources().getColor((R.color.white_main_text)));
			
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
	    		|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
	    		) {  
	        int position;
	    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){  
	    		// This works like BlogListActivity.onKeyDown: volume down moves one row forward,
	    		// and volume up moves one row back, stopping at 0.
	    		position = mListView.getFirstVisiblePosition() + 1;
	    	}else{
	    		position = mListView.getFirstVisiblePosition() - 1;
	    		if (position < 0){
	    			position = 0;
	    		}
	    	}
	    	mListView.setSelection(position);
	        return true;  
	    }  
	    return super.onKeyDown(keyCode, event);        
	}  
	
	
	
	@Override
	protected void onDestroy() {
		
			
		super.onDestroy();
	}

}
