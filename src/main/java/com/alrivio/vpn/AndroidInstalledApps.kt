/*
 * Lists the installed applications other than the calling app as JSON objects, and renders one
 * app's icon as a PNG data URI. Both work through the context's PackageManager and keep no state
 * between calls. The list is ordered by lowercase label, then by package name. Each entry carries
 * the label, whether the system flag is set, and the enabled state.
 */
package com.alrivio.vpn

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

object AndroidInstalledApps {
    fun list(context: Context): JSONArray {
        val manager = context.packageManager
        return JSONArray().also { result ->
            manager.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS)
                .filter { it.packageName != context.packageName }
                .sortedWith(compareBy({ it.loadLabel(manager).toString().lowercase() }, { it.packageName }))
                .forEach { app ->
                    result.put(JSONObject()
                        .put("packageName", app.packageName)
                        .put("label", runCatching { app.loadLabel(manager).toString() }.getOrDefault(app.packageName))
                        .put("system", app.flags.and(ApplicationInfo.FLAG_SYSTEM) != 0)
                        .put("enabled", app.enabled))
                }
        }
    }

    fun icon(context: Context, pkg: String): String {
        // An empty name or one with other characters, such as a slash, throws
        // IllegalArgumentException before the PackageManager is asked.
        require(pkg.matches(Regex("[A-Za-z0-9_.]+")))
        val drawable = context.packageManager.getApplicationIcon(pkg)
        val size = 48
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // The bounds make the drawable scale to fill the 48x48 bitmap rather than drawing at its
        // own size.
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bitmap))
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        // The PNG bytes are already in the output stream, so the bitmap memory can be released
        // here.
        bitmap.recycle()
        // NO_WRAP keeps the Base64 text on one line, so the data URI contains no line breaks.
        return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }
}
