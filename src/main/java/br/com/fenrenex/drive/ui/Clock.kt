package br.com.fenrenex.drive.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The local time of day of an epoch timestamp, as "HH:mm". */
fun clock(epochMs: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochMs))
