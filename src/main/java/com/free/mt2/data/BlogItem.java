/*
 * Plain holder for one blog in the blog list. Each field is a string stored and returned without
 * checks, and the list screen reads its title.
 */
package com.free.mt2.data;

/**
 * ブログデータ
 */
public class BlogItem {

	private String mId;

	private String mTitle;

	private String mDescription;

	/**
	 * Kept as text and never parsed as a date here.
	 */
	private String mDate;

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

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}
}
