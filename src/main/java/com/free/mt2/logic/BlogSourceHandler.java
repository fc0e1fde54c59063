package com.free.mt2.logic;

import android.util.Log;

import com.free.mt2.common.Common;
import com.free.mt2.data.BlogData;
import com.free.mt2.data.BlogItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BlogSourceHandler extends DefaultHandler {

	private static final String TAG = "BlogSourceHandler";
	private String mLoaclName;
	private List<BlogItem> mItemList;
	private BlogData mBlogData;
	
	public BlogSourceHandler(BlogData blogData) {
		mBlogData = blogData;
		mItemList = new ArrayList<BlogItem>();
	}
	
	@Override
	public void startDocument() throws SAXException {
		Log.d(TAG, "startDocument");
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		mLoaclName = localName;
		
		// Items carry their data as attributes, not child text; a missing attribute yields null
		// for that field.
		if("item".equals(localName)){
			BlogItem item = new BlogItem();
			item.setId(attributes.getValue("id"));
			item.setTitle(attributes.getValue("title"));
			item.setDescription(attributes.getValue("description"));
			item.setDate(
					Common.formatDateTime(attributes.getValue("date")));

			mItemList.add(item);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		if("page".equals(mLoaclName)){
			// Integer.parseInt throws NumberFormatException on non-numeric or blank text, which is
			// not a SAXException and escapes the caller's catch blocks.
			mBlogData.setPage(Integer.parseInt(new String(ch, start, length)));
		}else if("maxpage".equals(mLoaclName)){
			mBlogData.setMaxPage(Integer.parseInt(new String(ch, start, length)));
		}
		// Cleared after the first text chunk, so whitespace or later chunks inside other elements
		// never reach parseInt; a page value split across two characters() calls would be parsed
		// only in part.
		mLoaclName = null;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException {
		Log.d(TAG, "endDocument");			
		// Items are handed over only at document end, so a parse that fails midway leaves the
		// BlogData without items.
		mBlogData.setItems(mItemList);
	}
}
