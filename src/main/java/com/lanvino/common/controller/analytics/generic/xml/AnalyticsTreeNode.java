package com.lanvino.common.controller.analytics.generic.xml;

import android.text.TextUtils;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of the analytics report template: name, attributes, template text and children.
 * The real text and attribute values are filled in when the report is gathered.
 */
public class AnalyticsTreeNode {

	private final String mElementName;
	private final ArrayList<AnalyticsAttributeData> mAttributes = new ArrayList<AnalyticsAttributeData>();
	private final ArrayList<AnalyticsTreeNode> mChildren = new ArrayList<AnalyticsTreeNode>();
	private AnalyticsTreeNode mParent;
	private String mTemplateData;
	private String mRealData;
	private boolean mIsCDATA;

	public AnalyticsTreeNode(String elementName, Attributes attrs) {
		mElementName = elementName;
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				mAttributes.add(new AnalyticsAttributeData(attrs.getQName(i), attrs.getValue(i)));
			}
		}
	}

	private AnalyticsTreeNode(AnalyticsTreeNode other) {
		mElementName = other.mElementName;
		for (AnalyticsAttributeData attr : other.mAttributes) {
			mAttributes.add(new AnalyticsAttributeData(attr.getName(), attr.getTemplateValue()));
		}
		mTemplateData = other.mTemplateData;
		mIsCDATA = other.mIsCDATA;
		for (AnalyticsTreeNode child : other.mChildren) {
			addChild(new AnalyticsTreeNode(child));
		}
	}

	public String getElementName() {
		return mElementName;
	}

	public List<AnalyticsAttributeData> getAttributesList() {
		return mAttributes;
	}

	public List<AnalyticsTreeNode> getChildren() {
		return mChildren;
	}

	public AnalyticsTreeNode getParent() {
		return mParent;
	}

	public void addChild(AnalyticsTreeNode child) {
		child.mParent = this;
		mChildren.add(child);
	}

	public String getTemplateData() {
		return mTemplateData;
	}

	public void setTemplateData(String templateData) {
		mTemplateData = templateData;
	}

	public String getRealData() {
		return mRealData;
	}

	public void setRealData(String realData) {
		mRealData = realData;
	}

	public boolean isCDATA() {
		return mIsCDATA;
	}

	public void setIsCDATA(boolean isCDATA) {
		mIsCDATA = isCDATA;
	}

	/** Detaches this node (with its subtree) from its parent. */
	public void removeFromParent() {
		if (mParent != null) {
			mParent.mChildren.remove(this);
			mParent = null;
		}
	}

	/** Inserts a deep copy of this node into the parent, right after this node. */
	public void duplicateInParent() {
		if (mParent != null) {
			AnalyticsTreeNode copy = new AnalyticsTreeNode(this);
			copy.mParent = mParent;
			mParent.mChildren.add(mParent.mChildren.indexOf(this) + 1, copy);
		}
	}

	/**
	 * First node, depth first from this one, whose template text or one of whose attribute
	 * template values equals the given value; null when there is none.
	 */
	public AnalyticsTreeNode findNodeByTemplateValue(String templateValue) {
		if (TextUtils.equals(mTemplateData, templateValue)) {
			return this;
		}
		for (AnalyticsAttributeData attr : mAttributes) {
			if (TextUtils.equals(attr.getTemplateValue(), templateValue)) {
				return this;
			}
		}
		for (AnalyticsTreeNode child : mChildren) {
			AnalyticsTreeNode found = child.findNodeByTemplateValue(templateValue);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** First descendant element, depth first, with the given name; null when there is none. */
	public AnalyticsTreeNode getChildByName(String name) {
		for (AnalyticsTreeNode child : mChildren) {
			if (TextUtils.equals(child.mElementName, name)) {
				return child;
			}
			AnalyticsTreeNode found = child.getChildByName(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
