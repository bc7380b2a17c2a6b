/*
 * Sends a SOAP request whose body is read from a file, using a plain HttpsURLConnection instead of
 * the shared OkHttp client, and blocks until the reply is read. post streams the file out, then
 * reads either the reply or the server's error body. It wraps the result in an HttpResponse
 * through successResponse or errorResponse, reporting failures as a status-500 response rather
 * than throwing them.
 */
package au.gov.welsarix.childsupport.network;

import android.util.Log;

import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;

import com.dynatrace.android.callback.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpsUrlConnectionHelper {

	private static final String LOG = "HttpsUrlConnHelper";

	/**
	 * Connection timeout of 10 s; the read timeout below is 2 minutes (120000 ms).
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
	public static final int DEFAULT_READ_TIMEOUT = 2 * 60 * 1000; // 2 mins

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String ACCEPT_ENCODING = "gzip,deflate";
	private static final String MIME_TYPE_PLUS_CHAR_SET = "application/soap; charset=UTF-8";
	private static final String SOAP_ACTION = "SOAPAction";
	private static final String POST = "POST";

	public HttpsUrlConnectionHelper() {

	}

	public HttpResponse post(String url, String soapAction, String requestFile) throws IOException {
		// Sets a JVM-wide property, so keep-alive is off for every URL connection opened later in
		// the process, not only this one.
		System.setProperty("http.keepAlive", "false");
		HttpsURLConnection urlConnection = null;
		OutputStream os = null;
		InputStream in = null;
		try {
			// A connection takes the default socket factory when it is opened, so it is set first.
			if (BuildConfig.DEBUG) {
				MySSLSocketFactory sslSocketFactory = new MySSLSocketFactory();
				// setDefaultSSLSocketFactory changes the default for every HttpsURLConnection
				// created afterwards in the process.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory.getSSLSocketFactory());
			}
			URL httpUrl = new URL(url);
			URLConnection connection = httpUrl.openConnection();
			Callback.openConnection(connection);
			urlConnection = (HttpsURLConnection) connection;

			urlConnection.setRequestMethod(POST);
			urlConnection.setRequestProperty("Accept-Encoding", ACCEPT_ENCODING);
			urlConnection.setRequestProperty(SOAP_ACTION, soapAction);
			urlConnection.setRequestProperty(CONTENT_TYPE, MIME_TYPE_PLUS_CHAR_SET);

			File file = new File(requestFile);
			// Fixed-length streaming sends the file without buffering it all in memory and expects
			// exactly contentLength bytes. The int cast limits the file to about 2 GB.
			int contentLength = (int) file.length();

			urlConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
			urlConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
			urlConnection.setFixedLengthStreamingMode(contentLength);

			urlConnection.setDefaultUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			RandomAccessFile rf = null;
			try {
				os = Callback.getOutputStream(urlConnection);
				rf = new RandomAccessFile(file, "r");
				byte[] buffer = new byte[1024];
				int bLength;
				// Copies the file to the connection 1 KB at a time.
				while ((bLength = rf.read(buffer)) > 0) {
					os.write(buffer, 0, bLength);
				}
			} catch (IOException e) {
				Log.e(LOG, "Cannot send request", e);
				// The inner finally still closes the file and the output stream before this
				// returns.
				return errorResponse(e.getMessage());
			} finally {
				if (rf != null) {
					rf.close();
				}
				if (os != null) {
					os.flush();
					os.close();
				}
			}

			try {
				in = Callback.getInputStream(urlConnection);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bLength;
				while ((bLength = in.read(buffer)) > -1) {
					baos.write(buffer, 0, bLength);
				}
				baos.flush();
				// Any fully read reply is reported as 200, whatever status the server actually
				// sent.
				return successResponse(baos.toByteArray());
			} catch (Exception e) {
				// getInputStream throws for an HTTP error status. If the server sent an error
				// body, it becomes the message of the 500 response; otherwise the exception
				// message does.
				if (urlConnection.getErrorStream() == null) {
					Log.e(LOG,"Encountered an exception while trying to read HTTP response.",e);
					return errorResponse(e.getMessage());
				} else {
					in = urlConnection.getErrorStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int bLength;
					while ((bLength = in.read(buffer)) > -1) {
						baos.write(buffer, 0, bLength);
					}
					baos.flush();

					String message = baos.toString();
					Log.e(LOG,"Exception : " + message,e);
					return errorResponse(message);
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			Log.e(LOG, "Cannot connect to the host", e);
			return errorResponse(e.getMessage());
		} finally {
			// Disconnect runs on every path, including the early returns from the inner blocks.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Status 500 marks every failure, whether from the network, the server or the local file, so
	 * callers cannot tell them apart by status alone.
	 */
	private HttpResponse errorResponse(String message) {
		HttpResponse ret = new HttpResponse();
		ret.setStatusCode(500);
		ret.setResponse(message.getBytes());
		return ret;
	}

	private HttpResponse successResponse(byte[] response) {
		HttpResponse ret = new HttpResponse();
		ret.setStatusCode(200);
		ret.setResponse(response);
		return ret;
	}
}
