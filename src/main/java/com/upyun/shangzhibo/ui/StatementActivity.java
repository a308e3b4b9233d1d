/*
 * Shows one of two web pages in a WebView, chosen by the intent's action, PRIVACY or
 * TERMSOFSERVICE, and sets a matching title for each. JavaScript and DOM storage are enabled. A
 * small bridge object lets page script send messages, which are only logged. Any TLS certificate
 * error cancels the page load.
 */
package com.upyun.shangzhibo.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.ui.base.BaseActivity;

import java.util.Objects;

public class StatementActivity extends BaseActivity {
    WebView wv_content;
    public static final String PRIVACY = "com.qiaohaohuo.privacy";
    public static final String TERMSOFSERVICE = "com.qiaohaohuo.termsofservice";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);
        wv_content = findViewById(R.id.wv_content);
        init();
    }

    private void init() {
        WebSettings webSettings = wv_content.getSettings();
        webSettings.setSupportZoom(true); //支持放大缩小
        // Together with overview mode below, this lays the page out at its full width and then
        // scales it to fit the view.
        webSettings.setUseWideViewPort(true);//调整到适合webview的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true); //将内容调整到适合webView大小
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);//js是否可用

        wv_content.setWebViewClient(new MyClient());

        // Page script reaches the bridge under the name held in JsCallback.TAG.
        wv_content.addJavascriptInterface(new JsCallback(), JsCallback.TAG);

        // An intent with no action throws here. Any action other than the two constants loads
        // nothing and keeps the default title.
        switch (Objects.requireNonNull(getIntent().getAction())) {

            case TERMSOFSERVICE:
                setTitle(getResources().getString(R.string.terms_of_service));
                wv_content.loadUrl("https://help.streamhost.example/qitawenti/ca2e");
                break;
            case PRIVACY:
                setTitle(getResources().getString(R.string.privacy));
                wv_content.loadUrl("https://help.streamhost.example/qitawenti/540a");
                break;
        }
    }

    private class MyClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView webView, String s) {
            super.onPageFinished(webView, s);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling means that a page with a certificate error is not shown at all.
            handler.cancel();
        }
    }

    private class JsCallback {
        public static final String TAG = "bocc";

        @JavascriptInterface
        public void postMessage(String message) {
            Log.d("postMessage：", message);
        }
    }
}
