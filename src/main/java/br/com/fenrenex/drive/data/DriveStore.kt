/*
 * Stores delivery tasks, trip records and a device id as JSON strings in private
 * SharedPreferences. Demo and real tasks are kept under separate keys. A fixed demo list is built
 * from string resources when no demo tasks are stored. deliveryError validates a recipient and
 * delivered amount against an expected quantity.
 */
package br.com.fenrenex.drive.data

import android.content.Context
import android.content.SharedPreferences

import br.com.fenrenex.drive.R

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class DriveStore(context: Context) {
    private val context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("drive_operations", Context.MODE_PRIVATE)
    /**
     * Generated once on first construction and then reused; the write is asynchronous through
     * apply.
     */
    val deviceId: String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    fun tasks(demo: Boolean): List<DeliveryTask> {
        val raw = prefs.getString(if (demo) "demo_tasks" else "tasks", null)
        // Demo defaults are returned but not saved until saveTasks is called.
        if (raw == null) return if (demo) demoTasks() else emptyList()
        // Any parse failure, such as a missing id, title, address, product or quantity, yields an
        // empty list rather than a partial one. A missing or null lat, lon or completedAt becomes
        // null. The other optional fields fall back to false, an empty string or 0.
        return runCatching {
            JSONArray(raw).let { json -> (0 until json.length()).map { DeliveryTask(json.getJSONObject(it).getString("id"), json.getJSONObject(it).getString("title"), json.getJSONObject(it).getString("address"), json.getJSONObject(it).getString("product"), json.getJSONObject(it).getInt("quantity"), if (json.getJSONObject(it).isNull("lat")) null else json.getJSONObject(it).getDouble("lat"), if (json.getJSONObject(it).isNull("lon")) null else json.getJSONObject(it).getDouble("lon"), json.getJSONObject(it).optBoolean("done"), json.getJSONObject(it).optString("recipient"), json.getJSONObject(it).optInt("delivered"), json.getJSONObject(it).optString("notes"), if (json.getJSONObject(it).isNull("completedAt")) null else json.getJSONObject(it).getLong("completedAt")) } }
        }.getOrDefault(emptyList())
    }
    fun saveTasks(demo: Boolean, tasks: List<DeliveryTask>) {
        val json = JSONArray()
        // Nulls are written as JSONObject.NULL so the keys exist and tasks reads them back as
        // null.
        tasks.forEach { json.put(JSONObject().apply { put("id", it.id); put("title", it.title); put("address", it.address); put("product", it.product); put("quantity", it.quantity); put("lat", it.latitude ?: JSONObject.NULL); put("lon", it.longitude ?: JSONObject.NULL); put("done", it.done); put("recipient", it.recipient); put("delivered", it.delivered); put("notes", it.notes); put("completedAt", it.completedAt ?: JSONObject.NULL) }) }
        // The whole list replaces whatever was stored under that key.
        prefs.edit().putString(if (demo) "demo_tasks" else "tasks", json.toString()).apply()
    }
    fun saveTrip(record: TripRecord) {
        // Read-modify-write append, starting from an empty array when nothing is stored.
        val trips = JSONArray(prefs.getString("trips", "[]"))
        trips.put(JSONObject().apply { put("start", record.startedAt); put("end", record.endedAt ?: JSONObject.NULL); put("demo", record.demo) })
        prefs.edit().putString("trips", trips.toString()).apply()
    }
    /**
     * Fixed ids demo-1 to demo-4; the last entry has quantity 0.
     */
    private fun demoTasks() = listOf(
        DeliveryTask("demo-1", context.getString(R.string.runtime_demo_market), context.getString(R.string.runtime_demo_address_market), context.getString(R.string.runtime_demo_boxes), 12, -23.5861, -46.6384),
        DeliveryTask("demo-2", context.getString(R.string.runtime_demo_emporium), context.getString(R.string.runtime_demo_address_emporium), context.getString(R.string.runtime_demo_boxes), 8, -23.5667, -46.6507),
        DeliveryTask("demo-3", context.getString(R.string.runtime_demo_distributor), context.getString(R.string.runtime_demo_address_distributor), context.getString(R.string.runtime_demo_boxes), 16, -23.5665, -46.6860),
        DeliveryTask("demo-4", context.getString(R.string.runtime_demo_distribution_center), context.getString(R.string.runtime_demo_address_distribution_center), context.getString(R.string.runtime_demo_return_base), 0, -23.5182, -46.6785),
    )
}

/**
 * Returns the string resource id of the first problem, or null when valid. The recipient is
 * checked first. With expected 12, "abc" is invalid, while "13" and "-1" are out of range. "0" and
 * "12" pass.
 */
fun deliveryError(recipient: String, amount: String, expected: Int): Int? {
    if (recipient.isBlank()) return R.string.runtime_delivery_recipient_required
    val value = amount.toIntOrNull()
    return when {
        value == null -> R.string.runtime_delivery_amount_invalid
        value !in 0..expected -> R.string.runtime_delivery_amount_range
        else -> null
    }
}
