/*
 * Plain holder for one article row: id, title, link, bookmark, blog name and two dates. All are
 * strings, and each setter stores exactly what it is given.
 */
package com.free.mt2.data;

/**
 * 記事データ
 */
public class MatomeItem {

	/**
	 * Ids are kept as strings such as "1", the form the tests pass to the URL builders.
	 */
	private String mId;

	private String mTitle;

	private String mLink;

	private String mBookmark;

	/**
	 * mDate and mOrgDate are independent strings, and nothing here keeps them in step.
	 */
	private String mDate;

	private String mOrgDate;

	private String mBlog;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	/**
	 * Held as text; its format is not checked here.
	 */
	public String getBookmark() {
		return mBookmark;
	}

	public void setBookmark(String bookmark) {
		this.mBookmark = bookmark;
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

	public String getBlog() {
		return mBlog;
	}

	public void setBlog(String blog) {
		this.mBlog = blog;
	}
}
