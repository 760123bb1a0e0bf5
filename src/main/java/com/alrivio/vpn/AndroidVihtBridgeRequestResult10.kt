package com.alrivio.vpn

import org.json.JSONObject

/**
 * Returns addQuickTile's JSONObject as is, with no checks added here.
 */
internal suspend fun AndroidVihtBridge.requestResult10(): JSONObject {
    return activity.addQuickTile()
}
