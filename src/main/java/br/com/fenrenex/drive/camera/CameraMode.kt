/*
 * Camera modes that key pending frame requests and snapshot lookups.
 */
package br.com.fenrenex.drive.camera

enum class CameraMode { ROAD, CABIN, DUAL }
