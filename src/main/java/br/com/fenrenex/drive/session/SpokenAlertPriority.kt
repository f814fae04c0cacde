/*
 * Declared order ranks DRIVER above DRIVING when priorities are compared.
 */
package br.com.fenrenex.drive.session

enum class SpokenAlertPriority { DRIVING, DRIVER }
