/*
 * Builds a tree of AnalyticsTreeNode objects from SAX parse events. Each start tag creates a node,
 * and each end tag moves the parent pointer up one level. Non-blank text is stored on the most
 * recently opened node. The first element becomes the root, which getReportTree returns after
 * parsing.
 */
package com.lanvino.common.controller.analytics.generic.xml;

import android.text.TextUtils;

import com.lanvino.common.util.AndroidLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnalyticsXmlHandler extends DefaultHandler {
	
	private static final String LOG_TAG = "AnalyticsXmlHandler";
	
    private AnalyticsTreeNode mReport;  
    private AnalyticsTreeNode mCurrentNode;
    private AnalyticsTreeNode mParentNode;

    @Override 
    public void startElement(String uri, String lName, String qName, Attributes attrs) throws SAXException {
    	// The first element becomes the root; each later element is attached under the innermost
    	// element that is still open.
    	mCurrentNode = new AnalyticsTreeNode(qName, attrs);
    	if( mReport == null ) {
    		mReport = mCurrentNode;
    		mParentNode = mCurrentNode;
    	} else {
    		mParentNode.addChild(mCurrentNode);
    		mParentNode = mCurrentNode;
    	}
    	super.startElement(uri, lName, qName, attrs);
    }
    
    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if( mParentNode != null ) {
			// Stepping up one level keeps mParentNode on the innermost open element, so the next
			// start tag nests at the right depth.
			mParentNode = mParentNode.getParent();
		} else {
			AndroidLog.e(LOG_TAG, "endElement: unexpected case - error in analytics template.");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Read template data
		if( length > 0 && ch[0] != '\n' ) {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(ch, start, length);
			// Trimming drops the whitespace between tags, and empty results are not stored.
			final String templateData = strBuilder.toString().trim();
			if( mCurrentNode != null && !TextUtils.isEmpty(templateData) ) {
				mCurrentNode.setTemplateData(templateData);
			}
		}
		super.characters(ch, start, length);
	}

	/**
	 * Returns null until a first start tag has been parsed.
	 */
	public AnalyticsTreeNode getReportTree() {
        return mReport;
    }	
}
