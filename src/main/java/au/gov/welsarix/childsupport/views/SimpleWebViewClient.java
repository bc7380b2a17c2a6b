package au.gov.welsarix.childsupport.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Provide simple behaviour to override link behaviour in WebView.<br>
 * Web links are opened in another app, tel: links open the dialler and mailto: links an email app.
 */
public class SimpleWebViewClient extends WebViewClient {

    private Context context;

    public SimpleWebViewClient(Context context) {
        this.context = context;

    }

    /**
     * This overload serves devices below API 24. Both overloads route to the same handler, so
     * behaviour matches on every level.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return handleOverrideUrlLoading(webView, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResReq) {
        String url = webResReq.getUrl().toString();
        return handleOverrideUrlLoading(webView, url);
    }

    /**
     * Change default behaviour for specific urls.
     *
     * @return true if behaviour has been changed; otherwise false.
     */
    public boolean handleOverrideUrlLoading(WebView webView, String url) {

        // Returning false lets the WebView load the url itself.
        if (url == null) {
            return false;
        }

        boolean handled = false;
        // Display web links in another client.
        if (url.startsWith("http") || url.startsWith("https")) {
            webView.getContext().startActivity(
                    new Intent (Intent.ACTION_VIEW, Uri.parse(url)));
            handled = true;

        } else if (url.startsWith("tel:")) {
            // ACTION_DIAL only opens the dialler with the number filled in. The user must still
            // place the call.
            handleTelLink(url);
            handled = true;

        } else if (url.startsWith("mailto:")) {
            handleMailTo(url);
            handled = true;
        }
        // Every other scheme returns false and is loaded by the WebView.
        return handled;
    }

    // Prefix 'tel:' tells android the number is to be dialled.
    protected void handleTelLink (String tel) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(tel));
        context.startActivity(intent);
    }

    protected void handleMailTo (String mailto) {
        MailTo mt = MailTo.parse(mailto);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a String array, so the single recipient from the mailto: url is
        // wrapped in one.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
        emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        emailIntent.putExtra(Intent.EXTRA_CC, mt.getCc());
        emailIntent.setDataAndType(Uri.parse(mailto), "message/rfc822");

        context.startActivity(emailIntent);
    }
}
