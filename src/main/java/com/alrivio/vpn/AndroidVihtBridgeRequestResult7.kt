package com.alrivio.vpn

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AndroidVihtBridge.requestResult7(args: JSONArray): JSONObject {
    // optJSONObject gives null when the first argument is missing or not an object.
    return VpnDiagnostics.check(activity, args.optJSONObject(0))
}
