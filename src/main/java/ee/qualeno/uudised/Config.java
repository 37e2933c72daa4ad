/*
 * Constants for the start page, toolbar title suffix and site code.
 */
package ee.qualeno.uudised;

public class Config {

    public static final String WEBVIEW_URL = "https://news.qualeno.ee/";
    public static final String TITLE = " | news";
    public static final String SITE = "EN";
}
