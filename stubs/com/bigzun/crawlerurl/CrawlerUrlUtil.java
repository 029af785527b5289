// Stand-in for com.bigzun.crawlerurl.CrawlerUrlUtil (the maker's link-preview library, not served by
// any registry): fetches a web page and reads its title, host and preview image (Open Graph / Twitter
// meta tags, else <title>) on a background thread.
package com.bigzun.crawlerurl;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrawlerUrlUtil {
    private static final int MAX_BYTES = 512 * 1024;
    private static final int MAX_REDIRECTS = 5;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR =
            Pattern.compile("([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE =
            Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private CrawlerUrlUtil() {
    }

    public static void crawlerUrl(final String url, final OnCrawlerUrlListener listener) {
        MAIN.post(() -> {
            if (listener != null) listener.onStartCrawler(url);
        });
        EXECUTOR.execute(() -> {
            try {
                final MetaData data = fetch(url);
                MAIN.post(() -> {
                    if (listener != null) listener.onCrawlerSuccess(url, data);
                });
            } catch (final Exception e) {
                MAIN.post(() -> {
                    if (listener != null) listener.onCrawlerError(url, e);
                });
            }
        });
    }

    static MetaData fetch(String rawUrl) throws IOException {
        if (rawUrl == null || rawUrl.trim().isEmpty()) throw new IOException("empty url");
        String address = rawUrl.trim();
        if (!address.matches("(?i)^https?://.*")) address = "http://" + address;
        URL url = new URL(address);
        HttpURLConnection connection = null;
        String html;
        for (int i = 0; ; i++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) LinkPreview");
            connection.setRequestProperty("Accept", "text/html,*/*");
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400 && i < MAX_REDIRECTS) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("redirect without location");
                url = new URL(url, location);
                continue;
            }
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            break;
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            Charset charset = Charset.forName("UTF-8");
            String contentType = connection.getContentType();
            if (contentType != null) {
                Matcher m = CHARSET.matcher(contentType);
                if (m.find()) {
                    try {
                        charset = Charset.forName(m.group(1));
                    } catch (Exception ignored) {
                    }
                }
            }
            html = new String(out.toByteArray(), charset);
        } finally {
            connection.disconnect();
        }
        return parse(url, html);
    }

    static MetaData parse(URL pageUrl, String html) {
        String title = null;
        String image = null;
        String canonical = null;
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String key = null;
            String content = null;
            Matcher attr = ATTR.matcher(meta.group());
            while (attr.find()) {
                String name = attr.group(1).toLowerCase();
                String value = attr.group(3) != null ? attr.group(3) : attr.group(4);
                if (name.equals("property") || name.equals("name")) key = value.toLowerCase();
                else if (name.equals("content")) content = value;
            }
            if (key == null || content == null || content.trim().isEmpty()) continue;
            if (title == null && (key.equals("og:title") || key.equals("twitter:title"))) title = content;
            if (image == null && (key.equals("og:image") || key.equals("twitter:image")
                    || key.equals("og:image:url"))) image = content;
            if (canonical == null && key.equals("og:url")) canonical = content;
        }
        if (title == null) {
            Matcher t = TITLE.matcher(html);
            if (t.find()) title = t.group(1).replaceAll("\\s+", " ").trim();
        }
        MetaData data = new MetaData();
        data.url = pageUrl.toString();
        if (canonical != null) {
            try {
                data.url = new URL(pageUrl, unescape(canonical)).toString();
            } catch (Exception ignored) {
            }
        }
        data.host = pageUrl.getHost();
        data.title = title == null ? null : unescape(title);
        if (image != null) {
            try {
                data.imageUrl = new URL(pageUrl, unescape(image)).toString();
            } catch (Exception e) {
                data.imageUrl = image;
            }
        }
        return data;
    }

    private static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
