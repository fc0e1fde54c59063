/*
 * Builds a BlogData from a SAX parse of a blog XML feed. Each item start tag becomes a BlogItem
 * filled from its id, title, description and date attributes, and is collected in a list. The text
 * of page and maxpage elements is gathered across characters calls and parsed in endElement. The
 * item list reaches BlogData only in endDocument, so a parse that stops early never hands over the
 * items read so far.
 */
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
	private String mLocalName;
	private StringBuilder mText = new StringBuilder();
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
		
		// Remembers the latest start tag so characters knows whether the text belongs to page or
		// maxpage.
		mLocalName = localName;
		
		if("item".equals(localName)){
			BlogItem item = new BlogItem();
			// SAX returns null for a missing attribute, and that null is stored as is.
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
		
		// page and maxpage text may come in several chunks; endElement parses it whole and trimmed.
		// Non-numeric text throws NumberFormatException, which is not a SAXException.
		if("page".equals(mLocalName) || "maxpage".equals(mLocalName)){
			mText.append(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Runs on every end tag, item included; e.g. text " 3 " in a page element trims to "3" and
		// sets page 3, while empty text leaves the old value in BlogData.
		String text = mText.toString().trim();
		mText.setLength(0);
		if("page".equals(localName) && text.length() > 0){
			mBlogData.setPage(Integer.parseInt(text));
		}else if("maxpage".equals(localName) && text.length() > 0){
			mBlogData.setMaxPage(Integer.parseInt(text));
		}
		// Cleared so that whitespace after child elements is not taken as page text.
		mLocalName = null;
	}
	
	@Override
	public void endDocument() throws SAXException {
		Log.d(TAG, "endDocument");			
		mBlogData.setItems(mItemList);
	}
}
