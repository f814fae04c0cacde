/*
 * Renders the scrollable body of the driving app and picks one of five pages from the shared page
 * state each time it composes. The constructor takes the enclosing screen's state holders,
 * services and launchers, and invoke reads them during composition, so any change to a State
 * recomposes the active page. Navigation and dialogs work by writing to shared MutableState fields
 * such as page, showObd, showDedicated, showUpdates, showRemote, showNewTask, selectedTask and
 * cameraMode; this class only sets them and leaves acting on them to whoever reads them. Photo
 * capture and the update check and download are launched in the passed scope, while trip toggling
 * and driver identification go through action objects built from the current references. Values
 * such as running, demo, speed, fuel, rpm, coolant and updateBlocked are plain constructor values
 * rather than State, so new readings reach the screen only through a new instance.
 */
package br.com.fenrenex.drive.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.SettingsSuggest
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.TurnRight
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.camera.CameraController
import br.com.fenrenex.drive.camera.CameraMode
import br.com.fenrenex.drive.camera.CameraState
import br.com.fenrenex.drive.data.DeliveryTask
import br.com.fenrenex.drive.data.DriveStore
import br.com.fenrenex.drive.dedicated.DedicatedModeController
import br.com.fenrenex.drive.dedicated.DedicatedModeState
import br.com.fenrenex.drive.remote.DriverIdentityState
import br.com.fenrenex.drive.remote.PlatformClient
import br.com.fenrenex.drive.remote.PlatformDriverClient
import br.com.fenrenex.drive.remote.PlatformState
import br.com.fenrenex.drive.session.DriveSession
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import br.com.fenrenex.drive.updates.AppUpdateClient
import br.com.fenrenex.drive.updates.UpdateState
import br.com.fenrenex.drive.usage.DataUsageState
import br.com.fenrenex.drive.vehicle.ObdConnectionState
import br.com.fenrenex.drive.vehicle.VehicleRuntime
import br.com.fenrenex.drive.vehicle.VehicleState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Corpo da coluna de conteúdo do [DriveApp], o `content` do [Scaffold]: um `when` sobre [Page].
 */
internal class DriveAppContent(
  private val running: Boolean,
  private val demo: Boolean,
  private val activeTrip: MutableState<Long?>,
  private val camera: CameraController,
  private val store: DriveStore,
  private val context: Context,
  private val platform: PlatformClient,
  private val showRemote: MutableState<Boolean>,
  private val driver: PlatformDriverClient,
  private val vehicleState: State<VehicleState>,
  private val remoteCameraChannel: State<Int?>,
  private val platformState: State<PlatformState>,
  private val cameraState: State<CameraState>,
  private val driverState: State<DriverIdentityState>,
  private val showDriver: MutableState<Boolean>,
  private val tts: TextToSpeech,
  private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val dedicatedState: DedicatedModeState,
  private val dedicatedController: DedicatedModeController?,
  private val showObd: MutableState<Boolean>,
  private val showDedicated: MutableState<Boolean>,
  private val monitoringStatus: MonitoringStatus,
  private val page: MutableState<Page>,
  private val showUpdates: MutableState<Boolean>,
  private val updateBlocked: Boolean,
  private val scope: CoroutineScope,
  private val updates: AppUpdateClient,
  private val latestActiveTrip: State<Long?>,
  private val vehicle: VehicleRuntime,
  private val updateInstaller: ManagedActivityResultLauncher<Intent, ActivityResult>,
  private val now: MutableLongState,
  private val tasks: MutableState<List<DeliveryTask>>,
  private val message: MutableState<String?>,
  private val driverSessionAtOpen: MutableState<String?>,
  private val ttsReady: MutableState<Boolean>,
  private val pendingStart: MutableState<Boolean>,
  private val obdConnection: State<ObdConnectionState>,
  private val usageState: State<DataUsageState>,
  private val updateState: State<UpdateState>,
  private val speed: Double?,
  private val fuel: Double?,
  private val rpm: Double?,
  private val selectedTask: MutableState<DeliveryTask?>,
  private val remoteCameraMode: State<CameraMode?>,
  private val cameraMode: MutableState<CameraMode>,
  private val owner: LifecycleOwner,
  private val cameraPermission: MutableState<Boolean>,
  private val monitoring: State<Boolean>,
  private val cameraOwner: State<LifecycleOwner?>,
  private val showNewTask: MutableState<Boolean>,
  private val speedLimit: MutableIntState,
  private val coolant: Double?,
  private val prefs: SharedPreferences,
  ) {
    /** Corpo da coluna de conteúdo do [Scaffold] do [DriveApp]. */ @Composable operator fun invoke(insets: PaddingValues) { Column(Modifier.fillMaxSize().padding(insets).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp).padding(top = 14.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) { when(page.value) { Page.HOME -> { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) { Text(stringResource(R.string.ui_greeting), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold); Text(stringResource(R.string.ui_journey_subtitle), color = FenreNexColors.textMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }; RoundIcon(Icons.Outlined.PersonOutline, FenreNexColors.primary) };
      // The elapsed time is the gap between now and the trip start held in activeTrip, formatted
      // by duration. With no active trip the card shows the fixed text "00:00". For example, a
      // trip started at 1,000 ms with now at 61,000 ms passes 60,000 ms to duration. The pending
      // count includes only tasks not marked done, so three tasks with one done show 2. A new
      // DriveAppToggleTripAction is built on each recomposition from the current references, so
      // starting or stopping a trip always works on the latest state holders.
      JourneyCard(running = running, demo = demo, elapsed = activeTrip.value?.let { duration(now.longValue - it) } ?: "00:00", pendingTasks = tasks.value.count { !it.done }, onPrimary = DriveAppToggleTripAction(camera, demo, store, context, platform, activeTrip, message, showRemote, driver, vehicleState, remoteCameraChannel, platformState, cameraState, driverState, driverSessionAtOpen, showDriver, tts, ttsReady, permissions, pendingStart))
       // The dedicated-mode entry is offered only when a dedicated controller exists. Both
       // callbacks only raise a shared flag and leave opening the matching dialog to whoever reads
       // showObd or showDedicated. The home metrics that follow show speed, fuel and rpm through
       // number, which receives the nullable constructor values as they stand.
       VehicleSetupActions(obd = obdConnection.value, dedicated = dedicatedState, showDedicated = dedicatedController != null, onObd = { showObd.value = true }, onDedicated = { showDedicated.value = true })
       // Sem snapshot do motorista para o vínculo atual, os dois primeiros campos da identidade são limpos.
       if (!demo) { val driverView = if (driver.snapshot(platform.bindingId) == null) driverState.value.copy(null, null) else driverState.value; DriverIdentityCard(state = driverView, registrationEnabled = platformState.value.configured && !running, onStart = DriveAppIdentifyDriverAction(context, activeTrip, vehicleState, remoteCameraChannel, platformState, cameraState, message, driverState, driverSessionAtOpen, showDriver)); DrivingScoreCard(DriveSession.score(context).state.collectAsStateWithLifecycle().value); DataUsageCard(usageState.value) }; ConnectedMonitorStatus(status = monitoringStatus, onAuthorize = { askPermissions(permissions, pendingStart) }); UpdateNotice(state = updateState.value, onOpen = { page.value = Page.VEHICLE; showUpdates.value = true }); Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { Metric(stringResource(R.string.ui_speed), number(speed), stringResource(R.string.ui_speed_unit), Icons.Outlined.Speed, FenreNexColors.accent, Modifier.weight(1f)); Metric(stringResource(R.string.ui_fuel), number(fuel), stringResource(R.string.ui_percent_unit), Icons.Outlined.LocalGasStation, FenreNexColors.secondary, Modifier.weight(1f)); Metric(stringResource(R.string.ui_engine), number(rpm), stringResource(R.string.ui_rpm_unit), Icons.Outlined.SettingsSuggest, FenreNexColors.primary, Modifier.weight(1f)) }
      // The route subtitle switches between the demo label and the GPS label using the demo flag
      // alone. It does not check whether a GPS fix is present.
      SectionTitle(stringResource(R.string.ui_route_title), if (demo) stringResource(R.string.ui_route_demo) else stringResource(R.string.ui_gps))
      // The current task is the first one in list order that is not done, and its panel appears
      // only when such a task exists. When every task is done or the list is empty, the panel is
      // skipped entirely. The two shortcuts change page directly, so the next recomposition shows
      // the camera or alerts page. The demo note is placed last so it closes the home page only in
      // demo mode.
      Panel(0) { DrivePanelContent(demo, vehicleState) }; tasks.value.firstOrNull { !it.done }?.let { current -> Panel { currentTaskPanel(current, selectedTask) } }; Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { MiniAction(stringResource(R.string.ui_view_cameras), Icons.Outlined.Videocam, Modifier.weight(1f)) { page.value = Page.CAMERA }; MiniAction(stringResource(R.string.ui_alert_center), Icons.Outlined.Shield, Modifier.weight(1f)) { page.value = Page.ALERTS } }; if (demo) Note(stringResource(R.string.ui_demo_note)) }
      // The displayed mode has a fixed precedence: a remote mode always wins, then the camera's
      // active mode while a capture is busy, and only otherwise the local selection in cameraMode.
      // The chips are disabled in the first two cases, so cameraMode cannot change while the shown
      // mode comes from elsewhere. The capture button runs takeManualPhoto in the passed scope rather
      // than in the click handler. The record button stops or starts depending on the current
      // recording flag, and it is enabled only when the camera is ready and recording is
      // supported. Only the first snapshot file is previewed, but the section title shows how many
      // exist.
      Page.CAMERA -> { val remoteMode = remoteCameraMode.value; val mode = remoteMode ?: if (cameraState.value.captureBusy) cameraState.value.activeMode else cameraMode.value; PageHeading(stringResource(R.string.ui_video_monitoring), stringResource(R.string.ui_video_subtitle)); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { CameraMode.entries.forEach { item -> FilterChip(selected = mode == item, onClick = { cameraMode.value = item }, enabled = remoteMode == null && !cameraState.value.captureBusy, label = { Text(item.name) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = FenreNexColors.primary.copy(.18f), selectedLabelColor = FenreNexColors.primary)) } }; Panel(0) { DrivePreviewPanel(previewMode = mode, demo = demo, camera = camera, owner = owner, cameraMode = cameraMode, cameraPermission = cameraPermission, cameraState = cameraState, monitoring = monitoring, cameraOwner = cameraOwner, permissions = permissions, pendingStart = pendingStart) }; Row(verticalAlignment = Alignment.CenterVertically) { StatusDot(if (cameraState.value.ready) FenreNexColors.secondary else FenreNexColors.warning); Text(cameraState.value.message, color = FenreNexColors.textSecondary, fontSize = 11.sp, modifier = Modifier.padding(start = 7.dp)) }; Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) { Button(enabled = cameraState.value.ready, modifier = Modifier.weight(1f), onClick = { scope.launch { takeManualPhoto(camera, context, demo, message, platformState, platform) } }) { Text(stringResource(R.string.ui_capture_image)) }; OutlinedButton(enabled = cameraState.value.ready && cameraState.value.recordingSupported, modifier = Modifier.weight(1f), onClick = { if (cameraState.value.recording) camera.stopRecording() else camera.startRecording() }) { RecordButtonLabel(cameraState) } }; Panel { with(CabinAnalysisPanel(cameraState)) { Content() } }; Note(stringResource(R.string.ui_vision_note)); if (!demo) DriverDmsCard(camera, cameraState.value); if (cameraState.value.snapshotFiles.isNotEmpty()) { SectionTitle(stringResource(R.string.ui_saved_images), cameraState.value.snapshotFiles.size.toString()); LocalPhoto(cameraState.value.snapshotFiles.first()) }; if (cameraState.value.recordedFiles.isNotEmpty()) Text(stringResource(R.string.ui_video_saved_count, cameraState.value.recordedFiles.size), color = FenreNexColors.secondary, fontSize = 11.sp) }
      // The add button only sets showNewTask, and its test tag lets UI tests find it. The empty
      // state appears only for an empty list, and the forEachIndexed that follows then draws
      // nothing. Card numbering is one-based: index 0 shows position 1. Tapping a card stores that
      // task in selectedTask, which is the same holder the home page's current-task panel
      // receives.
      Page.TASKS -> { PageHeading(stringResource(R.string.ui_rotogram), stringResource(R.string.ui_rotogram_subtitle)); Row(verticalAlignment = Alignment.CenterVertically) { Label(stringResource(if (demo) R.string.ui_demo_route_heading else R.string.ui_my_route), Modifier.weight(1f)); TextButton(onClick = { showNewTask.value = true }, modifier = Modifier.testTag("add-task")) { Text(stringResource(R.string.ui_add)) } }; Panel { with(TaskProgressPanel(tasks)) { Content() } }; if (tasks.value.isEmpty()) EmptyState(stringResource(R.string.ui_route_empty), stringResource(R.string.ui_route_empty_subtitle), Icons.Outlined.Route); tasks.value.forEachIndexed { index, task -> TaskCard(position = index + 1, task = task) { selectedTask.value = task } }; Note(stringResource(R.string.ui_route_offline_note)) }
      // The identity card repeats the home page's rule: without a snapshot for the current
      // binding, the first two identity fields are cleared before display. Registration is enabled
      // only when the platform is configured and no trip is running. The section counter shows the
      // demo label in demo mode and otherwise the number of recorded events. Demo mode draws two
      // fixed illustrative rows with 0.42 g and 0.36 g and never reads real events. Outside demo,
      // an empty list shows the empty state. Otherwise each event gets one row, with its label
      // from labelRes, its speed and clock time, and its peak G. Every real event row uses the
      // speed icon and the warning colour, whatever the event type.
      Page.ALERTS -> { PageHeading(stringResource(R.string.ui_alert_center), stringResource(R.string.ui_alerts_subtitle)); if (!demo) { val driverView = if (driver.snapshot(platform.bindingId) == null) driverState.value.copy(null, null) else driverState.value; DriverIdentityCard(state = driverView, registrationEnabled = platformState.value.configured && !running, onStart = DriveAppIdentifyDriverAction(context, activeTrip, vehicleState, remoteCameraChannel, platformState, cameraState, message, driverState, driverSessionAtOpen, showDriver)) }; Panel { with(DriveAppPanelContent(demo, running, vehicleState, cameraState, speedLimit)) { Content() } }; SectionTitle(stringResource(R.string.ui_journey_events), if (demo) stringResource(R.string.ui_demo) else vehicleState.value.events.size.toString()); if (demo) { AlertRow(stringResource(R.string.ui_hard_braking), stringResource(R.string.ui_event_image_linked), stringResource(R.string.ui_g_value, decimal(.42)), Icons.Outlined.Speed, FenreNexColors.warning, stringResource(R.string.ui_illustrative_event)); AlertRow(stringResource(R.string.ui_hard_cornering), stringResource(R.string.ui_lateral_force_exceeded), stringResource(R.string.ui_g_value, decimal(.36)), Icons.Outlined.TurnRight, FenreNexColors.primary, stringResource(R.string.ui_illustrative_event)) } else if (vehicleState.value.events.isEmpty()) EmptyState(stringResource(R.string.ui_no_events), stringResource(R.string.ui_no_events_subtitle), Icons.Outlined.VerifiedUser) else vehicleState.value.events.forEach { event -> AlertRow(stringResource(labelRes(event.type)), stringResource(R.string.ui_event_detail, number(event.speedKmh), clock(event.timestamp)), stringResource(R.string.ui_g_value, decimal(event.peakG)), Icons.Outlined.Speed, FenreNexColors.warning, stringResource(R.string.ui_device_sensor)) }; Note(stringResource(R.string.ui_alerts_note)) }
      // The update button toggles showUpdates. The home page's update notice sets the same flag
      // while switching to this page, so the update card is already open on arrival. Checking and
      // downloading are launched in the passed scope. The install callback instead calls
      // installUpdate directly and hands it the scope together with the dedicated controller,
      // trip, vehicle, platform and camera, so that function does its own launching. The dedicated
      // card appears only when a controller exists, and the maintenance text only while dedicated
      // mode is active. Calibration is hidden in demo mode. The speed-limit content object is
      // invoked with the panel's receiver, this. The remote manager entry only raises showRemote.
      Page.VEHICLE -> { PageHeading(stringResource(R.string.ui_my_vehicle), stringResource(R.string.ui_vehicle_subtitle)); ObdConnectionCard(connection = obdConnection.value, onOpen = { showObd.value = true }, modifier = Modifier.fillMaxWidth()); dedicatedController?.let { DedicatedModeCard(controller = it, onOpen = { showDedicated.value = true }) }; if (dedicatedState.isActive) Text(stringResource(R.string.dedicated_update_maintenance), color = FenreNexColors.textSecondary); MiniAction(stringResource(R.string.update_title), Icons.Outlined.SystemUpdateAlt, Modifier.fillMaxWidth().testTag("ota-settings")) { showUpdates.value = !showUpdates.value }; if (showUpdates.value) { UpdateCard(updateState.value, updateBlocked, { scope.launch { checkForUpdates(updates, context, message) } }, { scope.launch { downloadUpdate(updates) } }, { installUpdate(dedicatedController, context, scope, message, showDedicated, updates, latestActiveTrip, vehicle, platform, camera, updateInstaller) }) }; Panel { DriveStatusContent(demo, coolant, vehicleState) }; if (!demo) { Panel { CalibrationContent(vehicle, context, running, vehicleState, message) } }; Panel { DriveAppSpeedLimitContent(speedLimit, prefs, context, message)(this) }; MiniAction(stringResource(R.string.ui_remote_manager), Icons.Outlined.Cast, Modifier.fillMaxWidth()) { showRemote.value = true }; Note(stringResource(R.string.ui_hardware_note)) }
    } } } }
