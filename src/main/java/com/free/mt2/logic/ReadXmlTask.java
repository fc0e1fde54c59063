/*
 * Downloads one or more XML feeds on a background thread and shows the parsed articles in
 * ListViews of the given activity. The type picks one of two modes. The first-load types (TYPE_TOP
 * to TYPE_BLOG) show a spinner dialog and give each list a new adapter. The *_ADD types swap each
 * list's "more" footer for a spinning loading footer and append to the existing adapter. urls,
 * viewIds and footer are parallel lists; doInBackground fills mDataList in URL order, and
 * onPostExecute reads it only on success, otherwise showing one error toast.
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
import com.free.mt2.activity.ItemListAdapter;
import com.free.mt2.common.Common;
import com.free.mt2.data.MatomeData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReadXmlTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "ReadXmlTask";

    /** 正常をあらわす定数 */
    private static final int NORMAL = 0;

    /** 接続エラーあらわす定数 */
    private static final int ERROR_HTTP = 1;

    /** パースエラーを表す定数 */
    private static final int ERROR_XML = 2;

    private Activity mActivity;

    /**
     * Parallel lists where index i of mUrls, mViewIds, mFooterMores and mFooterLoads refers to the
     * same ListView. onPostExecute loops to mUrls.size() and indexes the others with the same i,
     * so they must be at least that long.
     */
    private List<String> mUrls;
    private List<Integer> mViewIds;
    private List<View> mFooterLoads;
    private List<View> mFooterMores;

    /**
     * Replaced at the start of each doInBackground run and read only in the NORMAL branch of
     * onPostExecute.
     */
    private List<MatomeData> mDataList;

    /**
     * Created only for the four first-load types, so it stays null in append mode; onPostExecute
     * checks for null before dismissing.
     */
    private ProgressDialog mDialog;

    /** 画面を表す定数 */
    public static final int TYPE_TOP = 0;
    /**
     * Values 0 to 3 are first loads and 4 to 7 are appends, with each *_ADD equal to its base type
     * plus 4. The code still tests the constants one by one rather than relying on that offset.
     */
    public static final int TYPE_DATE = 1;
    public static final int TYPE_WORD = 2;
    public static final int TYPE_BLOG = 3;
    public static final int TYPE_TOP_ADD = 4;
    public static final int TYPE_DATE_ADD = 5;
    public static final int TYPE_WORD_ADD = 6;
    public static final int TYPE_BLOG_ADD = 7;

    private int mType;

    private String mQuery;

    /**
     * Overwritten by every parsed document, so after several URLs they hold the last feed's
     * values; onPostExecute uses them for the window title.
     */
    private String mDate;
    private String mWord;
    private String mBlog;

    public ReadXmlTask(Activity activity, List<String> urls,
            List<Integer> viewIds, List<View> footer, int type, String query) {

        mActivity = activity;
        mUrls = urls;
        mViewIds = viewIds;
        mType = type;
        mQuery = query;

        // Only first-load types get a dialog, and onPreExecute calls show() on it for exactly the
        // same types, so the two conditions must stay in step.
        if (mType == TYPE_TOP || mType == TYPE_DATE || mType == TYPE_WORD
                || mType == TYPE_BLOG) {
            mDialog = new ProgressDialog(mActivity);
        }

        // The caller's "more" footer views are kept as given; they are removed and re-added across
        // onPreExecute and onPostExecute.
        mFooterMores = footer;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mType == TYPE_TOP || mType == TYPE_DATE || mType == TYPE_WORD
                || mType == TYPE_BLOG) {
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setMessage(mActivity.getString(R.string.text_loading));
            mDialog.setCancelable(true);
            mDialog.show();

        } else if (mType == TYPE_TOP_ADD || mType == TYPE_DATE_ADD
                || mType == TYPE_WORD_ADD || mType == TYPE_BLOG_ADD) {

            // One loading footer per list, kept so onPostExecute can remove exactly the view that
            // was added here.
            mFooterLoads = new ArrayList<View>();

            for (int i = 0; i < mViewIds.size(); i++) {

                int id = mViewIds.get(i);
                ListView list = (ListView) mActivity.findViewById(id);
                LayoutInflater inflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The "more" footer at the same index is taken off and replaced by this loading
                // footer at the end of the loop.
                View footerMore = mFooterMores.get(i);
                View footerLoad = inflater.inflate(R.layout.more_loading, null);

                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(mActivity);

                /* テーマによって、文字の色を変える */
                if (pref.getString("display_theme_color", "0").equals("0")) {
                    ((TextView) footerLoad.findViewById(R.id.text_more_loading))
                            .setTextColor(mActivity.getResources().getColor(
                                    R.color.black_main_text));
                } else {
                    ((TextView) footerLoad.findViewById(R.id.text_more_loading))
                            .setTextColor(mActivity.getResources().getColor(
                                    R.color.white_main_text));
                }

                ImageView image = (ImageView) footerLoad
                        .findViewById(R.id.image_loading);

                /* テーマによって、画像の回転を変える */
                RotateAnimation rotate;
                if (pref.getString("display_theme_color", "0").equals("0")) {
                    // 3600 degrees over 5000 ms is ten turns every five seconds (720 degrees per
                    // second), pivoting on the image centre and repeating forever. The other theme
                    // spins at the same rate with a negative angle, so it turns the opposite way.
                    rotate = new RotateAnimation(0f, 360 * 10f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    rotate = new RotateAnimation(0f, -360 * 10f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                }

                rotate.setDuration(5000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setFillBefore(false);
                rotate.setFillAfter(true); // アニメーションが終わっても、アニメーション後のところでとまったままにする
                rotate.setFillEnabled(true);

                // Keeps running until onPostExecute calls clearAnimation on the same image.
                image.startAnimation(rotate);

                list.removeFooterView(footerMore);
                list.addFooterView(footerLoad);

                mFooterLoads.add(footerLoad);
            }
        }
    }

    /**
     * Fetches and parses each URL in order. The first failure stops the whole run, so mDataList
     * may hold fewer entries than mUrls. That is only safe because onPostExecute reads mDataList
     * just in the NORMAL case.
     */
    protected Integer doInBackground(Void... params) {

        InputStream in = null;

        Log.d(ReadXmlTask.TAG, "doInBackground Start");

        // A new list for each run, so data from an earlier execution never leaks into this one.
        mDataList = new ArrayList<MatomeData>();

        for (int i = 0; i < mUrls.size(); i++) {
            try {
                String urlStr = mUrls.get(i);

                URL url = new URL(urlStr);

                HttpURLConnection http = (HttpURLConnection) url
                        .openConnection();

                // getResponseCode opens the connection and sends the request if that has not
                // happened yet.
                Log.d(ReadXmlTask.TAG, "HttpURLConnection ResponseCode : "
                        + http.getResponseCode());

                // HTTP ERROR
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 ends the task. The connection is released unread
                    // and no later URLs are tried.
                    http.disconnect();
                    return ERROR_HTTP;
                }

                in = new BufferedInputStream(http.getInputStream());

                Log.d(ReadXmlTask.TAG, "XMLParse Start");

                // Each URL gets its own MatomeData, which SourceHandler fills during the parse. It
                // is added only after parse returns without an exception, so index i of mDataList
                // matches index i of mUrls.
                MatomeData data = new MatomeData();

                // JAXPの準備
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Without namespace awareness the parser may pass an empty localName, and
                // SourceHandler matches elements only by localName.
                factory.setNamespaceAware(true);
                // SAXParserをつくる
                SAXParser parser = factory.newSAXParser();
                // XMLのInputSource(XMLをいれる空の箱)をつくる。
                InputSource is = new InputSource(in);
                SourceHandler handler = new SourceHandler(data);
                // is(InputSource)をhandler(SourceHandler)でparseする。
                parser.parse(is, handler);

                mDataList.add(data);

                mDate = data.getDate();
                mWord = data.getKeyword();
                mBlog = data.getBlog();

                Log.d(ReadXmlTask.TAG, "XMLParse End");

            } catch (MalformedURLException e) {
                e.printStackTrace();
                // HTTP ERROR
                return ERROR_HTTP;
            } catch (IOException e) {
                e.printStackTrace();
                // HTTP ERROR
                return ERROR_HTTP;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                // XML ERROR
                return ERROR_XML;
            } catch (SAXException e) {
                e.printStackTrace();
                // XML ERROR
                return ERROR_XML;
            } finally {
                // Runs on success, on every error return and on the HTTP-error return above,
                // closing whatever stream is currently held.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // not error
                        e.printStackTrace();
                    }
                }
            }
        }

        return NORMAL;
    }

    @Override
    protected void onPostExecute(Integer result) {

        Log.d(ReadXmlTask.TAG, "onPostExecute Start");

        super.onPostExecute(result);

        // The dialog is null in append mode. It may already be gone if the user cancelled it,
        // since cancelling only dismisses the dialog and does not stop the task.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        // The loading footer is swapped back for the "more" footer whatever the result, so the
        // spinner does not remain after an error.
        if (mType == TYPE_TOP_ADD || mType == TYPE_DATE_ADD
                || mType == TYPE_WORD_ADD || mType == TYPE_BLOG_ADD) {
            for (int i = 0; i < mUrls.size(); i++) {
                int id = mViewIds.get(i);
                ListView list = (ListView) mActivity.findViewById(id);

                View footerLoad = mFooterLoads.get(i);
                View footerMore = mFooterMores.get(i);
                list.removeFooterView(footerLoad);
                list.addFooterView(footerMore);

                ImageView image = (ImageView) footerLoad
                        .findViewById(R.id.image_loading);

                image.clearAnimation();
            }
        }

        switch (result) {
        case NORMAL:

            for (int i = 0; i < mUrls.size(); i++) {

                int id = mViewIds.get(i);
                MatomeData data = mDataList.get(i);

                ListView list = (ListView) mActivity.findViewById(id);

                if (mType == TYPE_TOP || mType == TYPE_DATE
                        || mType == TYPE_WORD || mType == TYPE_BLOG) {

                    // The "more" footer is shown only when there are items and pages remain: page
                    // 1 of maxPage 3 adds it, while page 3 of 3 or an empty result does not. It is
                    // added before setAdapter, which older ListView versions require.
                    if (data.getItems().size() > 0
                            && data.getPage() < data.getMaxPage()) {
                        View footerMore = mFooterMores.get(i);
                        list.addFooterView(footerMore);
                    }

                    // 記事をリストに埋め込む
                    ItemListAdapter adapter = new ItemListAdapter(mActivity,
                            data.getItems(), data.getPage(), data.getMaxPage(),
                            mType, mQuery);

                    list.setAdapter(adapter);

                    if (data.getItems().size() == 0) {
                        Toast toast = Toast.makeText(mActivity,
                                mActivity.getString(R.string.msg_no_data),
                                Toast.LENGTH_SHORT);

                        toast.show();
                    }

                } else if (mType == TYPE_TOP_ADD || mType == TYPE_DATE_ADD
                        || mType == TYPE_WORD_ADD || mType == TYPE_BLOG_ADD) {

                    // On the last page (for example page 3 of 3), the "more" footer that was just
                    // put back above is removed again.
                    if (data.getPage() >= data.getMaxPage()) {
                        View footerMore = mFooterMores.get(i);
                        list.removeFooterView(footerMore);
                    }

                    // Appending reuses the list's current adapter: its paging state and type are
                    // updated, the new items are added, and the list is then told to redraw.
                    ItemListAdapter adapter = Common.getItemListAdapter(list);

                    adapter.setPage(data.getPage());
                    adapter.setMaxPage(data.getMaxPage());
                    adapter.setType(mType);

                    adapter.addRecord(data.getItems());

                    adapter.notifyDataSetChanged();
                }

                // The title comes from mDate, mWord and mBlog, which hold the last parsed
                // document's values rather than data at index i. Append types leave the title
                // unchanged.
                if (mType == ReadXmlTask.TYPE_TOP) {// 今日の記事
                    mActivity.setTitle(mActivity.getString(R.string.app_name)
                            + " - 今日の記事");

                } else if (mType == ReadXmlTask.TYPE_DATE) {// 日付
                    mActivity.setTitle(Common.formatDate(mDate) + "の記事 - "
                            + mActivity.getString(R.string.app_name));

                } else if (mType == ReadXmlTask.TYPE_WORD) {// キーワード
                    mActivity.setTitle(Common.formatKeyWord(mWord)
                            + "の検索結果 - "
                            + mActivity.getString(R.string.app_name));

                } else if (mType == ReadXmlTask.TYPE_BLOG) {// ブログ
                    mActivity.setTitle(Common.formatKeyWord(mBlog) + "の記事 - "
                            + mActivity.getString(R.string.app_name));
                }
            }

            break;

        // On either error code the lists keep their previous content and only a toast is shown.
        case ERROR_HTTP:
            Toast toast = Toast.makeText(mActivity,
                    mActivity.getString(R.string.msg_err_connection),
                    Toast.LENGTH_SHORT);

            toast.show();
            break;

        case ERROR_XML:
            Toast tToast = Toast.makeText(mActivity,
                    mActivity.getString(R.string.msg_err_parse),
                    Toast.LENGTH_SHORT);

            tToast.show();
            break;

        }

        Log.d(ReadXmlTask.TAG, "onPostExecute End");
    }

    /**
     * Returns null for the append types, because no dialog is created for them.
     */
    public ProgressDialog getmDialog() {
        return mDialog;
    }
}
