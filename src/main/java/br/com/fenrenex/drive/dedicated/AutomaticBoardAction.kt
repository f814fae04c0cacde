/*
 * Lists the three outcomes that AutomaticBoardEntry.next can hand back to its caller.
 */
package br.com.fenrenex.drive.dedicated

enum class AutomaticBoardAction { NONE, SET_UP_PIN, ACTIVATE }
