/*
 * Fetches a blog XML page over HTTP, parses it with BlogSourceHandler into a BlogData and shows
 * the result in a ListView found by id. TYPE_INIT shows a modal spinner and puts a new
 * BlogListAdapter on the list. TYPE_ADD swaps the caller's "more" footer for a rotating loading
 * footer and appends the new items through the BlogListAdapter that Common returns for the list.
 * doInBackground reports NORMAL, ERROR_HTTP or ERROR_XML, and onPostExecute restores the footers,
 * then updates the list or shows an error toast. The whole run rests on the view id naming a
 * ListView in the activity.
 */
package com.free.mt2.logic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.free.mt2.R;
import com.free.mt2.activity.BlogListAdapter;
import com.free.mt2.common.Common;
import com.free.mt2.data.BlogData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReadBlogXmlTask extends AsyncTask<Void, Void, Integer>{

	/**
	 * Chosen by the caller; any other value shows no progress and leaves the list untouched on
	 * success.
	 */
	public static final int TYPE_ADD = 1;
	public static final int TYPE_INIT = 0;

	private static final int ERROR_HTTP = 1;
	private static final int ERROR_XML = 2;
	private static final int NORMAL = 0;
	private static final String TAG = "ReadBlogXmlTask";
	private Activity mActivity;
	private BlogData mBlogData;
	/**
	 * Created in onPreExecute for TYPE_ADD only, and read in onPostExecute only for TYPE_ADD.
	 */
	private View mFooterLoad;
	private View mFooterMore;
	private int mType;
	private int mViewId;
	private ProgressDialog mDialog;
	
	private String mUrl;
	
	public ReadBlogXmlTask(Activity activity, String url, int viewId, View footerMore, int type) {
		mActivity = activity;
		mUrl = url;
		mViewId = viewId;
		mDialog = new ProgressDialog( mActivity );
		mFooterMore = footerMore;
		mType = type;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if( mType == TYPE_INIT ){
			mDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			mDialog.setMessage( mActivity.getString( R.string.text_loading ) );
			mDialog.setCancelable( true );
			mDialog.show();
		}else if( mType == TYPE_ADD ){
			ListView listView = (ListView)mActivity.findViewById( mViewId );
			
			// 読み込みメッセージのViewを取得
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			mFooterLoad = inflater.inflate(R.layout.more_loading, null);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);

			// Default "0" picks black_main_text; any other stored value picks white_main_text. The
			// same key sets the spin direction below.
			if( pref.getString("display_theme_color", "0").equals("0") ){
				((TextView)mFooterLoad.findViewById(R.id.text_more_loading)).setTextColor(mActivity.getResources().getColor( R.color.black_main_text ));
			}else{
				((TextView)mFooterLoad.findViewById(R.id.text_more_loading)).setTextColor(mActivity.getResources().getColor( R.color.white_main_text ));
			}
			
			// 読み込み中のアニメーション定義
			ImageView image = (ImageView)mFooterLoad.findViewById(R.id.image_loading);
			RotateAnimation rotate;
			
			if( pref.getString("display_theme_color", "0").equals("0") ){
				// 3600 degrees over 5000 ms is ten turns every five seconds around the image
				// centre; theme "0" turns with positive angles, others with negative.
				rotate = new RotateAnimation( 0.0f, 3600.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			}else{
				rotate = new RotateAnimation( 0.0f, -3600.0f,
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			}
			
			rotate.setDuration(5000);
			rotate.setRepeatCount(RotateAnimation.INFINITE);
			rotate.setFillBefore(false);
			rotate.setFillAfter(true);
			rotate.setFillEnabled(true);
			
			// アニメーション開始
			image.startAnimation(rotate);

			// This order keeps only one footer on the list at a time; onPostExecute swaps them
			// back.
			listView.removeFooterView( mFooterMore );	// フッターのリソースを削除
			listView.addFooterView( mFooterLoad );	// フッターのリソースを追加
		}
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Log.d(TAG, "doInBackground Start");

		URL url;
		HttpURLConnection con;
		BufferedInputStream is = null;

		try {
			url = new URL( mUrl );
			con = (HttpURLConnection)url.openConnection();
			Log.d(TAG, "HttpURLConnection ResponseCode : " + con.getResponseCode() );
			
			// HttpURLConnection 接続エラー処理
			if ( con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// Any status other than 200 ends the run here, before the body is read.
				con.disconnect();
				return ERROR_HTTP;
			}
			
			is = new BufferedInputStream( con.getInputStream() );
			
			// XMLパース処理開始
			try {
				Log.d(TAG, "XMLParse Start");

				// A fresh BlogData per run; onPostExecute reads it only on the NORMAL path, since
				// it may be null or partly filled after an error.
				mBlogData = new BlogData();
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// BlogSourceHandler matches on localName, which SAX fills in reliably only when
				// namespace awareness is on.
				saxParserFactory.setNamespaceAware(true);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				InputSource inputSource = new InputSource(is);
				BlogSourceHandler handler = new BlogSourceHandler( mBlogData );
				// An IOException during parsing, such as a dropped connection, skips the inner
				// catches and is reported as ERROR_HTTP.
				saxParser.parse(inputSource, handler);
				
				Log.d(TAG, "XMLParse End");

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return ERROR_XML;
			} catch (SAXException e) {
				e.printStackTrace();
				return ERROR_XML;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return ERROR_HTTP;
		} catch (IOException e) {
			e.printStackTrace();
			return ERROR_HTTP;
		} finally{
			if( is != null ){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
		
		return NORMAL;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		Log.d(TAG, "onPostExecute Start");
		
		// The isShowing check makes this a no-op for TYPE_ADD, where the dialog was never shown,
		// and after the user cancelled it.
		if( mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		
		if( mType == TYPE_ADD ){
			ListView listView = (ListView)mActivity.findViewById( mViewId );
			// Done for every result, so the "more" footer is back and the spinner stops on errors
			// too.
			listView.removeFooterView( mFooterLoad );	// フッターのリソースを削除
			listView.addFooterView( mFooterMore );	// フッターのリソースを追加
		
			ImageView image = (ImageView)mFooterLoad.findViewById(R.id.image_loading);
			image.clearAnimation();
		}
		
		switch(result){
		case NORMAL:
			ListView listView = (ListView)mActivity.findViewById( mViewId );
			
			if( mType == TYPE_INIT ){
				// The footer is added only when there are items and more pages; e.g. page 1 of
				// maxPage 5 adds it, page 5 of 5 does not. It comes before setAdapter, which older
				// ListView versions require.
				if( mBlogData.getItems().size() > 0 ){
					if( mBlogData.getPage() < mBlogData.getMaxPage() ){
						listView.addFooterView( mFooterMore );	// フッターのリソースを追加
					}
				}
				
				BlogListAdapter adapter = new BlogListAdapter( mActivity, mBlogData.getItems(), mBlogData.getPage(), mBlogData.getMaxPage() );
				listView.setAdapter(adapter);
				
				if( mBlogData.getItems().size() == 0 ){
					Toast toast = Toast.makeText( mActivity, mActivity.getString( R.string.msg_no_data ),  Toast.LENGTH_SHORT );
					toast.show();
				} 
			}else if( mType == TYPE_ADD ){				
				// Same rule as TYPE_INIT: the "more" footer stays only when page < maxPage and
				// items came back; e.g. page 3 of 3 removes it.
				if( mBlogData.getPage()  >= mBlogData.getMaxPage() ){
					listView.removeFooterView( mFooterMore );	// フッターのリソースを削除
				}else if( mBlogData.getItems().size() == 0 ){
					listView.removeFooterView( mFooterMore );	// フッターのリソースを削除
				}

				// Common supplies the BlogListAdapter for listView, which then takes the new page
				// range, type and items before the refresh.
				BlogListAdapter adapter = Common.getBlogListAdapter(listView);

				adapter.setPage(mBlogData.getPage());
				adapter.setMaxPage(mBlogData.getMaxPage());
				adapter.setType(mType);
				adapter.addRecord(mBlogData.getItems());
				adapter.notifyDataSetChanged();
			}
			
			break;
		case ERROR_HTTP:
			// toast is declared here; switch cases share one scope, so ERROR_XML below assigns it
			// without declaring it again.
			Toast toast = Toast.makeText( mActivity, mActivity.getString( R.string.msg_err_connection ),  Toast.LENGTH_SHORT );
			toast.show();
			break;
		case ERROR_XML:
			toast = Toast.makeText( mActivity, mActivity.getString( R.string.msg_err_parse ),  Toast.LENGTH_SHORT );
			toast.show();
			break;
		default:
			break;
		}
		
		Log.d(TAG, "onPostExecute End");
	}

	public ProgressDialog getmDialog() {
		return mDialog;
	}
	
}
