package br.com.fenrenex.drive.ui

import br.com.fenrenex.drive.remote.PlatformPairingClient
import kotlinx.coroutines.CoroutineScope

/** Polls the pairing client until it is done. */
internal suspend fun CoroutineScope.runPairingPoll(pairing: PlatformPairingClient) = pairing.pollUntilDone()
