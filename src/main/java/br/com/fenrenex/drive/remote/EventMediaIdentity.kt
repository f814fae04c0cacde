package br.com.fenrenex.drive.remote

import java.io.File
import java.util.UUID

object EventMediaIdentity {
    // Videos tied to an event are additionally scoped by binding, event and channel.
    fun id(file: File, binding: String, eventId: String?, channel: Int): String {
        // The same path, modification time and size always give the same UUID; changing any one of
        // them gives a new id.
        val physical = file.canonicalPath + "\u0000" + file.lastModified() + "\u0000" + file.length()
        val scoped = if (eventId != null && file.extension.equals("mp4", ignoreCase = true)) {
            "$binding\u0000$eventId\u0000$channel\u0000$physical"
        } else physical
        return UUID.nameUUIDFromBytes(scoped.toByteArray()).toString()
    }
}
