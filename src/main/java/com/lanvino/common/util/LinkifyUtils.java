package com.lanvino.common.util;

import android.support.annotation.NonNull;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.mdm.MdmUtils;

import java.util.regex.Matcher;

/**
 * Helpers that add clickable spans to message text and decide which message types may carry them.
 */
public class LinkifyUtils {
    private static final String TAG = LinkifyUtils.class.getSimpleName();

    /**
     * Default URL prefixes
     */
    public static final String[] DefaultPrefixes = {
            "http://", "https://", "rtsp://"
    };


    /**
     * WEB_URL matches can lack a scheme, so every match goes through transformUrl with
     * DefaultPrefixes before becoming a link.
     */
    private final static Linkify.TransformFilter mWebUrlTransformFilter = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return LinkifyUtils.transformUrl(url);
        }
    };

    public static String transformUrl(String url) {
        return transformUrl(url, DefaultPrefixes);
    }

    public static String transformUrl(String url, String[] prefixes) {
        boolean hasPrefix = false;
        for (String prefix : prefixes) {
            if (url.regionMatches(true, 0, prefix, 0, prefix.length())) {
                hasPrefix = true;
                // Replace the prefix with lower-case, since browsers
                // are case-sensitive but domain names are not
                if (!url.regionMatches(false, 0, prefix, 0, prefix.length())) {
                    url = prefix + url.substring(prefix.length());
                }
                break;
            }
        }
        if (!hasPrefix && prefixes.length > 0) {
            url = prefixes[0] + url;
        }
        return url;
    }

    /**
     * We support the following features by default:
     * <ul>
     * <li>Detection of CPC calling schemes</li>
     * <li>Web URL</li>
     * <li>Detection of phone numbers</li>
     * <li>Email addresses</li>
     * </ul>
     *
     * @param textView - TextView
     */
    public static void addLinks(@NonNull TextView textView) {
        // If the calling-scheme pattern is null, only that pass is skipped. Web, phone and email
        // links are still added.
        if (Validator.PATTERN_CPC_CALLING_SCHEMES != null) {
            Linkify.addLinks(textView, Validator.PATTERN_CPC_CALLING_SCHEMES, null);
        } else {
            Log.e(TAG, "Validator.cpcCallingSchemesPattern is null!");
        }
        Linkify.addLinks(textView, Patterns.WEB_URL, null, Linkify.sUrlMatchFilter, mWebUrlTransformFilter);
        Linkify.addLinks(textView, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        Linkify.addLinks(textView, Patterns.EMAIL_ADDRESS, "mailto:");
    }

    /**
     * @param messageType - message type to check
     * @return - true if specific feature is supported for given messageType, and false otherwise
     */
    public static boolean isLinksSupportedFor(@NonNull InstantMessage.EInstantMessageType messageType) {
        // Local and TimeStamp messages never get links. In builds where
        // Utils.isGoodDynamicsBuild() is true, links are also withheld whenever the data leakage
        // policy is enforced.
        return messageType != InstantMessage.EInstantMessageType.Local && messageType != InstantMessage.EInstantMessageType.TimeStamp &&
                (!Utils.isGoodDynamicsBuild() || !MdmUtils.isDataLeakagePolicyEnforced());
    }
}
