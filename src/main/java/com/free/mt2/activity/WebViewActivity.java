/*
 * Shows one article URL in a WebView with a progress bar in the title and optional paging buttons,
 * and adds an options menu for browser, share, bookmark, original page and text size. The
 * launching intent supplies the URLs and metadata that the menu and bookmark code reuse. Link taps
 * go through BlogWebViewClient: image links open ImageViewActivity, video and ad links go to other
 * apps, and the rest stay in this view. After each page finishes, injected script sends the page
 * HTML back through the "activity" bridge to viewSource. viewSource posts rewriteHtml to the main
 * thread, which swaps embedded video players for thumbnail links. Long-pressing an image offers to
 * save it through ImageSaveTask, which onPause cancels.
 */
package com.free.mt2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.free.mt2.R;
import com.free.mt2.common.Common;
import com.free.mt2.db.BookmarkDAO;
import com.free.mt2.logic.ImageSaveTask;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * ブラウザー表示用画面
 * 
 *
 */
public class WebViewActivity extends Activity {
	private final static String TAG = "WebViewActivity";

	/**
	 * Extra keys the caller must set; onCreate reads each one from getIntent().getExtras(), so the
	 * launching intent must carry an extras bundle.
	 */
	public final static String EXTRA_KEY_URL = "url";
	public final static String EXTRA_KEY_TITLE = "title";
	public final static String EXTRA_KEY_ORG_URL = "org_url";
	public final static String EXTRA_KEY_BLOG = "blog";
	public final static String EXTRA_KEY_DATE = "date";

	/**
	 * Item ids added in onCreateOptionsMenu and dispatched in onOptionsItemSelected.
	 */
	private static final int MENU_ID_BROWSER = 1;
	private static final int MENU_ID_SHARE = 2;
	private static final int MENU_ID_BOOKMARK = 3;
	private static final int MENU_ID_ORIGINAL_URL = 4;
	private static final int MENU_ID_WORD = 5;

	/**
	 * Assigned only when the display_scroll_button preference is on; otherwise they stay null.
	 */
	private Button mPageDown;
	private Button mPageUp;
	private Button mPageTop;
	private Button mPageBottom;

	private DefaultHttpClient httpClient = new DefaultHttpClient();

	/**
	 * mUrl is the page loaded at start and the key used to find an existing bookmark; mOrgUrl is
	 * what the browser, share and original-page menu items use.
	 */
	private String mUrl;
	private String mTitle;
	private String mOrgUrl;
	/**
	 * Alias of this so the anonymous listeners and the inner client can reach the activity.
	 */
	private Activity mActivity;
	private WebView mWebView;

	private String mBlog;
	private String mDate;

	/**
	 * Set by the long-press save dialog; onPause dismisses the dialog and cancels the task so
	 * neither outlives the visible screen.
	 */
	private ImageSaveTask mAsyncTask;
	private ProgressDialog mDialog;

	private AdView adView;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these calls stay above it.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);

		setProgressBarIndeterminate(true);

		setContentView(R.layout.web_view);

		mActivity = this;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// URL取得
		mUrl = getIntent().getExtras().getString(EXTRA_KEY_URL);

		// Title取得
		mTitle = getIntent().getExtras().getString(EXTRA_KEY_TITLE);

		// Original URL
		mOrgUrl = getIntent().getExtras().getString(EXTRA_KEY_ORG_URL);

		// BlogType
		mBlog = getIntent().getExtras().getString(EXTRA_KEY_BLOG);

		// 日付
		mDate = getIntent().getExtras().getString(EXTRA_KEY_DATE);

		// オリエンテーションの設定
		Common.setOrientation(this);

		// 音量ボタンをホストアプリケーションのメディア音量に割り当てる
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Webページ読み込み
		mWebView = (WebView) findViewById(R.id.webview);

		// キャッシュクリア
		clearCache();

		// Together with clearCache just above, every load fetches the page from the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// JavaScriptを実行する
		mWebView.getSettings().setJavaScriptEnabled(true);

		// WebViewが処理しないプロトコルのURLをロードした時の挙動を変更
		mWebView.setWebViewClient(new BlogWebViewClient());

		// WebView reports 0 to 100 but the window progress bar runs 0 to 10000, hence the factor
		// 100: 50 becomes 5000. At 100 the bar is hidden and the title replaced by "Loading..." in
		// onPageStarted is restored.
		mWebView.setWebChromeClient(new WebChromeClient() {			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mActivity.setProgress(newProgress * 100);
				Log.d(TAG, "progress=" + newProgress);
				
				if (newProgress == 100) {
					mActivity.setProgressBarVisibility(false);
					mActivity.setTitle(mTitle);
				}
			}
		});

		// Page script reaches only viewSource, not the activity itself
		mWebView.addJavascriptInterface(new Object() {
			// From API 17 only annotated methods are reachable from script; the bridge name
			// "activity" matches window.activity in onPageFinished.
			@JavascriptInterface
			public void viewSource(String src) {
				WebViewActivity.this.viewSource(src);
			}
		}, "activity");

		// ズームボタンを表示
		if (pref.getBoolean("display_browser_zoom", true)) {

			// ズームコントロール有効化
			mWebView.getSettings().setBuiltInZoomControls(true);
		} else {
			mWebView.getSettings().setBuiltInZoomControls(false);
		}

		// Fallback page for a URL that cannot be parsed, with the same text as the page shown by
		// onReceivedError.
		final String data = "<html>"
				+ "<meta content='text/html; charset=UTF-8' />"
				+ "Error:Fail to Connect to Server"
				+ "<br />"
				+ "サーバに接続できません。"
				+ "<br />"
				+ "インターネット接続を確認し、戻るキーを押して再度記事を開きなおしてください。"
				+ "<br />"
				+ "原因がMT2のサーバにある場合は、"
				+ "メニューを呼び出して「元の記事を開く」を選択することで記事が読める場合があります。"
				+ "</html>";

		// Constructing a URL only parses mUrl; MalformedURLException is an IOException, so an
		// unparsable address shows the fallback page instead of being loaded.
		try {
			@SuppressWarnings("unused")
			URL url = new URL(mUrl);

			// Blogページ読み込み
			Log.d(TAG, "start page load:" + mUrl);
			mWebView.loadUrl(mUrl);
		} catch (IOException e) {
			mWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
			Log.d(TAG, "Failed page load");
			e.printStackTrace();
		}

		// LongClickListenerを設定
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			// getExtra of the hit test holds the URL of the pressed image or link and is null when
			// nothing is under the finger, which checkImage treats as not an image. Returning
			// false lets the WebView's own long-press handling still run.
			public boolean onLongClick(View view) {
				Log.d(TAG, "onLongClick");
				final WebView webView = (WebView) view;

				final HitTestResult hr = webView.getHitTestResult();

				final String url = hr.getExtra();

				if (checkImage(url) == false) {
					Log.d(TAG, "LongClickFinish");
				} else {

					// LongClickしたのが画像のURLかチェック
					if (checkImage(url) == false) {
						Log.d(TAG, "LongClickFinish");
					} else {

						// ダイアログを作成
						final CharSequence[] items = { mActivity
								.getString(R.string.title_save_image) };

						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setTitle(mActivity
								.getString(R.string.title_image));
						builder.setItems(items,
								new DialogInterface.OnClickListener() {
									// The dialog has a single entry, so any pick means save image,
									// and saving needs mounted external storage.
									public void onClick(DialogInterface dialog,
											int item) {

										// SDカードの存在チェック
										String sdState = Environment
												.getExternalStorageState();
										if (!Environment.MEDIA_MOUNTED
												.equals(sdState)) {
											Toast.makeText(
													mActivity,
													mActivity
															.getString(R.string.msg_sd_error),
													Toast.LENGTH_SHORT).show();
										} else {
											String filename = createFileName(url);
											mAsyncTask = new ImageSaveTask(
													mActivity, filename, url);
											// The task's dialog is kept so onPause can dismiss it
											// if the screen goes away during the download.
											mDialog = mAsyncTask.getDialog();
											mAsyncTask.execute();
										}
									}
								});

						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				return false;
			}

		});

		// 画面スクロールボタン
		if (pref.getBoolean("display_scroll_button", true)) {
			// Both button columns are in the layout; the position preference "0" (the default)
			// keeps the right column and removes the left, any other value does the reverse.
			View scroll_right = findViewById(R.id.scroll_right);
			View scroll_left = findViewById(R.id.scroll_left);
			ViewGroup parent = (ViewGroup) scroll_right.getParent();

			if (pref.getString("display_scroll_button_position", "0").equals(
					"0")) {
				parent.removeView(scroll_left);
			} else {
				parent.removeView(scroll_right);
			}

			mPageDown = (Button) findViewById(R.id.btn_pagedown);
			mPageDown.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// false moves one page; the top and bottom buttons pass true to jump to the
					// start or end.
					mWebView.pageDown(false);
				}
			});
			mPageUp = (Button) findViewById(R.id.btn_pageup);
			mPageUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mWebView.pageUp(false);
				}
			});
			mPageTop = (Button) findViewById(R.id.btn_pagetop);
			mPageTop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mWebView.pageUp(true);
				}
			});
			mPageBottom = (Button) findViewById(R.id.btn_pagebottom);
			mPageBottom.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mWebView.pageDown(true);
				}
			});
		} else {
			// With the preference off both columns stay in the layout but are hidden, and the
			// button fields remain null.
			View scroll_right = findViewById(R.id.scroll_right);
			View scroll_left = findViewById(R.id.scroll_left);
			scroll_right.setVisibility(View.GONE);
			scroll_left.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Dismissing here keeps the progress dialog from outliving the activity window;
		// cancel(true) also interrupts a running download.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
			mAsyncTask.cancel(true);
		}

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ID_BROWSER, Menu.NONE, getText(R.string.menu_browser))
				.setIcon(R.drawable.ic_menu_view);
		menu.add(Menu.NONE, MENU_ID_SHARE, Menu.NONE, getText(R.string.menu_share)).setIcon(
				R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_ID_BOOKMARK, Menu.NONE, getText(R.string.menu_bookmark))
				.setIcon(R.drawable.ic_menu_star);
		menu.add(Menu.NONE, MENU_ID_ORIGINAL_URL, Menu.NONE,
				getText(R.string.menu_original_url)).setIcon(
				R.drawable.ic_menu_gallery);
		menu.add(Menu.NONE, MENU_ID_WORD, Menu.NONE, getText(R.string.menu_word)).setIcon(
				R.drawable.ic_menu_sort_alphabetically);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		// Opens the original article, not mUrl, in whichever app handles ACTION_VIEW.
		case MENU_ID_BROWSER:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mOrgUrl));
			startActivity(intent);
			break;
		case MENU_ID_SHARE:
			i = new Intent();
			i.setAction(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, mTitle + " " + mOrgUrl + " #MT2");
			startActivity(i);
			break;
		case MENU_ID_BOOKMARK:

			// A bookmark is matched by mUrl, and column 0 of the cursor is taken as its row id. An
			// existing row only gets create_date refreshed in the "yyyy-MM-dd HH:mm:ss" format. A
			// new row stores all five intent fields. Cursor and database are closed before update
			// or insert run.
			BookmarkDAO dao = new BookmarkDAO(this);
			ContentValues values = new ContentValues();
			boolean result;

			// 既に登録済みの場合は作成日付を更新する
			SQLiteDatabase db2 = dao.getDatabaseHelper().getReadableDatabase();
			Cursor c = dao.queryUrl(db2, mUrl);

			if (c.moveToFirst()) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = new Date();

				values.put("create_date",
						simpleDateFormat.format(date));
				long id = c.getLong(0);
				c.close();
				db2.close();
				result = dao.update(id, values);
			} else {
				c.close();
				db2.close();

				values.put("url", mUrl);
				values.put("org_url", mOrgUrl);
				values.put("title", mTitle);
				values.put("blog", mBlog);
				values.put("date", mDate);

				result = dao.insert(values);
			}

			if (result == true) {
				Toast.makeText(this, getText(R.string.msg_regist_complete),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast
						.makeText(this, getText(R.string.msg_regist_error),
								Toast.LENGTH_SHORT).show();
			}
			break;
		case MENU_ID_ORIGINAL_URL:
			// Loads the original article inside this WebView rather than in another app.
			mWebView.loadUrl(mOrgUrl);
			break;
		case MENU_ID_WORD:
			// ダイアログを作成
			final CharSequence[] items = {
					getString(R.string.dialog_imte_word_zoomin),
					getString(R.string.dialog_imte_word_normal),
					getString(R.string.dialog_imte_word_zoomout) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_title_word));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Each option rewrites the whole style attribute of every element with the
					// listed tags. nowsize comes from body's inline font-size, defaulting to 100.
					// Because body is in the list, a first zoom-in sets it to 110% and a second
					// reads 110 and writes 121%. Zoom-out multiplies by 0.9 and the middle option
					// resets to 100%.
					switch (item) {
					case 0:
						mWebView
								.loadUrl("javascript:size=document.body.style.fontSize; nowsize=size.split('%')[0]; if(!nowsize){ nowsize=100; } document.body.fontSize; var getTags = new Array('p','span','body','li','h2','h3','font','strong','div','br','dd'); for (var i2=0; i2<getTags.length; i2++){  Tags = document.getElementsByTagName(getTags[i2]);  for (var i=0; i<Tags.length; i++){ Tags[i].setAttribute('style','font-size:'+nowsize*1.1+'%;line-height:100%;');  } }");
						break;
					case 1:
						mWebView
								.loadUrl("javascript:size=document.body.style.fontSize; nowsize=size.split('%')[0]; if(!nowsize){ nowsize=100; } document.body.fontSize; var getTags = new Array('p','span','body','li','h2','h3','font','strong','div','br','dd'); for (var i2=0; i2<getTags.length; i2++){  Tags = document.getElementsByTagName(getTags[i2]);  for (var i=0; i<Tags.length; i++){ Tags[i].setAttribute('style','font-size:100%;line-height:100%;');  } }");
						break;
					case 2:
						mWebView
								.loadUrl("javascript:size=document.body.style.fontSize; nowsize=size.split('%')[0]; if(!nowsize){ nowsize=100; } document.body.fontSize; var getTags = new Array('p','span','body','li','h2','h3','font','strong','div','br','dd'); for (var i2=0; i2<getTags.length; i2++){  Tags = document.getElementsByTagName(getTags[i2]);  for (var i=0; i<Tags.length; i++){ Tags[i].setAttribute('style','font-size:'+nowsize*0.9+'%;line-height:100%;');  } }");
						break;
					default:
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		}
		// Every handled item still falls through to the superclass, and its return value is passed
		// on.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = true;
		// BackKeyが押されて、WebViewの戻れ線が存在する場合
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (pref.getBoolean("button_volume", true) == true) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					mWebView.pageDown(false);
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					mWebView.pageUp(false);
				} else {
					rtn = super.onKeyDown(keyCode, event);
				}
			} else {
				rtn = super.onKeyDown(keyCode, event);
			}
		}

		return rtn;
	}

	/**
	 * true also clears the disk cache. Clearing history in onCreate means canGoBack starts false,
	 * so the first Back closes the screen.
	 */
	private void clearCache() {
		mWebView.clearCache(true);
		mWebView.clearFormData();
		mWebView.clearHistory();
	}

	/**
	 * 画像データかどうかをチェック
	 * 
	 * @param url
	 *            URL
	 */
	private boolean checkImage(final String url) {
		// Matches the extension case-insensitively, then retries with the query string cut off.
		// For example "photo.JPG?w=200" fails the first test but becomes "photo.jpg" and passes. A
		// null URL returns false.
		boolean rtn = false;
		Log.d(TAG, "checkImage url:" + url);
		if (url != null) {
			String url2 = url.toLowerCase();
			if (url2.endsWith(".jpg") || url2.endsWith(".jpeg")
					|| url2.endsWith(".png") || url2.endsWith(".gif")) {
				rtn = true;
			} else {
				int p = url2.indexOf("?");
				if (p != -1) {
					url2 = url2.substring(0, p);
				}
				if (url2.endsWith(".jpg") || url2.endsWith(".jpeg")
						|| url2.endsWith(".png") || url2.endsWith(".gif")) {

					rtn = true;
				}
			}
		}
		return rtn;
	}

	/**
	 * 広告のURLか
	 * 
	 * @param url
	 *            URL
	 */
	private boolean isAdvertise(final String url) {
		// Plain substring test: a URL containing either string anywhere counts as an ad. Only
		// shouldOverrideUrlLoading calls it.
		boolean rtn = false;
		if (url.indexOf("i-mobile") != -1 || url.indexOf("nend") != -1) {
			rtn = true;
		}
		return rtn;
	}

	/**
	 * Youtubeのマークがあるか
	 * 
	 * @param url
	 *            URL
	 */
	private boolean checkYoutube(final String url) {
		boolean rtn = false;
		Log.d(TAG, "checkYoutube url:" + url);
		if (url != null) {
			// The pattern is searched anywhere in the URL, so a match in the path or query counts
			// as well as one in the host.
			String regex = "youtube.com";

			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(url);

			if (m.find()) {
				Log.d(TAG, "isYoutube");
				rtn = true;
			} else {
				Log.d(TAG, "isnotYoutube");
			}

		}
		return rtn;
	}

	/**
	 * YoutubeのURLを取得
	 * 
	 * @param url
	 *            URL
	 */
	private String getYoutubeURL(final String url) {
		Log.d(TAG, "getYoutubeid:" + url);
		String rtn = null;
		if (url != null) {
			String regex = "http://(m|www).youtube.com/watch\\?v=([^\\&]*)";

			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(url);

			if (m.find()) {
				rtn = "http://www.youtube.com/watch?v=" + m.group(2);
			} else {
				String regex2 = "http://(m|www).youtube.com/watch\\?([^\"]*)v=([^\\&]*)";

				Pattern p2 = Pattern.compile(regex2);
				Matcher m2 = p2.matcher(url);

				if (m2.find()) {
					rtn = "http://www.youtube.com/watch?v=" + m2.group(3);
				} else {
					Log.d(TAG, "cant get Youtube url");
				}
			}
		}
		return rtn;
	}

	/**
	 * ファイル名を作成
	 * 
	 * @param url
	 *            URL
	 */
	private String createFileName(final String url) {
		// ファイル名を決定する
		Calendar cal = Calendar.getInstance();
		// The name is the current local time as yyyyMMddHHmmss, 14 digits, plus the image
		// extension when one is found. The extension comes from the lowercased URL, first whole
		// and then with the query cut off, so "a.PNG?x=1" adds ".png". With no match the name has
		// no extension.
		Date date = new Date();
		cal.setTime(date);

		String year = String.valueOf(cal.get(Calendar.YEAR));
		// Calendar months start at 0, so 1 is added to get 01 to 12.
		String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
		String day = String.format("%02d", cal.get(Calendar.DATE));
		String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
		String minutes = String.format("%02d", cal.get(Calendar.MINUTE));
		String second = String.format("%02d", cal.get(Calendar.SECOND));

		String filename = year + month + day + hour + minutes + second;

		Pattern pattern = Pattern.compile("(.jpg|.jpeg|.gif|.png)$");

		Matcher matcher = pattern.matcher(url.toLowerCase());
		if (matcher.find()) {
			filename += matcher.group();
		} else {
			int p = url.indexOf("?");
			String url2;
			if (p != -1) {
				url2 = url.substring(0, p);
			} else {
				url2 = url;
			}

			matcher = pattern.matcher(url2.toLowerCase());
			if (matcher.find()) {
				filename += matcher.group();
			}
		}

		return filename;
	}

	/**
	 * WebViewに読み込まれたHTMLを取得
	 * Called on the JavaScript bridge thread, so the rewrite is posted to the UI thread.
	 */
	public void viewSource(final String src) {

		// Bridge calls arrive on a background thread, while loadUrl in rewriteHtml must run on the
		// main looper.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				rewriteHtml(src);
			}
		});

	}

	/**
	 * 読み込まれたHTMLを改変し、埋め込み動画を直接視聴できるようにする
	 */
	public void rewriteHtml(String src) {
		Log.d(TAG, "start match check");
		// Each object element that names a video id (group 2) is replaced by a centered thumbnail
		// image linking to the mobile watch page. The replacement runs as a javascript: URL
		// calling replace on the live body innerHTML with a string pattern, so only the first
		// identical occurrence changes, and only if the serialized body still contains the matched
		// text. Without DOTALL, a tag only matches if it has no line break in it.
		String regex2 = "<object.*?(youtube\\.com/v/([^\"\\?\\&]*)).*?(object>)";
		Pattern p2 = Pattern.compile(regex2);
		Matcher m2 = p2.matcher(src);

		while (m2.find()) {
			System.out.println("get object tag:" + m2.group(2));

			String replaceTag2 = "<div style=\"text-align:center\"><a href=\"http://m.youtube.com/watch?v="
					+ m2.group(2)
					+ "\">動画<br /><img src=\"http://i.ytimg.com/vi/"
					+ m2.group(2) + "/default.jpg\"></a></div>";

			String jsCode2 = "javascript:document.body.innerHTML=document.body.innerHTML.replace('"
					+ escapeJsString(m2.group(0)) + "','"
					+ escapeJsString(replaceTag2) + "');";

			mWebView.loadUrl(jsCode2);
		}

		// Same replacement for bare embed elements, matched up to the end of the opening tag.
		String regex = "<embed.*?(youtube\\.com/v/([^\"\\?\\&]*))[^>]*>";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(src);

		while (m.find()) {
			System.out.println("get embed tag:" + m.group(2));

			String replaceTag = "<div style=\"text-align:center\"><a href=\"http://m.youtube.com/watch?v="
					+ m.group(2)
					+ "\">動画<br /><img src=\"http://i.ytimg.com/vi/"
					+ m.group(2) + "/default.jpg\"></a></div>";

			String jsCode = "javascript:document.body.innerHTML=document.body.innerHTML.replace('"
					+ escapeJsString(m.group(0)) + "','"
					+ escapeJsString(replaceTag) + "');";
			System.out.println(jsCode);
			mWebView.loadUrl(jsCode);
		}

		Log.d(TAG, "finish match check");
	}

	/**
	 * JavaScriptの文字列リテラル用にエスケープ
	 */
	private static String escapeJsString(final String s) {
		// Prepares text for a single-quoted JavaScript literal inside a javascript: URL: "it's"
		// becomes "it\'s". Backslashes are doubled first in the same pass, so added escapes are
		// not escaped again. % becomes \x25, which the literal still reads as %, keeping a bare %
		// out of the URL text. U+2028 and U+2029 are escaped because JavaScript treats them as
		// line terminators.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '%':
				sb.append("\\x25");
				break;
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * WebViewに対する設定
	 */
	private class BlogWebViewClient extends WebViewClient {

		/**
		 * True until onPageFinished first sets it false; the 15-second watcher in onPageStarted
		 * only logs when it is still true.
		 */
		boolean timeout = true;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading");
			if (checkImage(url) == true) {
				Intent intent = new Intent(getApplicationContext(),
						ImageViewActivity.class);
				intent.putExtra("image_url", url);
				intent.putExtra("title", mTitle);
				intent.putExtra("blog", mBlog);
				startActivity(intent);
			} else if (checkYoutube(url)) {
				Log.d(TAG, "getYoutube");
				String youtube_url = getYoutubeURL(url);
				Log.d(TAG, "youtube_url:" + youtube_url);
				if (youtube_url != null) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(youtube_url)));
					} catch (ActivityNotFoundException e) {
					}
				}
			} else if (isAdvertise(url)) {
				// 広告はデフォルトブラウザで開く
				Log.d(TAG, "advertise open default browser");
				Intent browser = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				// Resolves the default handler for the URL and pins the new intent to that
				// package, so no chooser appears. When nothing resolves, the tap is ignored.
				ResolveInfo defaultResInfo = getPackageManager()
						.resolveActivity(browser, PackageManager.MATCH_DEFAULT_ONLY);
				if (defaultResInfo != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setPackage(defaultResInfo.activityInfo.packageName);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}
			} else {
				// それ以外はこのWebView内で開く
				view.loadUrl(url);
			}

			return true;

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted");

			super.onPageStarted(view, url, favicon);

			// Shows both progress indicators and a loading title until onProgressChanged reaches
			// 100 and onPageFinished runs.
			setProgressBarIndeterminateVisibility(true);
			mActivity.setTitle("Loading...");
			mActivity.setProgressBarVisibility(true);

			Log.d(TAG, "onPageStarted end");

			// Sleeps 15 seconds off the main thread and only logs; it never stops the load.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (timeout == true) {
						Log.d(TAG, "loading timeOut");
					}
				}
			}).start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			// Sends the finished page's full HTML through the "activity" bridge to viewSource,
			// which starts the video rewrite.
			view
					.loadUrl("javascript:window.activity.viewSource(document.documentElement.outerHTML);");
			super.onPageFinished(view, url);

			setProgressBarIndeterminateVisibility(false);
			timeout = false;
		}

		/**
		 * Stops the failed load and shows a local error page with an empty base URL.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// エラーページを表示する
			final String data = "<html>"
					+ "<meta content='text/html; charset=UTF-8' />"
					+ "Error:Fail to Connect to Server" + "<br />"
					+ "サーバに接続できません。" + "<br />"
					+ "インターネット接続を確認し、戻るキーを押して再度記事を開きなおしてください。" + "<br />"
					+ "原因がMT2のサーバにある場合は、"
					+ "メニューを呼び出して「元の記事を開く」を選択することで記事が読める場合があります。" + "</html>";

			mWebView.stopLoading();
			mWebView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
			Log.v(TAG, "getError" + errorCode + description);
			view.stopLoading();

		}
	}

	@Override
	protected void onDestroy() {
		// Stops any load still in progress before the cache, form data and history are cleared.
		mWebView.stopLoading();
		clearCache();
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

}
