// Stand-in for com.bigzun.crawlerurl.MetaData (the maker's link-preview library, not served by any
// registry): what a link preview shows. Stored as JSON in a message, so the fields are plain.
package com.bigzun.crawlerurl;

public class MetaData {
    public String url;
    public String title;
    public String host;
    public String imageUrl;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getHost() {
        return host;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
