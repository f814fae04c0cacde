/*
 * Forwards to PlatformPairingClient.generateCode as an internal suspending extension that returns
 * its result unchanged.
 */
package br.com.fenrenex.drive.remote

internal suspend fun PlatformPairingClient.generateCodeStep() = generateCode()
