/*
 * Stand-in for the Goose article extractor's ContentExtractor (me.angrybyte.goose, not served on
 * Maven Central). Fetches a page over HTTP(S) and extracts its title, meta description, the text
 * of its paragraphs and its main picture (the Open Graph image, else the first image).
 */
package me.angrybyte.goose;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.angrybyte.goose.images.Image;

public class ContentExtractor {

    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 5;
    private static final int MIN_PARAGRAPH = 30;

    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern PARAGRAPH = Pattern.compile("<p[\\s>].*?</p>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern DROP = Pattern.compile("<(script|style|noscript)[^>]*>.*?</\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]+>");
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Kept but never read in this stub, so nothing is ever written to the cache folder. Goose uses
     * its configured local storage folder for files it saves while extracting, such as downloaded
     * candidate images.
     */
    private final Configuration mConfig;

    public ContentExtractor(Configuration config) {
        mConfig = config;
    }

    /** The article at the URL, or null when the page is not HTML. */
    public Article extractContent(String url) throws IOException {
        URL pageUrl = new URL(url);
        HttpURLConnection connection = null;
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Mobile");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && redirects < MAX_REDIRECTS && connection.getHeaderField("Location") != null) {
                pageUrl = new URL(pageUrl, connection.getHeaderField("Location"));
                connection.disconnect();
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + pageUrl);
            }
            break;
        }
        try {
            String type = connection.getContentType();
            if (type != null && !type.toLowerCase(Locale.US).contains("html"))
                return null;
            byte[] body = read(connection.getInputStream());
            String html = new String(body, charset(type, body));
            return parse(html, pageUrl);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1 && out.size() < MAX_BYTES)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Charset charset(String contentType, byte[] body) {
        String name = null;
        if (contentType != null) {
            Matcher m = CHARSET.matcher(contentType);
            if (m.find())
                name = m.group(1);
        }
        if (name == null) {
            String head = new String(body, 0, Math.min(body.length, 4096), Charset.forName("ISO-8859-1"));
            Matcher m = CHARSET.matcher(head);
            if (m.find())
                name = m.group(1);
        }
        try {
            return name != null ? Charset.forName(name) : Charset.forName("UTF-8");
        } catch (RuntimeException e) {
            return Charset.forName("UTF-8");
        }
    }

    private static Article parse(String html, URL base) {
        html = DROP.matcher(html).replaceAll(" ");
        String ogTitle = null, description = null, ogDescription = null, ogImage = null;
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String tag = meta.group();
            String key = attr(tag, "property");
            if (key == null)
                key = attr(tag, "name");
            String content = attr(tag, "content");
            if (key == null || content == null)
                continue;
            key = key.toLowerCase(Locale.US);
            if (key.equals("og:title") && ogTitle == null) ogTitle = content;
            else if (key.equals("description") && description == null) description = content;
            else if (key.equals("og:description") && ogDescription == null) ogDescription = content;
            else if ((key.equals("og:image") || key.equals("twitter:image")) && ogImage == null) ogImage = content;
        }

        String title = ogTitle;
        if (title == null) {
            Matcher t = TITLE.matcher(html);
            if (t.find())
                title = text(t.group(1));
        }

        StringBuilder text = new StringBuilder();
        Matcher p = PARAGRAPH.matcher(html);
        // Every paragraph of MIN_PARAGRAPH (30) or more characters anywhere in the page is
        // appended, including menus and footers. Goose scores page nodes by stop words and link
        // density and keeps only the text under the best node.
        while (p.find()) {
            String paragraph = text(p.group());
            if (paragraph.length() >= MIN_PARAGRAPH) {
                if (text.length() > 0)
                    text.append(' ');
                text.append(paragraph);
            }
        }

        // The picture is the og:image or twitter:image value, else the first img tag with a src,
        // and its size is never checked. Goose looks for a picture near the chosen text and
        // fetches candidates to judge their size.
        String imageSrc = ogImage;
        if (imageSrc == null) {
            Matcher img = IMG.matcher(html);
            while (img.find() && imageSrc == null)
                imageSrc = attr(img.group(), "src");
        }
        Image image = null;
        if (imageSrc != null) {
            try {
                image = new Image(new URL(base, decode(imageSrc)).toString());
            } catch (IOException ignored) {
                // not an address
            }
        }

        return new Article(title == null ? null : decode(title).trim(),
                description != null ? decode(description) : (ogDescription != null ? decode(ogDescription) : null),
                text.toString(), image);
    }

    private static String attr(String tag, String name) {
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(name))
                return m.group(3) != null ? m.group(3) : (m.group(4) != null ? m.group(4) : m.group(5));
        }
        return null;
    }

    private static String text(String html) {
        return decode(TAG.matcher(html).replaceAll(" ")).replaceAll("\\s+", " ").trim();
    }

    private static String decode(String s) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end > i && end - i <= 10) {
                String entity = s.substring(i + 1, end);
                String value = entity(entity);
                if (value != null) {
                    out.append(value);
                    i = end + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String entity(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X"))
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            if (name.startsWith("#"))
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
        } catch (RuntimeException e) {
            return null;
        }
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            default: return null;
        }
    }
}
