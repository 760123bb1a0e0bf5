package com.alrivio.vpn

/** The plug-in input: only the app token, set by the config activity. */
class AutomationTokenInput {
    var token: String = ""
}
