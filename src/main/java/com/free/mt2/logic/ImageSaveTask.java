/*
 * Downloads an image from a URL into a file, named by the caller, under MT2 in external storage,
 * then asks the media scanner to index it. onPreExecute shows a spinner dialog on the UI thread
 * and doInBackground copies the stream on a worker thread. onPostExecute dismisses the dialog,
 * then shows a toast only on failure.
 */
package com.free.mt2.logic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.free.mt2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageSaveTask extends AsyncTask<Void, Void, Integer> {
	
	private static final String DIRECTORY_NAME = "MT2";
	private static final int ERROR = 1;
	private static final int NORMAL = 0;
	private static final String TAG = "ImageSaveTask";
	private Activity mActivity;
	private ProgressDialog mDialog;
	private String mFileName;
	private String mUrl;
	
	public ImageSaveTask(Activity activity, String fileName, String url) {
		mActivity = activity;
		mFileName = fileName;
		mUrl = url;

		mDialog = new ProgressDialog( mActivity );
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		mDialog.setMessage( mActivity.getString( R.string.text_imge_saving ) );
		// Cancelling only closes the dialog; no cancel listener is set, so the download keeps
		// running.
		mDialog.setCancelable( true );
		mDialog.show();
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Log.d( TAG, "doInBackground" );
		
		File path = new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME);
		// FileOutputStream truncates and overwrites an existing file of that name.
		File file = new File(path, mFileName);
		
		if(!path.exists()){
			path.mkdirs();		// ディレクトリ作成
		}
		
		InputStream imageIs = null;
		OutputStream imageOs = null;
		
		try {
			URL imageUrl = new URL(mUrl);
			imageIs = imageUrl.openStream();
			imageOs = new FileOutputStream(file);
			
			byte[] buf = new byte[1024];
			int len;
			// read blocks until it gets at least one byte or reaches the end, where it returns -1
			// and ends the loop.
			while((len = imageIs.read(buf)) > 0){
				imageOs.write(buf, 0, len);
			}
			imageOs.flush();
			
			// MediaScanner起動
			Uri contentUri = Uri.fromFile(file);
			// Sent only after every byte has been written and flushed, so the scanner is pointed
			// at the complete file.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
			
			mActivity.sendBroadcast(mediaScanIntent);
						
		} catch (IOException e) {
			// Covers a malformed URL as well as read and write failures; finally still closes both
			// streams before ERROR is returned.
			e.printStackTrace();
			
			Log.d(TAG, "Image save Error");
			return ERROR;
		}finally{
			if( imageIs != null ){
				try {
					imageIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if( imageOs != null ){
				try {
					imageOs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return NORMAL;
	}

	@Override
	protected void onPostExecute(Integer result) {
		Log.d(TAG, "onPostExecute" );
		
		super.onPostExecute(result);
		
		if( mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}

		// result is unboxed for the comparison; NORMAL shows nothing.
		if( result == ERROR ){
			Toast.makeText( mActivity, mActivity.getString( R.string.msg_save_err ),  Toast.LENGTH_SHORT ).show();
		}
	}
	
	public ProgressDialog getDialog() {
		return mDialog;
	}
	
}
