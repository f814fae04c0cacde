/*
 * Fetches an update feed, downloads the offered APK into a private directory, verifies it and
 * builds the Intent that installs it, publishing every step as an UpdateState on a StateFlow.
 * check, download and install each run on the IO dispatcher and share one Mutex taken with
 * tryLock, so a call made while another holds it returns at once instead of queueing. Files in the
 * directory carry state across restarts: an APK plus ready.json mean a verified release is
 * waiting, and restoreReady rebuilds READY from them once per instance. The journeyActive callback
 * is polled at several points, and update work stops with an error while it returns true. download
 * relies on check having placed a release in the state, and install on download or restoreReady
 * having produced a verified APK.
 */
package br.com.fenrenex.drive.updates

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import br.com.fenrenex.drive.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The function-typed parameters (connection factory, clock, installed-app reader) and the
 * directory can be replaced, so the engine can run against fake connections, clocks and storage;
 * journeyActive is a volatile var, so a new callback set from another thread is seen by later
 * polls.
 */
class UpdateEngine(
    private val context: Context,
    @Volatile var journeyActive: () -> Boolean,
    private val installed: InstalledApp = InstalledApp.read(context),
    private val expectedSigningCert: String = UpdatePolicy.RELEASE_CERT,
    private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    private val now: () -> Long = System::currentTimeMillis,
    private val directory: File = File(context.filesDir, "updates"),
    private val installedReader: () -> InstalledApp = { InstalledApp.read(context) },
) {
    // Only this class writes the state; callers observe it through the read-only state.
    private val mutable =
        MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    private val mutex = Mutex()
    private val apk = File(directory, "ota.apk")
    private val partial = File(directory, "ota.apk.part")
    private val metadata = File(directory, "ready.json")
    private val lastCheck = File(directory, "last-check.txt")
    // Becomes true once restoreReady has run or a download has finished; until then
    // prepareDirectory treats leftover temporary files as stale and deletes them.
    private var restored = false
    // The release whose APK and ready.json are on disk and verified, or null; check compares the
    // feed result against it to choose READY over AVAILABLE.
    private var readyRelease: UpdateRelease? = null

    suspend fun check(force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // A second caller does not wait: if any of the three operations holds the lock, this call
        // returns without touching state.
        if (!mutex.tryLock()) return@withContext
        try {
            prepareDirectory()
            // Restoring is skipped while a journey is active and is retried on the next check; an
            // InvalidApk from a broken restore ends this check with update_error_apk_invalid.
            if (!restored && !active()) restoreReady()
            // Files larger than 32 bytes or not holding a number yield null for the previous check
            // time.
            val previous = lastCheck.takeIf { it.isFile && it.length() <= 32L }?.readText()
                ?.toLongOrNull()
            if (!UpdatePolicy.shouldCheck(previous, now(), force)) return@withContext
            mutable.value = mutable.value.copy(phase = UpdatePhase.CHECKING, errorRes = null)
            // The timestamp is written before the feed is fetched, so a fetch that fails still
            // counts as the last check.
            atomicWrite(lastCheck, now().toString().toByteArray())
            val release = UpdatePolicy.parseFeed(
                readFeed(), installed.versionCode, Build.VERSION.SDK_INT, expectedSigningCert
            )
            // A null result means the feed offers nothing usable for this install, so any
            // downloaded APK is discarded and the state returns to its default.
            if (release == null) {
                removeReady()
                mutable.value = UpdateState()
            } else {
                // A release signed with a certificate other than the installed app's is rejected
                // even after parseFeed accepted it.
                if (release.signingCertSha256 != installed.signingCertSha256) {
                    throw UpdateValidationException()
                }
                // Compared with equals: a feed entry matching the verified APK on disk goes
                // straight to READY, any other release is only AVAILABLE.
                if (readyRelease != release) {
                    mutable.value = UpdateState(UpdatePhase.AVAILABLE, release)
                } else {
                    mutable.value = UpdateState(
                        UpdatePhase.READY, release, progress = 100
                    )
                }
            }
        } catch (_: UpdateValidationException) {
            fail(R.string.update_error_invalid_release)
        } catch (_: InvalidApk) {
            fail(R.string.update_error_apk_invalid)
        } catch (_: StorageFailure) {
            fail(R.string.update_error_storage)
        } catch (_: Exception) {
            // A network failure keeps an already verified download installable: the state stays
            // READY and only carries the network error.
            val release = readyRelease
            if (release != null) {
                mutable.value = UpdateState(
                    UpdatePhase.READY, release, 100, R.string.update_error_network
                )
            } else fail(R.string.update_error_network)
        } finally {
            mutex.unlock()
        }
    }

    // Streams release.apkUrl into ota.apk.part, checks size and signature, then moves it to
    // ota.apk and writes ready.json; any failure leaves no partial file behind.
    suspend fun download(): Unit = withContext(Dispatchers.IO) {
        if (!mutex.tryLock()) return@withContext
        try {
            // fail keeps the current release, so download can be retried once the journey ends.
            if (active()) return@withContext fail(R.string.update_error_journey_active)
            val release = mutable.value.release ?: return@withContext
            prepareDirectory()
            // Needs the APK size plus a 16 MiB margin free; for a 40 MiB APK at least 56 MiB must
            // be available.
            if (StatFs(directory.absolutePath).availableBytes < release.sizeBytes + STORAGE_MARGIN) {
                throw StorageFailure()
            }
            mutable.value = UpdateState(UpdatePhase.DOWNLOADING, release)
            var total = 0L
            val connection = connection(URL(release.apkUrl), APK_READ_TIMEOUT)
            try {
                // Redirects are not followed, so a 3xx response lands here too and is treated as
                // an invalid release.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw UpdateValidationException()
                }
                // A Content-Length of -1 (unknown) skips this check; the byte count in the loop
                // still enforces the size.
                if (connection.contentLengthLong >= 0 && connection.contentLengthLong != release.sizeBytes) {
                    throw InvalidApk()
                }
                // A wall-clock limit of 15 minutes for the whole body, separate from the per-read
                // timeout.
                val deadline = System.nanoTime() + DOWNLOAD_DEADLINE_NANOS
                connection.inputStream.use { input ->
                    val stream = try { FileOutputStream(partial) } catch (_: IOException) {
                        throw StorageFailure()
                    }
                    stream.use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Polled before every read, so a journey starting mid-download aborts
                            // it within one buffer.
                            if (active()) throw JourneyStarted()
                            if (System.nanoTime() > deadline) {
                                throw IOException("UPDATE_DOWNLOAD_TIMEOUT")
                            }
                            // One byte past the expected size is requested so oversized bodies are detected.
                            val read = input.read(
                                buffer, 0,
                                minOf(buffer.size.toLong(), release.sizeBytes - total + 1L).toInt()
                            )
                            // End of stream: the file is synced to disk before verification and
                            // the move, so a crash cannot leave a short file renamed as complete.
                            if (read < 0) {
                                try { output.fd.sync() } catch (_: IOException) {
                                    throw StorageFailure()
                                }
                                break
                            }
                            total += read.toLong()
                            // MAX_APK_BYTES (512 MiB) is a hard ceiling whatever sizeBytes the
                            // release claims.
                            if (total > release.sizeBytes || total > UpdatePolicy.MAX_APK_BYTES) {
                                throw InvalidApk()
                            }
                            try { output.write(buffer, 0, read) } catch (_: IOException) {
                                throw StorageFailure()
                            }
                            // Progress is a percentage of the declared size; 250 of 1000 bytes
                            // gives 25, and the size check above keeps it at most 100.
                            val progress = (total * 100 / release.sizeBytes).toInt()
                            mutable.value = mutable.value.copy(progress = progress)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // Verification runs on the partial file, so ota.apk only ever holds an APK that passed
            // the checks.
            verify(partial, release)
            if (active()) throw JourneyStarted()
            // The APK is moved before ready.json is written; if either step fails both are
            // removed, so restoreReady never sees metadata for a missing APK.
            try {
                move(partial, apk)
                atomicWrite(metadata, UpdatePolicy.encode(release))
            } catch (_: IOException) {
                removeReady()
                throw StorageFailure()
            }
            // Marks the on-disk pair as current, so a later check does not re-run restoreReady
            // over this download.
            restored = true
            readyRelease = release
            mutable.value = UpdateState(UpdatePhase.READY, release, progress = 100)
        } catch (_: JourneyStarted) {
            fail(R.string.update_error_journey_active)
        } catch (_: InvalidApk) {
            fail(R.string.update_error_apk_invalid)
        } catch (_: UpdateValidationException) {
            fail(R.string.update_error_invalid_release)
        } catch (_: StorageFailure) {
            fail(R.string.update_error_storage)
        } catch (_: Exception) {
            fail(R.string.update_error_download)
        } finally {
            // Runs on every exit; after a successful move the partial file no longer exists and
            // the delete does nothing.
            partial.delete()
            mutex.unlock()
        }
    }

    // Returns an Intent for the caller to launch, or null with the reason in state; the APK is
    // verified again against the app as installed at this moment.
    suspend fun install(): Intent? = withContext(Dispatchers.IO) {
        if (!mutex.tryLock()) return@withContext null
        try {
            if (active()) return@withContext fail(R.string.update_error_journey_active).let { null }
            prepareDirectory()
            if (!restored) restoreReady()
            val release = mutable.value.release ?: return@withContext null
            // Read fresh rather than using the constructor value, so an update installed meanwhile
            // is seen and the stale APK discarded.
            val current = installedReader()
            if (release.versionCode <= current.versionCode) {
                removeReady()
                mutable.value = UpdateState()
                return@withContext null
            }
            verify(apk, release, current)
            // Without permission to install packages, the returned Intent opens the settings
            // screen for this app's unknown-sources access instead of the installer.
            val intent = if (!context.packageManager.canRequestPackageInstalls()) {
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                )
            } else {
                // The authority is the package name plus ".updates", which must match a
                // FileProvider declared for the app; the read grant and ClipData let the installer
                // open the file.
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.updates", apk
                )
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .also { it.clipData = ClipData.newRawUri("update", uri) }
            }
            // Nothing can handle the Intent, so null is returned rather than an Intent that would
            // fail to start.
            if (intent.resolveActivity(context.packageManager) == null) {
                fail(R.string.update_error_install_unavailable)
                return@withContext null
            }
            // Checked again just before returning, since the verification above can take time.
            if (active()) {
                fail(R.string.update_error_journey_active)
                return@withContext null
            }
            mutable.value = UpdateState(UpdatePhase.READY, release, progress = 100)
            intent
        } catch (_: InvalidApk) {
            removeReady()
            fail(R.string.update_error_apk_invalid)
            null
        } catch (_: StorageFailure) {
            fail(R.string.update_error_storage)
            null
        } catch (_: Exception) {
            fail(R.string.update_error_install_unavailable)
            null
        } finally {
            mutex.unlock()
        }
    }

    // journeyActive is called on the main thread; immediate avoids a dispatch when already there.
    private suspend fun active() = withContext(Dispatchers.Main.immediate) { journeyActive() }

    // Creates the directory or reports StorageFailure; on first use it also deletes temporary
    // files a crash may have left.
    private fun prepareDirectory() {
        if (!directory.isDirectory && !directory.mkdirs()) throw StorageFailure()
        if (!restored) {
            partial.delete()
            File(directory, "ready.json.tmp").delete()
            File(directory, "last-check.txt.tmp").delete()
        }
    }

    // Rebuilds READY from ready.json and ota.apk; any inconsistency deletes both and surfaces as
    // InvalidApk.
    private fun restoreReady() {
        // Set first, so a failed restore is not attempted again by this instance.
        restored = true
        // Without metadata an APK on disk cannot be trusted, so it is deleted.
        if (!metadata.isFile) {
            apk.delete()
            return
        }
        try {
            if (metadata.length() > UpdatePolicy.MAX_FEED_BYTES) {
                throw UpdateValidationException()
            }
            // The saved metadata goes through the same parser and limits as the live feed; a null
            // result discards the files and leaves the state untouched.
            val release = UpdatePolicy.parseFeed(
                metadata.readBytes(), installed.versionCode, Build.VERSION.SDK_INT,
                expectedSigningCert
            ) ?: return removeReady()
            verify(apk, release)
            readyRelease = release
            mutable.value = UpdateState(
                UpdatePhase.READY, release, progress = 100
            )
        } catch (_: Exception) {
            removeReady()
            throw InvalidApk()
        }
    }

    // Any failure from either check is reported as InvalidApk, so callers handle one exception
    // type.
    private fun verify(file: File, release: UpdateRelease, current: InstalledApp = installed) {
        try {
            UpdatePolicy.validateDownload(file, release)
            ApkVerifier.verify(context, file, release, current)
        } catch (_: Exception) {
            throw InvalidApk()
        }
    }

    // Reads the fixed feed URL into memory under a size cap, a 20-second overall deadline and the
    // 8-second read timeout.
    private fun readFeed(): ByteArray {
        val connection = connection(URL(UpdatePolicy.FIXED_FEED_URL), FEED_READ_TIMEOUT)
        try {
            // A redirect is treated as an invalid release rather than as a network outage.
            if (connection.responseCode in 300..399) throw UpdateValidationException()
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("UPDATE_FEED_UNAVAILABLE")
            }
            // A declared length over the cap fails before any body is read; bodies without a
            // length are still capped in the loop.
            if (connection.contentLengthLong > UpdatePolicy.MAX_FEED_BYTES) {
                throw UpdateValidationException()
            }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4 * 1024)
                val deadline = System.nanoTime() + FEED_DEADLINE_NANOS
                while (System.nanoTime() <= deadline) {
                    val read = input.read(
                        buffer, 0, minOf(buffer.size, 65_537 - output.size())
                    )
                    if (read < 0) return output.toByteArray()
                    // Checked before writing, so the buffer never holds more than MAX_FEED_BYTES.
                    if (output.size() + read > UpdatePolicy.MAX_FEED_BYTES) {
                        throw UpdateValidationException()
                    }
                    output.write(buffer, 0, read)
                }
                throw IOException("UPDATE_FEED_TIMEOUT")
            }
        } finally {
            connection.disconnect()
        }
    }

    // Every request shares these settings; redirects are disabled so only the given URL is
    // contacted.
    private fun connection(url: URL, readTimeout: Int): HttpURLConnection =
        connectionFactory(url).also {
            it.instanceFollowRedirects = false
            it.connectTimeout = CONNECT_TIMEOUT
            it.readTimeout = readTimeout
            it.useCaches = false
            it.requestMethod = "GET"
            // Asks for an unencoded body, so the bytes read and Content-Length describe the file
            // itself.
            it.setRequestProperty("Accept-Encoding", "identity")
        }

    // Only phase and error change; the release and progress stay, so the UI can still offer a
    // retry.
    private fun fail(error: Int) {
        mutable.value = mutable.value.copy(phase = UpdatePhase.ERROR, errorRes = error)
    }

    // Clears the files and the remembered release but not the published state; callers set that
    // themselves.
    private fun removeReady() {
        apk.delete()
        metadata.delete()
        readyRelease = null
    }

    // Writes to "<name>.tmp", syncs it and moves it over the target, so readers see the old or the
    // new content, never a partial write; the temporary names match those prepareDirectory
    // removes.
    private fun atomicWrite(target: File, bytes: ByteArray) {
        val temporary = File(directory, "${target.name}.tmp")
        try {
            temporary.outputStream().use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            move(temporary, target)
        } catch (_: IOException) {
            temporary.delete(); throw StorageFailure()
        }
    }

    // ATOMIC_MOVE requires source and target on the same file system, which holds because both
    // live in the updates directory.
    private fun move(source: File, target: File) {
        Files.move(
            source.toPath(), target.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING
        )
    }

    // Private markers that map failures to the message chosen in each catch block; they never
    // leave this class.
    private class InvalidApk : Exception()
    private class JourneyStarted : Exception()
    private class StorageFailure : Exception()

    companion object {
        private const val CONNECT_TIMEOUT = 5_000
        private const val FEED_READ_TIMEOUT = 8_000
        private const val APK_READ_TIMEOUT = 15_000
        private const val FEED_DEADLINE_NANOS = 20_000_000_000L
        /**
         * 15 × 60 × 10⁹ ns = 900 s, i.e. 15 minutes; FEED_DEADLINE_NANOS above is 20 s.
         */
        private const val DOWNLOAD_DEADLINE_NANOS = 15 * 60_000_000_000L
        /**
         * 16 MiB kept free beyond the APK size before a download starts.
         */
        private const val STORAGE_MARGIN = 16L * 1024 * 1024
    }
}
