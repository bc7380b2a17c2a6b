/*
 * OkHttp interceptor that puts one fixed User-Agent, built once from the Android release and the
 * app version, on every request the shared client sends.
 */
package au.gov.welsarix.childsupport.network;

import android.os.Build;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {
	/**
	 * Positional slots: %2$s takes the app version and %1$s the Android release, although format
	 * receives them in the reverse order.
	 */
	private static final String USER_AGENT = "ExpressPlusCentrelink/%2$s Mozilla/5.0 (Linux; U; Android %1$s)";
	private static final String TAG = "UserAgentInterceptor";
	private final String userAgent;

	public UserAgentInterceptor(String appVersion) {
		userAgent = String.format(USER_AGENT, Build.VERSION.RELEASE, appVersion);
		Log.v(TAG, "User-Agent is " + userAgent);
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();
		// Removing first leaves a single User-Agent value; addHeader alone would keep any value
		// the caller set alongside this one.
		Request requestWithUserAgent = originalRequest.newBuilder()
			.removeHeader("User-Agent")
			.addHeader("User-Agent", userAgent)
			.build();
		return chain.proceed(requestWithUserAgent);
	}
}
