/*
 * Shares one foreground flag across threads; @Volatile makes each write visible to readers.
 */
package com.alrivio.vpn

object AppVisibility {
    @Volatile
    var isForeground = false
}
