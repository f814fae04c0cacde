/*
 * Lists whether dedicated mode is off, pinned or locked.
 */
package br.com.fenrenex.drive.dedicated

enum class DedicatedMode { OFF, PINNED, LOCKED }
