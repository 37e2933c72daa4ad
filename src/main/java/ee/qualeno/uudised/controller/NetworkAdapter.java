package ee.qualeno.uudised.controller;

import ee.qualeno.uudised.Config;

import retrofit2.Retrofit;

/**
 * Builds the news server's API. The server's address is the system property "news.server.url",
 * by default the site's own host.
 */
public class NetworkAdapter {
    public static final String SERVER_URL_PROPERTY = "news.server.url";

    public NewsService getNewsService() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(SERVER_URL_PROPERTY, Config.WEBVIEW_URL))
                .build()
                .create(NewsService.class);
    }
}
