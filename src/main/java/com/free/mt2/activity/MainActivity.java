/*
 * Shows blog articles in two tabs, a newest list and a popular list, each a ListView with its own
 * "more" footer. Content is loaded by building two data URLs and passing them to a ReadXmlTask.
 * The current mode (top, date, word or blog) and its query value are kept in fields, so refresh()
 * can repeat the last fetch and the options menu can shrink in blog mode. Theme, volume-key
 * scrolling and exit confirmation are read from the default shared preferences each time they are
 * used. A one-time review prompt is stored in a separate preference file. onPause cancels the
 * running task and dismisses its progress dialog.
 */
package com.free.mt2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.free.mt2.R;
import com.free.mt2.common.Common;
import com.free.mt2.event.ItemClickEvent;
import com.free.mt2.logic.ReadXmlTask;
import com.google.android.gms.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity {
	/** デバッグタグ用 */
	private static final String TAG = "MainActivity";
	/** タブ名NEW */
	private static final String TAB_NEW = "TabNew";
	/** タブ名POPULAR */
	private static final String TAB_POPULAR = "TabPopular";

	/** 保存先ファイル名 */
	private static final String PREFS_NAME = "MT2PrefsFile_v2";
	/** Prefキーレビュー確認 */
	private static final String PREFS_KEY_REVIEW = "review_v2";

	/** Activityタイプ */
	private static final int ACTIVITY_TYPE_TOP = 0;
	/**
	 * These mode values are also passed to ReadXmlTask as its type argument, so they must stay in
	 * step with what that task expects.
	 */
	private static final int ACTIVITY_TYPE_DATE = 1;
	private static final int ACTIVITY_TYPE_WORD = 2;
	private static final int ACTIVITY_TYPE_BLOG = 3;

	/** メニューNo */
	private static final int MENU_ID_TOP = 1;
	private static final int MENU_ID_REFRESH = 2;
	private static final int MENU_ID_SEARCH = 3;
	private static final int MENU_ID_DATE = 4;
	private static final int MENU_ID_BLOGS = 5;
	private static final int MENU_ID_BOOKMARK = 6;
	private static final int MENU_ID_SETTING = 7;
	/** ブログ リストActivityコール用 */
	private static final int BLOG_LIST_ACTIVITY = 0;
	/** セッティングActivityコール用 */
	private static final int SETTING_ACTIVITY = 1;
	/** プログレスダイアログ */
	private ProgressDialog mDialog;
	/** 取得インスタンス */
	private ReadXmlTask mAsyncTask;
	/** アクティビティインスタンス */
	private Activity mActivity;

	/** Activityタイプ */
	private int mActivityType;
	/** 指定日付 */
	private String mQueryDate;
	/** 指定キーワード */
	private String mKeyword;
	/** 指定ブログID */
	private String mBlogId;
	/** フッター:NEW */
	private View mNewFooter;
	/** フッター:POPULA */
	private View mPopularFooter;

	/** 広告インスタンス */
	private AdView adView;

	/**
	 * Set when the user leaves to write a review. The positive review button does not load data
	 * itself, so onStart checks this flag on return and loads the top data then.
	 */
	private boolean backReview = false;

	/**
	 * Recolors every tab title on each resume so that a theme change made in settings reaches the
	 * tab labels. "0" is also the default when the key is unset, so a fresh install gets the dark
	 * text color.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		TabHost tabhost = getTabHost();
		for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++) {

			TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(MainActivity.this);

			if ("0".equals(sp.getString("display_theme_color", "0"))) {
				// 黒テーマ

				tv.setTextColor(getResources().getColor(
						R.color.black_main_text));
			} else {
				// 白テーマ
				tv.setTextColor(getResources().getColor(
						R.color.grey_tab_text));

			}

		}
	}

	/**
	 * Builds the two tabs, inflates one footer per list and attaches an ItemClickEvent to each
	 * list. It then applies theme and orientation and chooses the first load. A "blog_id" extra
	 * starts blog mode directly, with no review prompt. Otherwise the review dialog decides when
	 * the top data is loaded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		/* タブレイアウトの取得 */
		LayoutInflater layoutInflaterList = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		/* 全体レイアウトをセットする */
		setContentView(R.layout.main);

		/* タブ設定 */
		TabHost tabHost = getTabHost();

		/* newタブの設定 */
		TabHost.TabSpec tabNew = tabHost.newTabSpec(TAB_NEW);
		tabNew.setIndicator(getString(R.string.tab_new),
				getResources().getDrawable(R.drawable.tab_icon_new));
		// These content ids must refer to views inside R.layout.main, or addTab cannot find the
		// tab content.
		tabNew.setContent(R.id.new_content);
		tabHost.addTab(tabNew);

		/* popularタブの設定 */
		TabHost.TabSpec tabPopular = tabHost.newTabSpec(TAB_POPULAR);
		tabPopular.setIndicator(getString(R.string.tab_popular),
				getResources().getDrawable(R.drawable.tab_icon_popular));
		tabPopular.setContent(R.id.popular_content);
		tabHost.addTab(tabPopular);

		/* フッターレイアウトの取得 */
		mNewFooter = layoutInflaterList.inflate(R.layout.more_read, null);
		// Each list needs its own footer instance because a View can belong to only one parent.
		// The same footers go to ItemClickEvent here and to ReadXmlTask in readXml.
		mPopularFooter = layoutInflaterList.inflate(R.layout.more_read, null);

		/* リストビューの設定 */
		ListView newList = (ListView) findViewById(R.id.new_list);
		ListView popularList = (ListView) findViewById(R.id.popular_list);

		/* イベント登録 */
		ItemClickEvent newClickEvent = new ItemClickEvent(this, mNewFooter);
		ItemClickEvent popularClickEvent = new ItemClickEvent(this,
				mPopularFooter);
		newList.setOnItemClickListener(newClickEvent);
		newList.setOnItemLongClickListener(newClickEvent);
		popularList.setOnItemClickListener(popularClickEvent);
		popularList.setOnItemLongClickListener(popularClickEvent);
		newList.setScrollingCacheEnabled(false);
		popularList.setScrollingCacheEnabled(false);

		/* タイトルの設定 */
		mActivityType = ACTIVITY_TYPE_TOP;
		setTitle(getString(R.string.app_name) + " - 今日の記事");
		// Must run after both footers are inflated, because setTheme recolors text views inside
		// them.
		setTheme();

		/* 画面回転設定 */
		Common.setOrientation(this);

		/* メディアボリューム設定 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* データ取得 */
		String blogId = null;
		// Guards against a launch intent that has no extras bundle, so a normal launch falls
		// through to top mode.
		if (getIntent() != null && getIntent().getExtras() != null) {
			blogId = getIntent().getExtras().getString("blog_id");
		}

		// Blog mode limits the options menu to refresh, and it lets the back key close the screen
		// without the exit confirmation.
		if (blogId != null) {
			/* ブログから選択して表示されたときの処理 */
			mActivityType = ACTIVITY_TYPE_BLOG;
			mBlogId = blogId;
			searchBlog(blogId);
		} else {
			/* レビュー確認 */
			final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
					MODE_PRIVATE);
			// The key defaults to false, so the prompt appears on first launch and keeps appearing
			// until one of the two buttons that store true is pressed.
			boolean review = settings.getBoolean(PREFS_KEY_REVIEW, false);

			if (!review) {
				// レビュー画面表示
				AlertDialog.Builder builderReview = new AlertDialog.Builder(
						this);
				builderReview.setTitle(getString(R.string.title_review));
				builderReview.setMessage(getString(R.string.text_review));
				// Not cancelable, because every button drives the first data load. Dismissing the
				// dialog some other way would leave the lists empty.
				builderReview.setCancelable(false);
				// The write button stores the flag, sets backReview and opens the review address
				// in another activity. Loading waits for onStart when the user comes back.
				builderReview.setPositiveButton(
						getString(R.string.btn_review_write),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 再表示しない
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean(PREFS_KEY_REVIEW, true);
								// commit writes synchronously, so the flag is saved before another
								// activity takes the foreground.
								editor.commit();
								// レビュー書き込み
								backReview = true;
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(getString(R.string.url_review)));
								startActivity(intent);
							}
						});
				// The cancel button also stores the flag, so the prompt is not shown again, then
				// loads the top data at once.
				builderReview.setNegativeButton(
						getString(R.string.btn_review_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 再表示しない
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean(PREFS_KEY_REVIEW, true);
								editor.commit();
								// トピックスを取得して表示
								topData();
							}
						});
				// The neutral button loads data but leaves the flag false, so the prompt returns
				// on the next launch.
				builderReview.setNeutralButton(
						getString(R.string.btn_review_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 再表示する
								// トピックスを取得して表示
								topData();
							}
						});
				builderReview.create().show();
			} else {
				topData();
			}

		}
	}

	/**
	 * アクティビティが一時停止するときコールされる
	 */
	@Override
	protected void onPause() {
		// Dismissing the dialog and nulling the reference keeps a paused activity from holding a
		// showing dialog. cancel(true) may also interrupt the task's worker thread.
		Log.d(TAG, "onPause");

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
			mAsyncTask.cancel(true);
		}
		super.onPause();

	}

	/**
	 * 再表示時にコールされる
	 */
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();


		// The flag is cleared before loading, so later restarts of the activity do not reload the
		// lists.
		if (backReview) {
			backReview = false;
			topData();
		}

	}

	/**
	 * オプションメニュー生成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// Blog mode offers only refresh. The other modes get navigation, search, date, blog list,
		// bookmark and settings entries.
		if (mActivityType == ACTIVITY_TYPE_BLOG) {
			/* 更新のみ */
			item = menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE,
					getString(R.string.menu_refresh));
			item.setIcon(R.drawable.ic_menu_rotate);
		} else {
			/* その他のActivity */
			item = menu.add(Menu.NONE, MENU_ID_TOP, Menu.NONE, getString(R.string.menu_top));
			item.setIcon(R.drawable.ic_menu_home);
			item = menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE,
					getString(R.string.menu_refresh));
			item.setIcon(R.drawable.ic_menu_rotate);
			item = menu.add(Menu.NONE, MENU_ID_SEARCH, Menu.NONE,
					getString(R.string.menu_word_search));
			item.setIcon(R.drawable.ic_menu_search);
			item = menu.add(Menu.NONE, MENU_ID_DATE, Menu.NONE,
					getString(R.string.menu_date_search));
			item.setIcon(R.drawable.ic_menu_my_calendar);
			item = menu.add(Menu.NONE, MENU_ID_BLOGS, Menu.NONE, getString(R.string.menu_blog));
			item.setIcon(R.drawable.ic_menu_agenda);
			item = menu.add(Menu.NONE, MENU_ID_BOOKMARK, Menu.NONE, "ブックマーク");
			item.setIcon(R.drawable.ic_menu_preferences);
			item = menu.add(Menu.NONE, MENU_ID_SETTING, Menu.NONE,
					getString(R.string.menu_setting));
			item.setIcon(R.drawable.ic_menu_preferences);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * オプションメニュー選択時
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		AlertDialog alertDialogSearch;
		AlertDialog alertDialogDate;
		Intent intent;
		// Every branch falls through to the superclass call, so the handled items still return the
		// superclass result.
		switch (menuItem.getItemId()) {
		case MENU_ID_TOP:
			/* トップボタン押下 */
			clearList();
			topData();
			break;
		case MENU_ID_REFRESH:
			/* 再表示 */
			refresh();
			break;
		case MENU_ID_SEARCH:
			/* ワード検索ボタン押下 */
			LayoutInflater inflaterSearch = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layoutSearch = inflaterSearch.inflate(R.layout.search,
					null);
			AlertDialog.Builder builderSearch = new AlertDialog.Builder(this);
			builderSearch.setTitle(getString(R.string.title_word_search));
			builderSearch.setIcon(R.drawable.ic_menu_search);
			builderSearch.setView(layoutSearch);
			builderSearch.setPositiveButton(getString(R.string.btn_word_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Log.d(TAG, "Keyword Select Click");
							EditText editText = (EditText) layoutSearch
									.findViewById(R.id.text_search);
							String keyword = editText.getText().toString();
							// An empty keyword is ignored, and the previous keyword and list stay
							// as they were.
							if (keyword != null && !keyword.equals("")) {
								mKeyword = keyword;
								searchWord(keyword);
							}
						}
					});
			builderSearch.setNegativeButton(getString(R.string.btn_word_cancel),
					null);
			alertDialogSearch = builderSearch.create();
			alertDialogSearch.show();

			break;
		case MENU_ID_DATE:
			/* 日付検索ボタン押下 */
			LayoutInflater inflaterDate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layoutDate = inflaterDate.inflate(R.layout.date_select,
					null);
			AlertDialog.Builder builderDate = new AlertDialog.Builder(this);
			builderDate.setTitle(getString(R.string.title_date_search));
			builderDate.setIcon(R.drawable.ic_menu_search);
			builderDate.setView(layoutDate);
			builderDate.setPositiveButton(getString(R.string.btn_date_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Log.d(TAG, "Date Select Click");
							DatePicker datePicker = (DatePicker) layoutDate
									.findViewById(R.id.date_picker);
							String year = String.valueOf(datePicker.getYear());
							// DatePicker months are zero-based, so one is added. The query is
							// yyyyMMdd: month index 2 becomes "03" and day 5 becomes "05".
							String month = String.format("%02d",
									datePicker.getMonth() + 1);
							String day = String.format("%02d",
									datePicker.getDayOfMonth());
							String queryDate = year + month + day;
							mQueryDate = queryDate;
							searchDate(queryDate);
						}
					});
			builderDate.setNegativeButton(getString(R.string.btn_date_cancel),
					null);
			alertDialogDate = builderDate.create();
			alertDialogDate.show();

			break;
		case MENU_ID_BLOGS:
			/* ブログ選択 */
			intent = new Intent(getApplicationContext(), BlogListActivity.class);
			// The result of the blog list is not used here, because onActivityResult does nothing
			// for this request code.
			startActivityForResult(intent, BLOG_LIST_ACTIVITY);
			break;
		case MENU_ID_BOOKMARK:
			/* ブックマーク */
			Intent intentBookmark = new Intent(getApplicationContext(),
					BookmarkActivity.class);
			startActivity(intentBookmark);
			break;
		case MENU_ID_SETTING:
			/* 設定 */
			Intent intentSetting = new Intent(getApplicationContext(),
					SettingActivity.class);
			// Started for a result so that onActivityResult can reapply settings after the user
			// returns.
			startActivityForResult(intentSetting, SETTING_ACTIVITY);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * 他Activityからの戻り
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");

		// Switches on the request code only; resultCode is not checked. Returning from settings
		// reapplies orientation and theme, then notifies both adapters so their rows redraw with
		// the new preferences.
		switch (reqCode) {
		case BLOG_LIST_ACTIVITY:
			break;
		case SETTING_ACTIVITY:
			Common.setOrientation(this);
			setTheme();
			ListView newList = (ListView) findViewById(R.id.new_list);
			ItemListAdapter newAdapter = Common.getItemListAdapter(newList);
			if (newAdapter != null) {
				newAdapter.notifyDataSetChanged();
			}
			ListView popularList = (ListView) findViewById(R.id.popular_list);
			ItemListAdapter popularAdapter = Common
					.getItemListAdapter(popularList);
			if (popularAdapter != null) {
				popularAdapter.notifyDataSetChanged();
			}
			break;
		default:
			super.onActivityResult(reqCode, resultCode, data);
			break;
		}
	}

	/**
	 * keyイベント
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent");
		boolean retValue;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean confirm = sp.getBoolean("exit_confirm", true);

		// When "exit_confirm" is on (the default) and the screen is not in blog mode, the back
		// key's release shows the confirm dialog and is consumed. Only the release is caught; the
		// key-down still goes to the superclass.
		if (confirm && mActivityType != ACTIVITY_TYPE_BLOG
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("確認");
			builder.setMessage("終了してよろしいですか？");
			builder.setCancelable(false);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			retValue = true;
		} else {
			// The long-press check only logs; the event is still dispatched normally.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN
					&& event.isLongPress()) {
				Log.d(TAG, "LongPressed back button");
			}
			retValue = super.dispatchKeyEvent(event);
		}
		return retValue;

	}

	/**
	 * リストビュークリア
	 */
	private void clearList() {
		Log.d(TAG, "Clear ListView");
		/* newのListView */
		ListView newList = (ListView) findViewById(R.id.new_list);
		newList.removeFooterView(mNewFooter);
		ItemListAdapter newAdapter = Common.getItemListAdapter(newList);
		if (newAdapter != null) {
			newAdapter.clear();
			newAdapter.notifyDataSetChanged();
		}
		/* popularのListView */
		ListView popularList = (ListView) findViewById(R.id.popular_list);
		popularList.removeFooterView(mPopularFooter);
		ItemListAdapter popularAdapter = Common
				.getItemListAdapter(popularList);
		if (popularAdapter != null) {
			popularAdapter.clear();
			popularAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * トピックス取得
	 */
	private void topData() {
		// Sets top mode and requests page 1 of the "new" and "bm" feeds with no query. The URLs
		// are built in the same order as the list ids in readXml.
		mActivityType = ACTIVITY_TYPE_TOP;
		List<String> urls = new ArrayList<String>();
		urls.add(Common.createDataURL(this, "new", 1));
		urls.add(Common.createDataURL(this, "bm", 1));
		readXml(urls, ACTIVITY_TYPE_TOP, null);
	}

	/**
	 * データ再取得
	 */
	private void refresh() {
		// Clears the lists, then repeats the last load from the stored mode and query. The search
		// methods clear again, which has no further effect.
		clearList();
		switch (mActivityType) {
		case ACTIVITY_TYPE_TOP:
			topData();
			break;
		case ACTIVITY_TYPE_DATE:
			searchDate(mQueryDate);
			break;
		case ACTIVITY_TYPE_WORD:
			searchWord(mKeyword);
			break;
		case ACTIVITY_TYPE_BLOG:
			searchBlog(mBlogId);
			break;
		default:
			break;
		}
	}

	/**
	 * 指定した日付の記事一覧を取得
	 */
	private void searchDate(String queryDate) {
		Log.d(TAG, "Search Date");

		// Mode and query field must be set before loading, because refresh relies on them.
		mActivityType = ACTIVITY_TYPE_DATE;
		clearList();
		// アクセス実行
		List<String> urls = new ArrayList<String>();
		urls.add(Common.createDataURL(this, "date", queryDate, "new", 1));
		urls.add(Common.createDataURL(this, "date", queryDate, "bm", 1));
		readXml(urls, ACTIVITY_TYPE_DATE, queryDate);
	}

	/**
	 * キーワード検索し、結果を表示
	 */
	private void searchWord(String keyword) {
		Log.d(TAG, "Search Word");

		mActivityType = ACTIVITY_TYPE_WORD;
		clearList();
		try {
			// Encodes as UTF-8 form data, so "a b" becomes "a+b". The encoded text is passed as
			// the query, while mKeyword keeps the raw text, so a refresh encodes it only once.
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// アクセス実行
		List<String> urls = new ArrayList<String>();
		urls.add(Common.createDataURL(this, "search", keyword, "new", 1));
		urls.add(Common.createDataURL(this, "search", keyword, "bm", 1));
		readXml(urls, ACTIVITY_TYPE_WORD, keyword);
	}

	/**
	 * 指定したブログIDの記事一覧を取得
	 */
	private void searchBlog(String blogId) {
		Log.d(TAG, "Search Blog");

		mActivityType = ACTIVITY_TYPE_BLOG;
		clearList();
		// アクセス実行
		List<String> urls = new ArrayList<String>();
		urls.add(Common.createDataURL(this, "blog", blogId, "new", 1));
		urls.add(Common.createDataURL(this, "blog", blogId, "bm", 1));
		readXml(urls, ACTIVITY_TYPE_BLOG, blogId);
	}

	/**
	 * ReadXmlTask起動
	 */
	private void readXml(List<String> urls, int type, String query) {
		// List ids and footers are built in parallel order, with new first and popular second,
		// matching the URL order of every caller.
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.new_list);
		viewIds.add(R.id.popular_list);
		List<View> footers = new ArrayList<View>();
		footers.add(mNewFooter);
		footers.add(mPopularFooter);
		
		mAsyncTask = new ReadXmlTask(this, urls, viewIds, footers, type, query);
		// The task's dialog is taken before execute so that onPause can dismiss it.
		mDialog = mAsyncTask.getmDialog();
		mAsyncTask.execute();
	}

	/**
	 * "0" selects the dark background and text colors; any other value selects the white ones.
	 * Only the main background and the footer text are set here.
	 */
	private void setTheme() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		if ("0".equals(sp.getString("display_theme_color", "0"))) {
			// 背景色 黒
			findViewById(R.id.main_layout).setBackgroundColor(
					getResources().getColor(R.color.black_background));

			((TextView) mNewFooter.findViewById(R.id.text_more_read))
					.setTextColor(getResources().getColor(
							R.color.black_main_text));
			((TextView) mPopularFooter.findViewById(R.id.text_more_read))
					.setTextColor(getResources().getColor(
							R.color.black_main_text));

		} else {
			// 背景色 白
			findViewById(R.id.main_layout).setBackgroundColor(
					getResources().getColor(R.color.white_background));

			((TextView) mNewFooter.findViewById(R.id.text_more_read))
					.setTextColor(getResources().getColor(
							R.color.white_main_text));
			((TextView) mPopularFooter.findViewById(R.id.text_more_read))
					.setTextColor(getResources().getColor(
							R.color.white_main_text));
		}
	}

	/**
	 * 音量キーでスクロール
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);

		// When "button_volume" is on (the default), the volume keys scroll the current tab's list
		// instead of changing the volume. For example, with row 10 first visible, down selects 11
		// and up selects 9. Up never goes below row 0.
		if (sp.getBoolean("button_volume", true)) {
			/* 音量ボタンでスクロール */
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				ListView list = getSelectedTab();
				int position = list.getFirstVisiblePosition() + 1;
				list.setSelection(position);
				retValue = true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				ListView list = getSelectedTab();
				int position = list.getFirstVisiblePosition() - 1;
				if (position < 0) {
					position = 0;
				}
				list.setSelection(position);
				retValue = true;
			} else {
				retValue = super.onKeyDown(keyCode, event);
			}
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	/**
	 * 長押し処理
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyLongPress");
		boolean retValue;

		// A long press on back shows a toast and is consumed. Other keys go to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			/* backキー長押し */
			Toast.makeText(this, "バックキーが長押しされました！", Toast.LENGTH_SHORT).show();
			retValue = true;
		} else {
			retValue = super.onKeyLongPress(keyCode, event);
		}
		return retValue;
	}

	/**
	 * アクティブタブからList取得
	 */
	private ListView getSelectedTab() {
		// 選択タブ取得
		String tab = getTabHost().getCurrentTabTag();

		// 選択タブ別 ListView
		ListView list = null;
		// Maps the current tab tag to its list. Any other tag yields null.
		if (TAB_NEW.equals(tab)) {
			list = (ListView) findViewById(R.id.new_list);
		} else if (TAB_POPULAR.equals(tab)) {
			list = (ListView) findViewById(R.id.popular_list);
		}
		return list;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
