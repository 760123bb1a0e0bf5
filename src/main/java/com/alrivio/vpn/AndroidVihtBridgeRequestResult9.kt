package com.alrivio.vpn

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle

import org.json.JSONArray

internal suspend fun AndroidVihtBridge.requestResult9(args: JSONArray) {
    // getString throws JSONException when index 0 is missing.
    val text = args.getString(0)
    // Texts over 400,000 characters throw IllegalArgumentException before the clipboard is
    // touched.
    require(text.length <= 400_000)
    val clip = ClipData.newPlainText("Viht", text)
    // Mark the copied text as sensitive so the system hides it in clipboard previews.
    if (Build.VERSION.SDK_INT >= 33) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
}
