/*
 * Shows one web page in a WebView that fills the inherited contentPanel, with an optional title
 * bar and a slide-in from the right. Links the page opens load in the same WebView, and a page
 * with a certificate error is cancelled rather than shown. goBack unregisters the receivers kept
 * in closeReceivers, and close fires "afterCancelPurchase" only when is3rd has been set true.
 */
package com.fenranix.lib.provision.bind;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.http.SslError;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;
import java.util.List;

public class WebPageView extends PageView {
    private Context hostContext;
    private String pageUrl;
    private List<BroadcastReceiver> closeReceivers = new ArrayList<BroadcastReceiver>();
    /**
     * Defaults to false and is read only by close.
     */
    private Boolean is3rd = false; 
    
    public void setIs3rd(Boolean is3rd) {
    		this.is3rd = is3rd;
    }
    
    public Boolean getIs3rd() {
    		return this.is3rd;
    }
    
    /**
     * Always shows the title bar; the icon uses drawable 0 at 164 by 27 design units.
     */
    public WebPageView(Context context, String url)
    {
        super(context);
        this.hostContext=context;
        this.pageUrl = url;
        setTitleBar(true, createIcon(0, 164, 27), true);
        buildLayout();
        Animation t = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, t, null);
    }

    /**
     * Same as the other constructor except that showTitleBar decides whether the title bar is
     * shown.
     */
    public WebPageView(Context context, String url, boolean showTitleBar)
    {
        super(context);
        this.hostContext=context;
        this.pageUrl = url;
        setTitleBar(showTitleBar, createIcon(0, 164, 27), true);
        buildLayout();
        Animation t = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
        BaseMethod.applyAnimation(this, t, null);
    }

    /**
     * Field initializers run before the constructor body, so this client exists by the time
     * buildLayout attaches it.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading it here keeps every link inside this WebView instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }
        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError e) {
            super.onReceivedSslError(view, handler, e);
            // Cancels the load on any certificate error, so such a page stays blank.
            handler.cancel();
        }
    };

    @Override
    public void goBack() {
        super.goBack();
        for (int i = 0; i < closeReceivers.size(); i++) {
            BaseMethod.getLocalBroadcastManager().unregisterReceiver(
                    closeReceivers.get(i));
        }
    }

    private void buildLayout() {
        LinearLayout contentLayout = new LinearLayout(hostContext);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 0, 0, 0));

        WebView webView = new WebView(hostContext);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        webView.loadUrl(pageUrl);
        webView.setWebViewClient(webViewClient);
        // Clears whatever contentPanel held so the WebView is its only child.
        contentPanel.removeAllViews();
        contentPanel.addView(webView);
    }
    
    @Override
    public void close() {
        super.close();
        // Only a page marked with setIs3rd(true) reports a cancelled purchase when it closes.
        if (is3rd) {
        	BaseMethod.fireNotification("afterCancelPurchase", null);
        }
    }
}
