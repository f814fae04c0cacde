/*
 * Holds one detection's normalised frame bounds with one category's score.
 */
package br.com.fenrenex.drive.camera

data class CabinObjectBox(val bounds: FrameRect, val confidence: Float)
