/*
 * Storage failure carrying a string resource id for the message to show.
 */
package br.com.fenrenex.drive.camera

class EvidenceStoreException(val messageResource: Int) : IllegalStateException("EVIDENCE_STORAGE_ERROR")
