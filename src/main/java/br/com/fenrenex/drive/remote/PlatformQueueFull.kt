/*
 * Signals that enqueue hit the outbox's row or byte cap.
 */
package br.com.fenrenex.drive.remote

internal class PlatformQueueFull : Exception()
