/*
 * Holds one parsed page of articles together with the query it answers (a date, a keyword or a
 * blog), plus the page number, the highest page number and the items.
 */
package com.free.mt2.data;

import java.util.List;

/**
 * 記事一覧データ
 */
public class MatomeData {

	private String mDate;

	private String mKeyword;

	private String mBlog;

	/**
	 * SourceHandler fills mPage and mMaxPage from padded element text, so "\n  2\n" becomes 2 and
	 * " 3 " becomes 3.
	 */
	private int mPage;

	private int mMaxPage;

	private List<MatomeItem> mItems;

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}

	public String getKeyword() {
		return mKeyword;
	}

	public void setKeyword(String keyword) {
		this.mKeyword = keyword;
	}

	public String getBlog() {
		return mBlog;
	}

	public void setBlog(String blog) {
		this.mBlog = blog;
	}

	public int getPage() {
		return mPage;
	}

	public void setPage(int page) {
		this.mPage = page;
	}

	public int getMaxPage() {
		return mMaxPage;
	}

	public void setMaxPage(int maxPage) {
		this.mMaxPage = maxPage;
	}

	public List<MatomeItem> getItems() {
		return mItems;
	}

	public void setItems(List<MatomeItem> items) {
		this.mItems = items;
	}
}
