/*
 * Holds one parsed page of the blog list: its page number, the highest page number and the blogs
 * on it. Setters store values as given, with no checks.
 */
package com.free.mt2.data;

import java.util.List;

/**
 * ブログ一覧データ
 */
public class BlogData {

	/**
	 * Stays 0 until setPage runs. BlogSourceHandler trims padded text, so "\n  2\n" is stored as
	 * 2.
	 */
	private int mPage;

	private int mMaxPage;

	private List<BlogItem> mItems;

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

	public List<BlogItem> getItems() {
		return mItems;
	}

	public void setItems(List<BlogItem> items) {
		this.mItems = items;
	}
}
