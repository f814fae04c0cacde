/*
 * The one failure type for every feed and download check, always with the message INVALID_UPDATE.
 */
package br.com.fenrenex.drive.updates

class UpdateValidationException : Exception("INVALID_UPDATE")
