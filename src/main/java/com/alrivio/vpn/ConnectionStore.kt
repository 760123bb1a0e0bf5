package com.alrivio.vpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved connections as one JSON list in SharedPreferences, plus the id of the selected one.
 */
object ConnectionStore {
    private fun prefs(context: Context) =
        context.getSharedPreferences("viht_connections", Context.MODE_PRIVATE)

    /** Unreadable entries are skipped, so one bad item does not hide the rest. */
    @Synchronized
    fun loadAll(context: Context): List<SavedConnection> {
        val array = runCatching { JSONArray(prefs(context).getString("connections", "[]") ?: "[]") }
            .getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id")
            val link = item.optString("link")
            if (id.isBlank() || link.isBlank()) null else SavedConnection(id, item.optString("name"), link)
        }
    }

    @Synchronized
    fun saveAll(context: Context, list: List<SavedConnection>) {
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("link", it.link)) }
        val editor = prefs(context).edit().putString("connections", array.toString())
        // A selection whose entry is gone is dropped with it.
        val selected = prefs(context).getString("selected", null)
        if (selected != null && list.none { it.id == selected }) editor.remove("selected")
        editor.apply()
    }

    fun select(context: Context, id: String) {
        prefs(context).edit().putString("selected", id).apply()
    }

    fun selected(context: Context): SavedConnection? =
        prefs(context).getString("selected", null)?.let { findById(context, it) }

    fun findById(context: Context, id: String): SavedConnection? =
        loadAll(context).firstOrNull { it.id == id }
}
