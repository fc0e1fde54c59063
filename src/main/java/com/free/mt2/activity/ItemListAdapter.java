/*
 * Feeds a List of MatomeItem rows to a ListView. Each row shows title, blog, bookmark count and
 * date, coloured by a theme preference read on every bind. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag, so findViewById runs only when a row is first inflated. The
 * page, max page, type and query fields are only stored and handed back through getters and
 * setters, for callers that manage paging.
 */
package com.free.mt2.activity;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.free.mt2.R;
import com.free.mt2.data.MatomeItem;

import java.util.List;

/**
 * リスト表示用アダプタ.
 */
public class ItemListAdapter extends BaseAdapter {

    /** View作成用 */
    private LayoutInflater mLayoutInflater;

    /** データリスト */
    private List<MatomeItem> mItems;

    /** 現在表示しているページ数 */
    private int mPage;

    /** 最大のページ数 */
    private int mMaxPage;

    /** リストのタイプ */
    private int mType;

    /** 取得するカテゴリとキーワード */
    private String mQuery;

    /** コンテキスト */
    private Context mContext;

    public ItemListAdapter(Context context, List<MatomeItem> items, int page, int maxPage, int type, String query) {
        this.mContext = context;
        // The caller's list is kept by reference, so clear and addRecord change that same list.
        this.mItems = items;
        this.mPage = page;
        this.mMaxPage = maxPage;
        this.mType = type;
        this.mQuery = query;
        // The inflater comes from the same context that later supplies preferences and colour
        // resources.
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are cleared or added before a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the row uses the ListView's default layout params
            // and not those declared on the layout's root.
            convertView = mLayoutInflater.inflate(R.layout.list_item, null);
            holder.title = ((TextView) convertView.findViewById(R.id.text_title));
            holder.blog = ((TextView) convertView.findViewById(R.id.text_blog));
            holder.bookmark = ((TextView) convertView.findViewById(R.id.text_bookmark));
            holder.users = ((TextView) convertView.findViewById(R.id.text_users));
            holder.date = ((TextView) convertView.findViewById(R.id.text_date));
            // The holder is stored in the tag so a recycled convertView skips the lookups in the
            // else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MatomeItem item = (MatomeItem) getItem(position);
        holder.title.setText(item.getTitle());
        holder.blog.setText(item.getBlog());

        // getBookmark() must hold an integer string; parseInt throws NumberFormatException for
        // anything else, including null.
        if (Integer.parseInt(item.getBookmark()) == 0) {
            // A count of 0 hides both the number and its users label. INVISIBLE keeps their space,
            // so rows line up whether or not they have bookmarks.
            holder.bookmark.setVisibility(View.INVISIBLE);
            holder.users.setVisibility(View.INVISIBLE);
        } else {
            holder.bookmark.setVisibility(View.VISIBLE);
            holder.users.setVisibility(View.VISIBLE);
            holder.bookmark.setText(item.getBookmark());
        }
        holder.date.setText(item.getDate());

        // The theme value is read on each bind, so a change takes effect as rows are redrawn. Any
        // value other than "0", including a missing one, uses the white_* colours.
        String color = PreferenceManager.getDefaultSharedPreferences(mContext).getString("display_theme_color", "0");
        if (color.equals("0")) {
            holder.title.setTextColor(mContext.getResources().getColor(R.color.black_main_text));
            holder.blog.setTextColor(mContext.getResources().getColor(R.color.black_sub_text));
            holder.date.setTextColor(mContext.getResources().getColor(R.color.black_sub_text));
        } else {
            holder.title.setTextColor(mContext.getResources().getColor(R.color.white_main_text));
            holder.blog.setTextColor(mContext.getResources().getColor(R.color.white_sub_text));
            holder.date.setTextColor(mContext.getResources().getColor(R.color.white_sub_text));
        }
        return convertView;
    }

    /**
     * リストをクリア.
     */
    public void clear() {
        // The list view shows the change only after notifyDataSetChanged is called.
        mItems.clear();
    }

    /**
     * データリストを追加.<br>
     * 現在の表示中のリストデータに追加する。
     * 
     * @param items 追加するリスト
     */
    public void addRecord(List<MatomeItem> items) {
        // Appends after the current items, so a new page adds to what is shown;
        // notifyDataSetChanged is still needed afterwards.
        mItems.addAll(items);
    }

    /**
     * ViewHolder.<br>
     * 高速化のためにViewHolderをつかって、高速化を図る.
     */
    private static class ViewHolder {
        /**
         * Holder fields are filled once at inflation and reused for the life of the recycled row.
         */
        TextView title;

        TextView blog;

        TextView bookmark;

        TextView users;

        TextView date;
    }

    /**
     * 現在のページ数.
     * 
     * @return ページ数
     */
    public int getPage() {
        return mPage;
    }

    /**
     * 現在ののページ数をセットする.
     * 
     * @param page ページ数
     */
    public void setPage(int page) {
        // The adapter never reads this itself; it is stored only for the caller's paging logic.
        this.mPage = page;
    }

    /**
     * ページの最大数を返す.
     * 
     * @return maxPage ページの最大数
     */
    public int getMaxPage() {
        return mMaxPage;
    }

    /**
     * ページの最大数モセットする.
     * 
     * @param maxPage ページの最大数
     */
    public void setMaxPage(int maxPage) {
        this.mMaxPage = maxPage;
    }

    /**
     * リストのタイプ取得
     * 
     * @return リストのタイプ
     */
    public int getType() {
        return mType;
    }

    /**
     * リストのタイプをセットする.
     * 
     * @param type リストのタイプ
     */
    public void setType(int type) {
        this.mType = type;
    }

    /**
     * 取得するカテゴリとキーワード
     * 
     * @return query 取得するカテゴリとキーワード
     */
    public String getQuery() {
        return mQuery;
    }

}
