// Stand-in for com.bigzun.crawlerurl.OnCrawlerUrlListener (the maker's link-preview library, not
// served by any registry): callbacks of CrawlerUrlUtil.crawlerUrl, all delivered on the main thread.
package com.bigzun.crawlerurl;

public interface OnCrawlerUrlListener {
    void onStartCrawler(String url);

    void onCrawlerSuccess(String url, MetaData data);

    void onCrawlerError(String url, Exception error);
}
