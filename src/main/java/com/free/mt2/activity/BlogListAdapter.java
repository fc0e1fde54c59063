/*
 * Binds a caller-supplied list of BlogItem to the blog rows. Each row shows a title, a description
 * and a date. Row views are recycled through a ViewHolder kept in the view's tag, and the text
 * colours are chosen from the theme preference on every bind. The adapter also holds paging values
 * (current page, maximum page, type) for its callers. clear and addRecord change the list directly
 * and do not notify, so callers must call notifyDataSetChanged after them.
 */
package com.free.mt2.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.free.mt2.R;
import com.free.mt2.data.BlogItem;

import java.util.List;

/**
 * ブログ一覧を生成するためのAdapter。<br>
 * 
 */
public class BlogListAdapter extends BaseAdapter {


	/**
	 * Used for inflating rows and for reading preferences and colour resources in getView.
	 */
	private Context mContext;
	private List<BlogItem> mItems;
	private LayoutInflater mLayoutInflater;
	/**
	 * The page fields are only stored and returned here; their meaning is set by the callers that
	 * use the getters and setters.
	 */
	private int mPage;
	private int mMaxPage;
	private int mType;
	private String mQuery;
	

	/**
	 * コンストラクタ。
	 * 
	 * @param context Context
	 * @param items ブログ情報リスト
	 */
	public BlogListAdapter(Context context, List<BlogItem> items, int page, int maxPage) {
		mContext = context;
		// The caller's list is stored, not copied, so changes made through clear or addRecord are
		// seen by whoever else holds that list, and the reverse.
		mItems = items;
		mPage = page;
		mMaxPage = maxPage;
		mLayoutInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * ブログ情報数を返す。
	 * 
	 * @return ブログ情報数
	 */
	public int getCount() {
		return mItems.size();
	}

	/**
	 * 指定した場所のブログ情報を返す。
	 * 
	 * @param position 取得対象の場所
	 * @return ブログ情報
	 */
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * 指定した場所のIDを返す。
	 * 
	 * @param position 取得対象の場所
	 * @return 場所
	 */
	public long getItemId(int position) {
		// The id is just the position, so it is not stable across clear or addRecord.
		return position;
	}

	/**
	 * 指定した場所のブログ情報表示Viewを返す。
	 * 
	 * @param position 取得対象の場所
	 * @param convertView ブログ情報表示View
	 * @param parent 親ViewGroup
	 * @return ブログ情報表示View
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A row is inflated and its TextViews looked up only when there is no recycled view; a
		// recycled row gets its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_blog, null);
			holder.title = (TextView) convertView
					.findViewById(R.id.text_blog_title);
			holder.description = (TextView) convertView
					.findViewById(R.id.text_blog_description);
			holder.date = (TextView) convertView
					.findViewById(R.id.text_blog_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final BlogItem data = (BlogItem) getItem(position);
		holder.title.setText(data.getTitle());
		holder.description.setText(data.getDescription());
		holder.date.setText(data.getDate());
		
		// The preference is read on every bind, so a theme change shows on rows drawn later
		// without rebuilding the adapter.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// テーマに応じて文字色を変更
		String display_theme_color = sp.getString("display_theme_color", "0");
		// As in BlogListActivity.setTheme, "0" selects black colours and anything else white.
		// Colours are set on both branches because a recycled row may still carry the other
		// palette.
		if (display_theme_color.equals("0")){
			// テキストの色設定
			holder.title.setTextColor(mContext.getResources().getColor(R.color.black_main_text));
			holder.description.setTextColor(mContext.getResources().getColor(R.color.black_sub_text));
			holder.date.setTextColor(mContext.getResources().getColor(R.color.black_sub_text));
		}else{
			// テキストの色設定
			holder.title.setTextColor(mContext.getResources().getColor(R.color.white_main_text));
			holder.description.setTextColor(mContext.getResources().getColor(R.color.white_sub_text));
			holder.date.setTextColor(mContext.getResources().getColor(R.color.white_sub_text));
		}
		return convertView;
	}

	/**
	 * 内部のリストをクリアする。
	 */
	public void clear() {
		// Only empties the list; BlogListActivity.clearList calls notifyDataSetChanged right
		// after.
		mItems.clear();
	}
	
	/**
	 * 内部のリストに読み込みデータを追加する。
	 * @param addData 追加データ
	 */
	public void addRecord(List<BlogItem> addData)
	{
		// Appends after the existing items without notifying; the caller must call
		// notifyDataSetChanged for the list to redraw.
		mItems.addAll(addData);
	}
	
	/**
	 * 現在のページを取得する。
	 * @return the mPage
	 */
	public int getPage() {
		return mPage;
	}

	/**
	 * 現在のページを設定する。
	 * @param page the mPage
	 */
	public void setPage(int page) {
		this.mPage = page;
	}

	/**
	 * 最大ページを取得する。
	 * @return the mMaxPage
	 */
	public int getMaxPage() {
		return mMaxPage;
	}

	/**
	 * 最大ページを設定する。
	 * @param maxPage the mMaxPage
	 */
	public void setMaxPage(int maxPage) {
		this.mMaxPage = maxPage;
	}

	/**
	 * 取得タイプを取得する。
	 * @return the mType
	 */
	public int getType() {
		return mType;
	}

	/**
	 * 取得タイプを設定する。
	 * @param type the mType
	 */
	public void setType(int type) {
		this.mType = type;
	}

	/**
	 * 検索クエリを取得する。
	 * @return the mQuery
	 */
	public String getQuery() {
		return mQuery;
	}

	/**
	 * Caches the three TextViews of one row so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		/** ブログタイトル */
		TextView title;
		/** ブログ詳細 */
		TextView description;
		/** ブログ登録日 */
		TextView date;
	}
}
