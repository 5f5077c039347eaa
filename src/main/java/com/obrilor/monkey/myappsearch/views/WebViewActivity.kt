/*
 * Shows a web page: callers build the launch intent with createIntent, which stores the URL under
 * URL_TAG. onCreate reads the URL back, loads it into the WebView and requests a banner ad. A
 * plain WebViewClient keeps link navigation inside the view, and the back key steps through the
 * page history before the activity closes.
 */
package com.obrilor.monkey.myappsearch.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.obrilor.monkey.myappsearch.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class WebViewActivity: AppCompatActivity() {
    companion object {
        val URL_TAG = "load_url"
        fun createIntent(context: Context, url: String) = Intent(context, WebViewActivity::class.java).putExtra(URL_TAG, url)
    }

    private lateinit var webView: WebView
    private var load_url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)

        // The intent must carry the URL extra, as createIntent sets it, because load_url is a
        // non-null String.
        load_url = intent.getStringExtra(URL_TAG)

        initWebView()
        initAdmob()
    }

    private fun initWebView() {
        webView = findViewById(R.id.web_view)
        webView.loadUrl(load_url)

        val ws: WebSettings = webView.settings
        ws.loadWithOverviewMode = true
        ws.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.webViewClient = WebViewClient()

        webView.settings.builtInZoomControls = true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the back key only while the page has history; otherwise default handling
        // finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initAdmob() {
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }
}
