/*
 * One shared instance answers the User-Agent from the http.agent system property, or Android when
 * that is unset; the url is ignored.
 */
package util;

public class HttpConfig {

    static final HttpConfig INSTANCE = new HttpConfig();

    public static HttpConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 下载请求的 User-Agent：系统的 http.agent
     */
    public String getUserAgent(String url) {
        return System.getProperty("http.agent", "Android");
    }
}
