/*
 * Test-side shadows registered in src/test/resources/robolectric.properties: a WebView that keeps
 * every evaluated script (ShadowWebView keeps only the last), and a Network that hands its
 * connections and lookups to the JVM (under Robolectric they throw NoSuchMethodError).
 */
package com.alrivio.vpn

import android.net.Network
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.util.Collections
import javax.net.SocketFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        if (script != null) scripts.add(script)
    }

    companion object {
        /** Every script any WebView evaluated, oldest first. */
        val scripts: MutableList<String> = Collections.synchronizedList(ArrayList())
    }
}

@Implements(Network::class)
class JvmNetworkShadow : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()

    @Implementation
    protected fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)

    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun getByName(host: String): InetAddress = InetAddress.getByName(host)

    @Implementation
    override fun getSocketFactory(): SocketFactory = SocketFactory.getDefault()
}
