// Stand-in for com.google.firebase.messaging.FirebaseMessaging, not the real library: only the
// members this app calls. The token is a random per-install value, kept until deleteToken.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.security.SecureRandom

class FirebaseMessaging private constructor() {
    @Volatile var isAutoInitEnabled: Boolean = false
    @Volatile private var current: String? = null

    val token: Task<String>
        @Synchronized get() = Task.succeeded(current ?: newToken().also { current = it })

    @Synchronized
    fun deleteToken(): Task<Void> {
        current = null
        @Suppress("UNCHECKED_CAST")
        return Task.succeeded(null as Void?) as Task<Void>
    }

    private fun newToken(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
