/*
 * Keeps one lazily created OkHttpClient for the whole app. The first getHttpClient call builds it
 * with two-minute timeouts and an interceptor that stamps the User-Agent with the app version. In
 * debug builds it also gets the hostname verifier and socket factory from this package. Later
 * calls return the same instance, so every manager shares one connection pool and dispatcher.
 */
package au.gov.welsarix.childsupport.network;

import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;
import au.gov.welsarix.childsupport.common.AppUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public class HttpClient {
	private static HttpClient instance = null;
	private static final int DEFAULT_TIMEOUT = 60000; // Connection timeout in milliseconds
	private static final String TAG = HttpClient.class.getSimpleName();

	private boolean isSetupDone;
	private OkHttpClient okHttpClient;
	private String version;

	private HttpClient() {
	}

	public static HttpClient getInstance() {
		if (HttpClient.instance == null) {
			HttpClient.instance = new HttpClient();
		}
		return HttpClient.instance;
	}

	/**
	 * Runs once, guarded by isSetupDone, and reads the version name from AppUtils at that moment.
	 */
	private void setupHttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
				.connectTimeout(2, TimeUnit.MINUTES)
				.readTimeout(2, TimeUnit.MINUTES)
				.writeTimeout(2, TimeUnit.MINUTES);
		version = AppUtils.getInstance().getVersionName();
		builder.addInterceptor(new UserAgentInterceptor(version));
		if (BuildConfig.DEBUG) {
			// Debug builds accept any host name and the certificates of MySSLSocketFactory.
			builder.hostnameVerifier(new NullHostNameVerifier());
			MySSLSocketFactory myFactory = new MySSLSocketFactory();
			builder.sslSocketFactory(myFactory.getSSLSocketFactory(), myFactory.getX509TrustManager());
			// The local build type also permits cleartext HTTP. Other debug builds allow the
			// modern and compatible TLS sets.
			if("local".equals(BuildConfig.BUILD_TYPE)) {
				builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
			}
			else {
				builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
			}
		}

		okHttpClient = builder.build();
		// Up to 20 requests to one host run at once through the shared dispatcher; further
		// enqueued calls to that host wait.
		okHttpClient.dispatcher().setMaxRequestsPerHost(20);
		isSetupDone = true;
	}

	public OkHttpClient getHttpClient() {
		if (!isSetupDone) {
			setupHttpClient();
		}
		return okHttpClient;
	}
}
