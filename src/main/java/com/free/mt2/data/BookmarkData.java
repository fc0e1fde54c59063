/*
 * Carries one bookmark row between the bookmark table and the bookmark screen: the row id, two
 * links, the title, the blog name and three date strings.
 */
package com.free.mt2.data;

/**
 * ブックマークデータ
 */
public class BookmarkData {

	/**
	 * The row's long id, the same kind of key BookmarkDAO.update takes.
	 */
	private long mId;

	private String mUrl;

	private String mOrgUrl;

	private String mTitle;

	private String mBlog;

	/**
	 * The bookmark tests store dates as fixed-width "yyyy-MM-dd HH:mm:ss" text, so string order
	 * matches time order when the screen sorts by them.
	 */
	private String mDate;

	private String mOrgDate;

	/**
	 * Maps to the create_date column. Bookmarking the same article again refreshes only this
	 * value.
	 */
	private String mCreateDate;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getOrgUrl() {
		return mOrgUrl;
	}

	public void setOrgUrl(String orgUrl) {
		this.mOrgUrl = orgUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getBlog() {
		return mBlog;
	}

	public void setBlog(String blog) {
		this.mBlog = blog;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}

	public String getOrgDate() {
		return mOrgDate;
	}

	public void setOrgDate(String orgDate) {
		this.mOrgDate = orgDate;
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(String createDate) {
		this.mCreateDate = createDate;
	}
}
