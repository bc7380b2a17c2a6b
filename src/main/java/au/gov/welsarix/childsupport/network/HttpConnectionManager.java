/*
 * Builds OkHttp requests and runs them on the shared client from HttpClient. executeApiCall and
 * uploadFile enqueue a call and turn the reply into an HttpResponse, reading the body fully into
 * memory before the caller's HttpCallbackResponse is told. downloadFile instead blocks the calling
 * thread and streams the body into a file. Calls go through OkCallback rather than straight to
 * OkHttp's Call. HttpsConnectionManager extends this class.
 */
package au.gov.welsarix.childsupport.network;

import android.util.Log;

import com.dynatrace.android.callback.OkCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Class for connecting to a http/https endpoint and execute those.
 */
public class HttpConnectionManager {

    private static final String TAG = HttpConnectionManager.class.getName();
    private static final String UTF_8 = "utf-8";
    public static final MediaType JSON = MediaType.get("application/json; charset=" + UTF_8);

    /**
     * Touching the shared client here means it is built when a manager is constructed rather than
     * on the first request.
     */
    public HttpConnectionManager() {
       HttpClient httpClient = HttpClient.getInstance();
       httpClient.getHttpClient();
    }

    protected OkHttpClient getHttpClient() {
        HttpClient httpClient = HttpClient.getInstance();
        return httpClient.getHttpClient();
    }

    public RequestBody createJSONRequestFromString(String jsonString) {
        return RequestBody.create(JSON, jsonString);
    }

    /**
     * Returns true only after the whole body has been copied to outputFile. A status outside
     * 200-299 or any exception returns false. The file keeps whatever bytes were already written
     * before a failure.
     */
    public Boolean downloadFile(String url, Headers headers, File outputFile, String fileMediaType) {
        BufferedSink sink = null;
        BufferedSource source = null;

        try {
            Request req = new Request.Builder().url(url).headers(headers).build();
            // Synchronous: the calling thread waits until the response headers arrive.
            Response response = OkCallback.execute(getHttpClient().newCall(req));
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            // The file is opened only after a successful status, so a rejected request leaves an
            // existing file untouched.
            sink = Okio.buffer(Okio.sink(outputFile));
            Buffer sinkBuffer = sink.buffer();

            ResponseBody body = response.body();
            long contentLength = body.contentLength();
            source = body.source();
            long totalBytesRead = 0;
            long bytesRead;
            // Each read moves up to 8192 bytes straight into the sink's buffer, and emit writes
            // them to the file. Memory use therefore stays around one chunk however large the
            // download is.
            while((bytesRead = source.read(sinkBuffer, 8192)) != -1) {
                sink.emit();
                totalBytesRead += bytesRead;
                long progress = (totalBytesRead * 100) / contentLength;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Flushing before close pushes bytes still in the sink buffer to the file. Close
            // errors are swallowed so they cannot change the returned result.
            if (sink != null) {
                try {
                    sink.flush();
                    sink.close();
                } catch (IOException e) {}
            }
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Sends file as a multipart form part named "file", with its own name and the given media
     * type. The return value only says whether the call was built and enqueued; the upload's
     * outcome arrives later through callbackResponse.
     */
    public Boolean uploadFile(String url, Headers headers, File file, String mediaType, HttpCallbackResponse callbackResponse) {
        try {
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse(mediaType), file))
                    .build();

            Request request = new Request.Builder().url(url).headers(headers).post(requestBody).build();

            OkHttpClient httpClient = getHttpClient();
            Call call = httpClient.newCall(request);
            Callback callback = new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callbackResponse.onFailure(e);
                }

                // Called from OkHttp's dispatcher thread, so callbackResponse.onResponse does not
                // run on the main thread.
                @Override public void onResponse(Call call, Response response) throws IOException {
                    HttpResponse resp = new HttpResponse();
                    resp.setStatusCode(response.code());
                    resp.setHeaders(response.headers());
                    ResponseBody body = response.body();
                    // The body is copied into a byte array before close, so the HttpResponse stays
                    // readable after the connection is released.
                    resp.setResponse(body);
                    body.close();

                    // An upgrade-required reply (status 410, or a 403 naming the version) is only
                    // logged here. The caller still receives it through onResponse.
                    if (resp.isUpgradeRequired()) {
                        Log.i(TAG, "execute: Upgrade Required");
                    }
                    if (resp.isSuccessful()) {
                    }
                    callbackResponse.onResponse(resp);
                }
            };
            OkCallback.enqueue(call, callback);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * An empty body with no media type, used when POST or PUT is given no body, since OkHttp
     * requires a body for those methods.
     */
    private RequestBody createEmptyRequestBody() {
        return RequestBody.create(null, "");
    }

    /**
     * @param url
     * @param method     The request method (GET, POST etc.)
     * @param body       The request body
     * @param headers    Headers map containing the headers.
	 * @param callbackResponse
	 */
	public void executeApiCall(final String url, Headers headers, String method, RequestBody body,
			final HttpCallbackResponse callbackResponse) throws IOException {
		Log.v(TAG, "Execute " + url);
		if (url == null) {
			throw new IllegalArgumentException("URL cannot be null.");
		}

		// headers replaces every header on the builder. The client's interceptor sets the
		// User-Agent afterwards.
		Request.Builder builder = new Request.Builder().url(url).headers(headers);
		// Only POST, PUT and DELETE change the method. Any other value, including null, leaves the
		// builder's default GET, and body is then ignored. DELETE is also sent without a body even
		// if one is passed.
		if ("POST".equals(method)) {
			if (body == null) body = createEmptyRequestBody();
			builder.post(body);
		} else if ("PUT".equals(method)) {
			if (body == null) body = createEmptyRequestBody();
			builder.put(body);
		}
		if ("DELETE".equals(method)) {
			builder.delete();
		}
		Request req = builder.build();

		OkHttpClient httpClient = getHttpClient();
		Call call = httpClient.newCall(req);
		Callback callback = new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Network failures, timeouts and cancellations arrive here. HTTP error statuses
				// arrive through onResponse instead.
				e.printStackTrace();
				callbackResponse.onFailure(e);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				HttpResponse resp = new HttpResponse();
				resp.setStatusCode(response.code());
				resp.setHeaders(response.headers());
				ResponseBody body = response.body();
				resp.setResponse(body);
				body.close();

				// print writes to the log only in debug builds.
				resp.print(url);
				callbackResponse.onResponse(resp);
			}
		};
		OkCallback.enqueue(call, callback);
	}
}
