package br.com.fenrenex.drive.session

/** DriveSession is process-wide; each Robolectric test gets a fresh application, so it starts over. */
internal fun freshDriveSession() =
    listOf("runtime", "cameraRef", "platformRef", "driverRef", "usageRef", "scoreRef", "scoreBinding", "preferences")
        .forEach { DriveSession::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
