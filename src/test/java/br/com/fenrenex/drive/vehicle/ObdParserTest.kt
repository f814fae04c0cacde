/*
 * Checks ObdParser's decoding of mode-01 answers and supported-PID bitmaps, including noise before
 * the frame, NO DATA and truncated frames.
 */
package br.com.fenrenex.drive.vehicle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ObdParserTest {
    @Test
    fun decodesModeOneValues() {
        assertEquals(1726.0, ObdParser.value(0x0C, "41 0C 1A F8\r\r")!!, 0.0)
        assertEquals(90.0, ObdParser.value(0x05, "SEARCHING...\r41 05 82")!!, 0.0)
        assertEquals(100.0, ObdParser.value(0x2F, "41 2F FF")!!, 0.0)
        assertNull(ObdParser.value(0x0D, "NO DATA"))
        assertNull(ObdParser.value(0x0C, "41 0C 1A"))
    }

    @Test
    fun readsSupportedPidBitmaps() {
        // The bytes 88 18 00 01 set bits for PIDs 01, 05, 0C and 0D, plus the last bit, which
        // marks the next range at 20.
        assertEquals(setOf(0x01, 0x05, 0x0C, 0x0D, 0x20), ObdParser.supportedPids(0x00, "41 00 88 18 00 01"))
        assertEquals(setOf(0x2F), ObdParser.supportedPids(0x20, "41 20 00 02 00 00"))
        assertNull(ObdParser.supportedPids(0x00, "UNABLE TO CONNECT"))
    }
}
