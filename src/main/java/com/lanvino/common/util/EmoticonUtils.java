package com.lanvino.common.util;

import android.os.Build;
import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonUtils {
    
    private static final String LOG_TAG = EmoticonUtils.class.getSimpleName();
    
    private static final String SMILING_FACE    = "\uD83D\uDE03";
    private static final String BIG_GRIN_FACE   = "\uD83D\uDE01";
    private static final String WINKY_FACE      = "\uD83D\uDE09";
    private static final String SAD_FACE        = "\uD83D\uDE1E";
    /**
     * API levels below 18 get a different code point for the frowny face.
     */
    private static final String FROWNY_FACE;
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FROWNY_FACE = "\uD83D\uDE14";
        } else {
            FROWNY_FACE = "\uD83D\uDE15";
        }
    }
    private static final String TONGUE_OUT_FACE = "\uD83D\uDE1C";

    /**
     * Keys must stay non-empty. No key here is a prefix of another, so the alternation built from
     * the map matches the same way in any HashMap iteration order. A key that is a prefix of
     * another would make matching depend on that order.
     */
    private static Map<String, String> mEmoticonMap = new HashMap<String, String>();
    
    static {
        mEmoticonMap.put(":)", SMILING_FACE);
        mEmoticonMap.put(":-)", SMILING_FACE);
        mEmoticonMap.put("=)", SMILING_FACE);
        mEmoticonMap.put(":D", BIG_GRIN_FACE);
        mEmoticonMap.put(":-D", BIG_GRIN_FACE);
        mEmoticonMap.put("=D", BIG_GRIN_FACE);
        mEmoticonMap.put(":(", SAD_FACE);
        mEmoticonMap.put(":-(", SAD_FACE);
        mEmoticonMap.put("=(", SAD_FACE);
        mEmoticonMap.put(";)", WINKY_FACE);
        mEmoticonMap.put(";-)", WINKY_FACE);
        mEmoticonMap.put(":P", TONGUE_OUT_FACE);
        mEmoticonMap.put(":-P", TONGUE_OUT_FACE);
        mEmoticonMap.put("=P", TONGUE_OUT_FACE);
        mEmoticonMap.put(":/", FROWNY_FACE);
        mEmoticonMap.put(":-/", FROWNY_FACE);
        mEmoticonMap.put("=/", FROWNY_FACE);
        compileEmoticons();
    }
    
    /**
     * Static initializers run in textual order. This field must have no initializer of its own,
     * otherwise it would overwrite the pattern compiled in the block above.
     */
    private static Pattern mEmoticonPattern;
    
    private static void compileEmoticons() {
        StringBuilder patternStringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : mEmoticonMap.entrySet()) {
            patternStringBuilder.append("|").append(Pattern.quote(entry.getKey()));
        }
        // Requires at least one map entry, otherwise deleteCharAt(0) throws.
        patternStringBuilder.deleteCharAt(0); // remove the initial '|'
        
        mEmoticonPattern = Pattern.compile(patternStringBuilder.toString());
    }

    /**
     * Replaces each emoticon with its emoji unless it sits inside a clickable word. Text must not
     * be null, because the StringBuilder constructor throws on null.
     */
    public static String injectEmoticons(String text) {
        StringBuilder emoticonMessageBuilder = new StringBuilder(text);
        
        Matcher matcher = mEmoticonPattern.matcher(emoticonMessageBuilder);
        while (matcher.find()) {
            // Replacement writes into the same builder that the matcher reads from.
            if (!isClickable(text, matcher.start())) {
                emoticonMessageBuilder.replace(matcher.start(), matcher.end(), mEmoticonMap.get(matcher.group()));
            }
        }
        
        return emoticonMessageBuilder.toString();
    }
    
    /**
     * Checks the space-delimited word around the emoticon. For example, in "ok :) bye" the match
     * starts at 3, the spaces sit at 2 and 5, and the word checked is ":)".
     */
    private static boolean isClickable(String text, int start) {
        boolean clickable = true;
        
        int beginSeparator = text.lastIndexOf(' ', start);
        int endSeparator = text.indexOf(' ', start);
        if (endSeparator == -1) endSeparator = text.length() - 1;
        
        try {
            String textToCheck = text.substring(beginSeparator + 1, endSeparator);
            // the emoticon is considered clickable if the surrounding word looks like
            // a URL, phone number, email address or calling URI
            if (!Patterns.WEB_URL.matcher(textToCheck).matches()
                    && !Patterns.EMAIL_ADDRESS.matcher(textToCheck).matches()
                    && !Patterns.PHONE.matcher(textToCheck).matches()
                    && !Validator.OTHER.matcher(textToCheck).matches()
                    && !Validator.PATTERN_SIP_URI.matcher(textToCheck).matches()
                    && !Validator.PATTERN_CPC_CALLING_SCHEMES.matcher(textToCheck).matches()) {
                clickable = false;
            }
            
        } catch (Exception e) {
            // Clickable stays true on failure, so the emoticon is left as typed.
            Log.w(LOG_TAG, "The bounds for the message to check were probably not defined well. Emoticon will not be placed.", e);
        }
        
        return clickable;
    }
     
    private EmoticonUtils() {}
    
}
