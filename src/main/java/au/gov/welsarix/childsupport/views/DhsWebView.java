package au.gov.welsarix.childsupport.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * A WebView subclass that sets properties particular to DHS HTML content.
 */
public class DhsWebView extends WebView {
    private static final String TAG = WebView.class.getSimpleName();
    private Context context;

    public DhsWebView(final Context context) {
        this(context, null);
    }

    public DhsWebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DhsWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context passed in is kept as given.
        this.context = context;
        init();
    }

    /**
     * Setup the configuration for the content of this WebView which is DHS HTML
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init() {
        // Scrollbars are drawn over the content at the view's edge, so they take no layout width
        // from the page.
        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        this.setSoundEffectsEnabled(true);
        this.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);

        this.setFocusableInTouchMode(true);
        this.setFocusable(true);

        WebSettings webSettings = this.getSettings();
        webSettings.setBuiltInZoomControls(false);
        // Form input typed into pages is not stored by the WebView.
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The content requires JavaScript and DOM storage, and pages may open windows from script.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Content is rendered with images and have zoom
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportZoom(true);

        // Use the default caching mode
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Modify content to optimise for WebView
        webSettings.setUseWideViewPort(true);
        // The page is laid out at the width from its viewport meta tag and then zoomed out to fit
        // the screen width.
        webSettings.setLoadWithOverviewMode(true);
    }
}
