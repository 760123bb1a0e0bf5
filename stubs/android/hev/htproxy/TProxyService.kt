// Stand-in for hev.htproxy.TProxyService (the native hev-socks5-tunnel), not the real library: the
// native tunnel is a device part, so here it never starts.
package hev.htproxy

object TProxyService {
    @JvmStatic
    fun TProxyStartService(configPath: String, fd: Int): Boolean = false

    @JvmStatic
    fun TProxyStopService() = Unit

    @JvmStatic
    fun TProxyIsRunning(): Boolean = false

    @JvmStatic
    fun TProxyGetStats(): LongArray = LongArray(0)
}
