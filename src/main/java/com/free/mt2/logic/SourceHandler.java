/*
 * A SAX handler that fills a given MatomeData from one feed document. startElement builds a
 * MatomeItem from the attributes of each item element, then adds it to the list when a following
 * blog element supplies the blog title. characters routes text by the element that was last
 * opened, and endElement turns page and maxpage into ints. The collected items are handed to
 * MatomeData only in endDocument, after the whole document has been read.
 */
package com.free.mt2.logic;

import android.util.Log;

import com.free.mt2.common.Common;
import com.free.mt2.data.MatomeData;
import com.free.mt2.data.MatomeItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SourceHandler extends DefaultHandler {
    private MatomeData mData;
    /**
     * The item being built. It is added to mItemList only when a blog element is seen, so an item
     * with no blog child is never added.
     */
    private MatomeItem mItem;

    private List<MatomeItem> mItemList;

    /**
     * Name of the element most recently started. endElement clears it, so whitespace between tags
     * is not appended to date, keyword or blog_name.
     */
    private String mLocalName;
    /**
     * Collects page and maxpage text; it is emptied at every end tag.
     */
    private StringBuilder mText=new StringBuilder();

    private static final String TAG = "SourceHandler";

    public SourceHandler(MatomeData data){
        super();
        mData=data;
        mItemList=new ArrayList<MatomeItem>();
    }


    @Override
    public void startDocument() throws SAXException {
        Log.d(SourceHandler.TAG, "startDocument");
    }


    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        mLocalName=localName;

        if ("item".equals(localName)) {
            mItem=new MatomeItem();

            mItem.setId(attributes.getValue("id"));
            mItem.setTitle(attributes.getValue("title"));
            mItem.setLink(attributes.getValue("link"));
            mItem.setBookmark(attributes.getValue("bmcnt"));
            // The date is stored twice: formatted for display, and raw as OrgDate.
            mItem.setDate(Common.formatDateTime(attributes.getValue("date")));
            mItem.setOrgDate(attributes.getValue("date"));

        }else if("blog".equals(localName)){
            mItem.setBlog(attributes.getValue("title"));

            mItemList.add(mItem);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    throws SAXException {

        // Text may come in several chunks (around an entity reference, for one), so date, keyword
        // and blog_name join them all, and page and maxpage are parsed whole and trimmed in
        // endElement. A non-numeric page or maxpage throws NumberFormatException, which is not a
        // SAXException.
        String text = new String(ch, start, length);
        if("date".equals(mLocalName)){
            // The null check lets the first chunk set the value and each later chunk append to it.
            mData.setDate(mData.getDate() == null ? text : mData.getDate() + text);

        }else if("keyword".equals(mLocalName)){
            mData.setKeyword(mData.getKeyword() == null ? text : mData.getKeyword() + text);

        }else if("blog_name".equals(mLocalName)){
            mData.setBlog(mData.getBlog() == null ? text : mData.getBlog() + text);

        }else if("page".equals(mLocalName) || "maxpage".equals(mLocalName)){
            mText.append(text);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        // trim strips surrounding whitespace, so "<page> 2 </page>" gives 2. Empty text leaves the
        // current page or maxpage unchanged.
        String text=mText.toString().trim();
        mText.setLength(0);
        if("page".equals(localName) && text.length() > 0){
            mData.setPage(Integer.parseInt(text));

        }else if("maxpage".equals(localName) && text.length() > 0){
            mData.setMaxPage(Integer.parseInt(text));
        }
        mLocalName=null;
    }





    @Override
    public void endDocument() throws SAXException {
        Log.d(SourceHandler.TAG, "endDocument");

        mData.setItems(mItemList);
    }

}
