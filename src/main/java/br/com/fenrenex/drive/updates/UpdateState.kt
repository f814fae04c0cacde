/*
 * The defaults give an idle state with no release, zero progress and no error.
 */
package br.com.fenrenex.drive.updates

data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: UpdateRelease? = null,
    val progress: Int = 0,
    val errorRes: Int? = null
)
