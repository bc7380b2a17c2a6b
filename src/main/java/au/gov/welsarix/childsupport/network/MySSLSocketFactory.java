/*
 * Builds an SSLContext for the TLS protocol around one shared trust manager and exposes both. A
 * caller can then hand the same X509TrustManager and SSLSocketFactory pair to an HTTP client.
 */
package au.gov.welsarix.childsupport.network;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Debug builds only: a TLS socket factory whose trust manager accepts every server certificate.
 * Pair it with {@link NullHostNameVerifier}; never use it in a production build.
 */
public class MySSLSocketFactory {

	/**
	 * checkServerTrusted and checkClientTrusted return without throwing for any chain, and
	 * getAcceptedIssuers lists no issuers. This one instance is both returned by the getter and
	 * installed in every context.
	 */
	private final X509TrustManager trustManager = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	public X509TrustManager getX509TrustManager() {
		return trustManager;
	}

	public SSLSocketFactory getSSLSocketFactory() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null SecureRandom let the provider choose its defaults. A
			// new context is built on every call.
			sslContext.init(null, new TrustManager[]{trustManager}, null);
			return sslContext.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Wrapping the checked exception lets callers use the factory without a throws clause.
			throw new IllegalStateException(e);
		}
	}
}
