// Stand-in for androidx.core.content.ContextCompat, not the real library: only the members this app
// calls, delegating to the platform Context.
package androidx.core.content

import android.content.Context

open class ContextCompat protected constructor() {
    companion object {
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
    }
}
