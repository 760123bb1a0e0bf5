package com.alrivio.vpn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the payment provider's page for one checkout attempt and reports what happens to it
 * through AndroidPaymentTelemetry.
 */
class PaymentActivity : Activity() {
    private var webView: WebView? = null
    private var attempt = ""
    private var epoch = -1L
    // Set once an outcome (returned, a failure or closed) is reported, so each screen reports at
    // most one of them.
    private var ended = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val paymentUrl = intent.getStringExtra("paymentUrl").orEmpty()
        attempt = intent.getStringExtra("paymentAttempt").orEmpty()
        epoch = intent.getLongExtra("paymentEpoch", -1L)
        // The same check as the bridge, because any app could start this screen.
        if (!PlategaCheckout.isEntry(paymentUrl)) {
            ended = true
            finish()
            return
        }
        title = intent.getStringExtra("paymentLabel")?.takeIf(String::isNotBlank) ?: "Оплата"
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = PaymentClient()
        webView = view
        setContentView(view)
        if (savedInstanceState == null) {
            AndroidPaymentTelemetry.showEvent(this, attempt, epoch, "opened")
            view.loadUrl(paymentUrl)
        } else {
            view.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    override fun onDestroy() {
        if (isFinishing && !ended) {
            ended = true
            AndroidPaymentTelemetry.showEvent(this, attempt, epoch, "closed")
        }
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    private fun end(event: String, reason: String? = null) {
        if (ended) return
        ended = true
        AndroidPaymentTelemetry.showEvent(this, attempt, epoch, event, reason)
    }

    private inner class PaymentClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val scheme = uri.scheme?.lowercase()
            if (scheme == "https" && uri.host == PlategaCheckout.HOST) return false
            if (scheme == "http" || scheme == "https") {
                // Leaving the payment host means the provider sent the user back to the shop.
                end("returned")
                finish()
                return true
            }
            // Other schemes are bank apps (payment by a banking app's link).
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
            } catch (error: ActivityNotFoundException) {
                AndroidPaymentTelemetry.showEvent(this@PaymentActivity, attempt, epoch, "checkout_failed", "bank_app_unavailable")
            }
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) end("checkout_failed", "form_load_error")
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame && errorResponse.statusCode >= 400) end("checkout_failed", "form_http_error")
        }
    }
}
