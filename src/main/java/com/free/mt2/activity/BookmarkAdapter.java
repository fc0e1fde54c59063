/*
 * Binds a caller-owned list of BookmarkData to rows showing the title, blog name, date and
 * creation date. Row views are recycled through a ViewHolder held in the view's tag, and text
 * colours are chosen from the theme preference on every bind. remove and clear change the shared
 * list only; BookmarkActivity calls notifyDataSetChanged after each of them.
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
import com.free.mt2.data.BookmarkData;

import java.util.List;

/**
 * ブックマーク一覧を生成するためのAdapter。<br>
 * 
 */
public class BookmarkAdapter extends BaseAdapter {

	private Context mContext;
	private List<BookmarkData> mDatas;
	private LayoutInflater mLayoutInflater;

	/**
	 * コンストラクタ
	 */
	public BookmarkAdapter(Context context, List<BookmarkData> list) {
		mContext = context;
		// The list is kept by reference, so BookmarkActivity and this adapter see the same
		// contents.
		mDatas = list;
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mDatas.size();
	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	public long getItemId(int position) {
		// The id equals the position, so it changes when an earlier row is removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no recycled view; otherwise the cached holder
		// is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_bookmark, null);
			holder.title = (TextView) convertView.findViewById(R.id.text_title);
			holder.blog = (TextView) convertView.findViewById(R.id.text_blog);
			holder.date = (TextView) convertView.findViewById(R.id.text_date);
			holder.createDate = (TextView) convertView
					.findViewById(R.id.text_create_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BookmarkData data = (BookmarkData) getItem(position);
		holder.title.setText(data.getTitle());
		holder.blog.setText(data.getBlog());
		holder.date.setText(data.getDate());
		holder.createDate.setText(data.getCreateDate());

		// テーマに応じて文字色を変更
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// "0" picks the black palette and any other value the white one. Both branches set every
		// field because a recycled row may still have the other colours.
		String display_theme_color = sp.getString("display_theme_color", "0");

		if (display_theme_color.equals("0")){
			// 文字色の設定変更
			holder.title.setTextColor(mContext.getResources().getColor((R.color.black_main_text)));
			holder.blog.setTextColor(mContext.getResources().getColor((R.color.black_sub_text)));
			holder.date.setTextColor(mContext.getResources().getColor((R.color.black_sub_text)));
			holder.createDate.setTextColor(mContext.getResources().getColor((R.color.black_sub_text)));

		}else{
			// 文字色の設定変更
			holder.title.setTextColor(mContext.getResources().getColor((R.color.white_main_text)));
			holder.blog.setTextColor(mContext.getResources().getColor((R.color.white_sub_text)));
			holder.date.setTextColor(mContext.getResources().getColor((R.color.white_sub_text)));
			holder.createDate.setTextColor(mContext.getResources().getColor((R.color.white_sub_text)));

		}

		return convertView;
	}

	/**
	 * リストから削除する。
	 * 
	 * @param position 削除対象の場所
	 */
	public void remove(int position) {
		// Removes by index; a position outside 0 to getCount()-1 throws IndexOutOfBoundsException.
		mDatas.remove(position);
	}

	/**
	 * 内部のリストをクリアする。
	 */
	public void clear() {
		mDatas.clear();
	}

	/**
	 * Holds the four TextViews of one row so that rebinding skips findViewById.
	 */
	private static class ViewHolder {
		TextView title;
		TextView blog;
		TextView date;
		TextView createDate;
	}
}
