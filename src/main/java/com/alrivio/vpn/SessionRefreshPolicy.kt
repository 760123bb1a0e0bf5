package com.alrivio.vpn

import org.json.JSONObject

/**
 * Recognizes server error codes stating that the refresh token or session is no longer valid.
 */
internal object SessionRefreshPolicy {
    private val revokedCodes = setOf(
        "refresh_token_not_found",
        "refresh_token_already_used",
        "refresh_token_revoked",
        "session_not_found",
        "session_expired",
        "user_not_found",
        "user_banned",
    )

    fun revoked(status: Int, body: String): Boolean {
        if (status != 400 && status != 401) return false
        // A non-JSON body returns false instead of throwing.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return false
        // error_code wins, and code is read only when error_code is missing or blank.
        val code = json.optString("error_code").ifBlank { json.optString("code") }
        return code in revokedCodes
    }
}
