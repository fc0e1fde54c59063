package com.free.mt2.data;

/**
 * ブックマークデータ
 */
public class BookmarkData {

	private long mId;

	private String mUrl;

	private String mOrgUrl;

	private String mTitle;

	private String mBlog;

	private String mDate;

	private String mOrgDate;

	private String mCreateDate;

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getOrgUrl() {
		return mOrgUrl;
	}

	public void setOrgUrl(String orgUrl) {
		mOrgUrl = orgUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getBlog() {
		return mBlog;
	}

	public void setBlog(String blog) {
		mBlog = blog;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getOrgDate() {
		return mOrgDate;
	}

	public void setOrgDate(String orgDate) {
		mOrgDate = orgDate;
	}

	public String getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(String createDate) {
		mCreateDate = createDate;
	}
}
