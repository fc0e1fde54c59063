/*
 * Shows a list of blog entries loaded from an RSS URL. onCreate builds a footer view and shares it
 * with the item-click listener, the theme setup and the loading task, then starts the first load
 * with readXml(TYPE_INIT). The refresh menu clears the list and loads again. ReadBlogXmlTask owns the
 * progress dialog; the activity keeps a reference to it so that onPause can dismiss it and cancel
 * the task. The volume keys scroll the list one row at a time instead of changing the volume.
 */
package com.free.mt2.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.free.mt2.R;
import com.free.mt2.common.Common;
import com.free.mt2.event.BlogItemClickEvent;
import com.free.mt2.logic.ReadBlogXmlTask;
import com.google.android.gms.ads.AdView;

/**
 * ブログ閲覧画面。<br>
 * ブログ一覧(RSS)を表示する。<br>
 * 
 */
public class BlogListActivity extends Activity {
	/** ログ出力用TAG */
	private static final String TAG = "BlogListActivity";

	/** ブログIDのExtraキー */
	public static final String EXTRA_KEY_BLOG_ID = "blog_id";

	/** パラメータメニューID */
	private static final int MENU_ID_REFRESH = (Menu.FIRST);

	// アドセレレーションパラメータ
	private boolean isCalledAMoAd = false;
	private boolean isCalledNend = false;

	// ブログをRSSから読み込む非同期タスク
	private ReadBlogXmlTask mAsyncTask;

	// ProgressDialog
	private ProgressDialog mDialog;

	// adView
	private AdView adView;
	private Activity mActivity;

	/** フッターのView */
	private View mFooter;

	/**
	 * ブログ閲覧画面の生成処理。<br>
	 * 1. Viewの読み込み<br>
	 * 2. RSSを読み込みリストに設定する。<br>
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Viewの読み込み
		setContentView(R.layout.blog);
		// Titleバーに表示するテキストの設定
		setTitle(getText(R.string.title_blog) + " - "
				+ getText(R.string.app_name));
		// ListViewのリスナを設定
		LayoutInflater l = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The footer is inflated with no parent. This one instance is shared by the click
		// listener, setTheme and every ReadBlogXmlTask, and clearList removes it by this same
		// reference.
		mFooter = l.inflate(R.layout.more_read, null);
		((ListView) findViewById(R.id.blog_list))
				.setOnItemClickListener(new BlogItemClickEvent(this, mFooter));
		((ListView) findViewById(R.id.blog_list)).setScrollingCacheEnabled(false);
		// ListViewの配色設定
		setTheme();

		// 画面の向きを設定する
		Common.setOrientation(this);

		// The volume keys are tied to the music stream, but onKeyDown consumes both volume keys to
		// scroll the list.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		
		// XML読み込み
		readXml(ReadBlogXmlTask.TYPE_INIT);
	}

	/**
	 * ブログ閲覧画面の中断処理。<br>
	 * ブログ一覧閲覧を強制的に終了する場合(電話着信など)に対応するためを行う。<br>
	 * 1. 表示処理中のダイアログをDismissする<br>
	 * 2. XML読み込みタスクをキャンセルする
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		
		// ProgressDialogを破棄
		if (this.mDialog != null && mDialog.isShowing()) {
			// The field is set to null after dismissing so that a later onPause skips it; readXml
			// replaces it with the next task's dialog.
			mDialog.dismiss();
			mDialog = null;
		}

		// XML読み込み処理を破棄
		if (mAsyncTask != null && mAsyncTask.isCancelled() == false) {
			// The task is cancelled only if it is not already cancelled. Passing true lets
			// AsyncTask interrupt the background thread while it is running.
			mAsyncTask.cancel(true);
		}
		super.onPause();
	}

	/**
	 * オプションメニュー生成処理。
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE,
				getString(R.string.menu_refresh))
				.setIcon(R.drawable.ic_menu_rotate);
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
		case MENU_ID_REFRESH: // 更新
			// The old rows and the footer are removed before loading again, so the reload starts
			// from an empty list with type 0, as in onCreate.
			clearList();
			readXml(ReadBlogXmlTask.TYPE_INIT);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * リストをクリアする。<br>
	 * フッターを外し、Adapterが存在する場合はその内容を消去する。
	 */
	private void clearList() {
		ListView v = (ListView) findViewById(R.id.blog_list);
		v.removeFooterView(mFooter);
		// The adapter is null until a load has set one on the ListView, so a refresh before the
		// first load finishes only removes the footer.
		BlogListAdapter adapter = Common.getBlogListAdapter((ListView) findViewById(R.id.blog_list));
		if (adapter != null) {
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * ブログ情報をRSSから読み込む。<br>
	 * 
	 */
	private void readXml(int type) {
		// URL作成
		String url = Common.createBlogURL(this, 1);

		// XMLを読み込むASyncTask処理を開始
		mAsyncTask = new ReadBlogXmlTask(this, url, R.id.blog_list, mFooter,
				type);
		// The dialog is taken from the task before execute so that onPause can dismiss it even if
		// it pauses during the load. The URL is always built with 1; only type varies between
		// calls.
		mDialog = mAsyncTask.getmDialog();
		mAsyncTask.execute();
	}

	/**
	 * 設定に応じて配色を変更する。
	 */
	private void setTheme() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The value "0", which is also the default, selects the black palette; any other value
		// selects the white one. The same key decides the row colours in BlogListAdapter.
		String display_theme_color = sp.getString("display_theme_color", "0");
		
		if (display_theme_color.equals("0")){
			// 背景色の設定変更
			findViewById(R.id.blog_layout).setBackgroundColor(getResources().getColor((R.color.black_background)));
			
			// フッターの文字色を変更
			TextView t = (TextView)mFooter.findViewById(R.id.text_more_read);
			t.setTextColor(getResources().getColor((R.color.black_main_text)));
			
		}else{
			// 背景色の設定変更
			findViewById(R.id.blog_layout).setBackgroundColor(getResources().getColor((R.color.white_background)));
			
			// フッターの文字色を変更
			TextView t = (TextView)mFooter.findViewById(R.id.text_more_read);
			t.setTextColor(getResources().getColor((R.color.white_main_text)));
			
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
	    		|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
	    		) {  
	        ListView view = (ListView) findViewById(R.id.blog_list);
	        int position;
	    	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){  
	    		// Volume down selects one row past the first visible row; volume up selects one
	    		// row before it, clamped at 0. For example, if row 5 is first visible, down
	    		// selects 6 and up selects 4; at row 0, up stays at 0.
	    		position = view.getFirstVisiblePosition() + 1;
	    	}else{
	    		position = view.getFirstVisiblePosition() - 1;
	    		if (position < 0){
	    			position = 0;
	    		}
	    	}
	    	view.setSelection(position);
	        // Returning true consumes the key so that the stream volume does not change; all other
	        // keys go to the default handling.
	        return true;  
	    }  
	    return super.onKeyDown(keyCode, event);        
	}  
	@Override
	protected void onDestroy() {
		
			
		super.onDestroy();
	}

}
