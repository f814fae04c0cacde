/*
 * Wraps PlatformClient.flushMedia in a private suspending extension that returns its result
 * unchanged.
 */
package br.com.fenrenex.drive.remote

private suspend fun PlatformClient.flushMediaStep() = flushMedia()
