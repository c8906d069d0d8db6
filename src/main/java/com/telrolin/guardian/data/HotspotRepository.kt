package com.telrolin.guardian.data

import android.content.Context
import com.telrolin.guardian.model.Hotspot
import org.json.JSONArray
import org.json.JSONObject

/** The user's danger zones, kept on this phone only. */
class HotspotRepository(context: Context) {
    private val prefs = context.getSharedPreferences("guardian_hotspots", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(v) = prefs.edit().putBoolean("enabled", v).apply()

    fun list(): List<Hotspot> {
        val arr = try { JSONArray(prefs.getString("zones", "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Hotspot(o.getString("id"), o.optString("name"), o.getDouble("lat"), o.getDouble("lng"), o.getInt("radiusMeters"))
        }
    }

    fun add(zone: Hotspot) = save(list() + zone)

    fun remove(zone: Hotspot) = save(list().filter { it.id != zone.id })

    private fun save(zones: List<Hotspot>) {
        val arr = JSONArray()
        zones.forEach { z ->
            arr.put(JSONObject().put("id", z.id).put("name", z.name).put("lat", z.lat)
                .put("lng", z.lng).put("radiusMeters", z.radiusMeters))
        }
        prefs.edit().putString("zones", arr.toString()).apply()
    }
}
