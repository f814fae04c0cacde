package br.com.fenrenex.drive.ui

import androidx.annotation.StringRes
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.vehicle.DrivingEventType

@StringRes
fun labelRes(type: DrivingEventType): Int = when (type) {
    DrivingEventType.HARD_BRAKING -> R.string.ui_hard_braking
    DrivingEventType.HARD_ACCELERATION -> R.string.ui_hard_acceleration
    DrivingEventType.HARD_CORNERING -> R.string.ui_hard_cornering
}
