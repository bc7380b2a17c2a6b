/*
 * Subclass of HttpConnectionManager with the same behaviour. Its constructor only makes sure the
 * shared OkHttpClient is built, which the parent constructor has already done.
 */
package au.gov.welsarix.childsupport.network;

public class HttpsConnectionManager extends HttpConnectionManager{

    private static final String TAG = HttpsConnectionManager.class.getName();

    public HttpsConnectionManager() {
        HttpClient httpClient = HttpClient.getInstance();
        httpClient.getHttpClient();
    }
}
