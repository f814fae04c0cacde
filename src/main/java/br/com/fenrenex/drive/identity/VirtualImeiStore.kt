package br.com.fenrenex.drive.identity

import android.content.Context
import java.security.SecureRandom

/**
 * A 15-digit device id, made once and kept in preferences, for devices whose IMEI can't be read.
 */
class VirtualImeiStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("fenrenex_identity", Context.MODE_PRIVATE)

    @Synchronized
    fun getOrCreate(): String {
        preferences.getString("virtual_imei", null)?.takeIf { it.matches(Regex("[0-9]{15}")) }?.let { return it }
        val random = SecureRandom()
        val created = (1..15).joinToString("") { random.nextInt(10).toString() }
        check(preferences.edit().putString("virtual_imei", created).commit())
        return created
    }
}
