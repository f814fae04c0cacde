/*
 * Holds one tracker result: averaged eye-open probability, closure duration and warning flag.
 */
package br.com.fenrenex.drive.camera

data class EyeClosureState(
    val eyesOpenProbability: Float? = null,
    val closedForMs: Long = 0L,
    val warning: Boolean = false,
)
