// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics, not the real library: only the
// members this app calls. Nothing is collected or sent.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    @Volatile var isCrashlyticsCollectionEnabled: Boolean = false

    fun deleteUnsentReports() = Unit

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
