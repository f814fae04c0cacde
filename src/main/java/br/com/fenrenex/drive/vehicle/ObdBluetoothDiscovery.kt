package br.com.fenrenex.drive.vehicle

import android.Manifest
import android.os.Build

/**
 * From API S the Bluetooth permissions apply; earlier, only discovery needs fine location.
 */
fun obdPermissions(api: Int, discovery: Boolean): List<String> = when {
    api >= Build.VERSION_CODES.S -> buildList {
        add(Manifest.permission.BLUETOOTH_CONNECT)
        if (discovery) add(Manifest.permission.BLUETOOTH_SCAN)
    }
    discovery -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    else -> emptyList()
}
