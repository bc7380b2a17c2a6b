/*
 * Host name check that accepts every host name and logs each one. HttpClient installs it only in
 * debug builds, together with the socket factory from MySSLSocketFactory.
 */
package au.gov.welsarix.childsupport.network;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Custom Host Name Verifier which approves all hostnames.
 * It should be used with caution as it may cause vulnerability in the system
 * when it is being deployed accidentally in the production environment.
 * Please use @MySSLSocketFactory with this verifier.
 */

public class NullHostNameVerifier implements HostnameVerifier {
	private static final String TAG = NullHostNameVerifier.class.getSimpleName();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		Log.v(TAG, "Approving certificate for " + hostname);
		return true;
	}
}
