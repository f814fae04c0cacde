package br.com.fenrenex.drive.vehicle

/** Estado atual do veículo: posição, velocidade, leituras do OBD-II e eventos de condução. */
data class VehicleState(
    val running: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val speedKmh: Double? = null,
    val speedSource: SpeedSource = SpeedSource.NONE,
    val speedUpdatedMs: Long? = null,   // quando a última velocidade chegou
    val rpm: Double? = null,
    val fuelPercent: Double? = null,
    val coolantC: Double? = null,
    val longitudinalG: Double? = null,  // frenagem / aceleração
    val lateralG: Double? = null,
    val calibrated: Boolean = false,
    val status: String = "",
    val error: String? = null,
    val obdConnected: Boolean = false,
    val obdStatus: String = "",
    val events: List<DrivingEvent> = emptyList(),
)
