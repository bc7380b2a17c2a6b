/*
 * Holds a finished HTTP reply as a status code, OkHttp headers and the whole body as bytes, so it
 * can be read after the connection is closed. The three setResponse overloads fill the body from
 * an OkHttp body, a byte array or a stream. Helpers classify the status, detect a reply asking the
 * app to upgrade, and dump the body to the log in debug builds. Bytes are turned into text with
 * the platform default charset.
 */
package au.gov.welsarix.childsupport.network;

import android.text.TextUtils;
import android.util.Log;

import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HttpResponse {
    private static final String TAG = "HttpResponse";
    private int statusCode;
    private Headers headers;
    private byte[] response;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Headers getHeaders() {
        return headers;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(ResponseBody responseBody) throws IOException {
        // Reads the entire body into memory. A ResponseBody can be consumed only once, so it
        // cannot be read again afterwards.
        response = responseBody.bytes();
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * Copies the stream in 512-byte chunks until end of stream. The stream is left open for the
     * caller to close.
     */
    public void setResponse(InputStream inputStream) throws IOException {
        byte[] buf = new byte[512];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int count;
        while( (count = inputStream.read(buf)) != -1) {
            bos.write(buf, 0, count);
        }
        this.response = bos.toByteArray();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Status code : " + statusCode + "\n");
        if (headers != null) {
            for (String hdr : headers.names()) {
                sb.append(hdr + " : " + headers.get(hdr) + "\n");
            }
        }
        if (response != null) {
            sb.append(new String(response));
        }
        return sb.toString();
    }

    public boolean isSuccessful() {
        // Redirect codes count as success: 302 returns true, while 199 and 400 return false.
        return (statusCode >= 200 && statusCode < 400);
    }

    /**
     * True for status 410, or for a 403 whose JSON error message mentions "version".
     */
    public boolean isUpgradeRequired() {
        if (isNetweaverGatewayVersionDecommissioned()
                || statusCode == 410) {
            return true;
        }
        return false;
    }

    private boolean isNetweaverGatewayVersionDecommissioned() {
        if (statusCode == 403) {
            // A 403 whose error.message.value mentions "version" means this app version is no longer accepted.
            String response = getResponseAsString();
            if (TextUtils.isEmpty(response)) {
                return false;
            }
            try {
                // The expected shape is {"error":{"message":{"value":"..."}}}. A missing level
                // returns false. A body that is not JSON, or has a level of another type, is
                // logged and also returns false.
                JSONObject responseJson = new JSONObject(response);
                if (responseJson.has("error")) {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    if (errorJson.has("message")) {
                        JSONObject messageJson = errorJson.getJSONObject("message");
                        if (messageJson.has("value")) {
                            String message = messageJson.getString("value");
                            if (message != null) {
                                // The match is case-sensitive, so a message containing only
                                // "Version" returns false.
                                return message.contains("version");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Response from NGW - Failed to parse " + response, e);
            }

        }
        return false;
    }

    /**
     * In debug builds, logs the URL and then the body in pieces of at most 1024 characters. For
     * example, a 2500-character body logs characters 0-1023, then 1024-2047, then 2048-2499.
     */
    public void print(String url) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "Url " + url);
            String resStr = getResponseAsString();
            int strSize = resStr.length();
            int maxDisplayLength = 1024;
            int startIndex = 0;
            int endIndex = startIndex + maxDisplayLength;
            while (startIndex < strSize) {
                if (endIndex < strSize) {
                    Log.v(TAG, resStr.substring(startIndex, endIndex));
                } else {
                    Log.v(TAG, resStr.substring(startIndex, strSize));
                }
                startIndex = endIndex;
                endIndex = startIndex + maxDisplayLength;
            }
        }
    }

    public String getResponseAsString() {
        // Decodes with the platform default charset, and returns null when no body was set.
        return (response == null) ? null : new String(response);
    }

}
