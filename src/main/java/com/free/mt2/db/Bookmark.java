/*
 * Column names for the bookmark table; BaseColumns supplies the _ID key and the private
 * constructor prevents instances.
 */
package com.free.mt2.db;

import android.provider.BaseColumns;

public class Bookmark implements BaseColumns {

    private Bookmark() {}

    public static final String URL = "url";

	public static final String ORG_URL = "org_url";

	public static final String TITLE = "title";

	public static final String BLOG = "blog";

	public static final String DATE = "date";

	public static final String CREATE_DATE = "create_date";
}
