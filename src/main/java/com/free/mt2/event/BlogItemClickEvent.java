/*
 * Handles taps on the blog list. A tap on the row just past the adapter's last item loads the next
 * page of blogs through ReadBlogXmlTask, which appends to the same list and uses the given footer.
 * Any other tap opens MainActivity for the tapped blog.
 */
package com.free.mt2.event;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.free.mt2.activity.BlogListAdapter;
import com.free.mt2.activity.MainActivity;
import com.free.mt2.common.Common;
import com.free.mt2.data.BlogItem;
import com.free.mt2.logic.ReadBlogXmlTask;

public class BlogItemClickEvent implements AdapterView.OnItemClickListener {

    private static final String TAG = "BlogItemClickEvent";

	private Activity mActivity;

	private View mFooter;

	public BlogItemClickEvent(Activity activity, View footer) {
    	mActivity = activity;
    	mFooter = footer;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Log.d(TAG, "onItemClick");
		ListView listView = (ListView) parent;

		BlogListAdapter adapter = Common.getBlogListAdapter(listView);

		// Adapter rows occupy positions 0 to count-1, so position equal to count is the row after
		// the last blog, the "read more" row.
		if (position == adapter.getCount()) {
			moreRead(listView);
		} else{
	        // クリックしたアイテムを取得します
	        BlogItem item = (BlogItem) listView.getItemAtPosition(position);

	        // 記事一覧画面を開く
			Intent i = new Intent(mActivity.getApplicationContext(), MainActivity.class);
			// MainActivity receives the tapped blog's id under the extra key blog_id.
			i.putExtra("blog_id", item.getId());
			mActivity.startActivity(i);
		}
    }

	/**
	 * もっと読むの読み込みを行う
	 * @param listView
	 */
	private void moreRead(ListView listView) {
		// 続きを読む
		BlogListAdapter adapter = Common.getBlogListAdapter(listView);
		// The adapter records the last loaded page, so the next request asks for one more.
		int nextPage = adapter.getPage() + 1;

		String url = Common.createBlogURL(mActivity, nextPage);

		// もっと読む
		ReadBlogXmlTask asyncTask = new ReadBlogXmlTask(mActivity, url, listView.getId(), mFooter, ReadBlogXmlTask.TYPE_ADD);
		// TYPE_ADD asks the task to add the new page to the list found by this id rather than
		// start a fresh list.
		asyncTask.execute();
	}

}
