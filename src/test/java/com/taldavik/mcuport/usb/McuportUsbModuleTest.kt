package com.taldavik.mcuport.usb

import android.util.Base64

import com.taldavik.mcuport.UsbHostExample

import expo.modules.kotlin.exception.CodedException

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.device.Board
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class McuportUsbModuleTest {

    private lateinit var board: Board
    /**
     * Built lazily on the first call, so the board that plug() puts on the phone is already there
     * when the module loads.
     */
    private val module by lazy { UsbHostExample.load().getValue("McuportUsb") }

    private fun call(function: String, vararg args: Any?) = UsbHostExample.call(module, function, args.toList())

    /**
     * Passes only if the block throws a CodedException with code ERR_MCUPORT_USB whose message
     * contains this text.
     */
    private fun rejects(message: String, block: () -> Unit) {
        val e = assertThrows(CodedException::class.java, block)
        assertEquals("ERR_MCUPORT_USB", e.code)
        assertTrue(e.message, e.message!!.contains(message))
    }

    @Before
    fun plug() {
        Phone.setUp(usbHost = true)
        board = Phone.plug("/dev/bus/usb/001/002", 0x303a, 0x1001, "Espressif", "ESP32-S3", Phone.cdcAcm())
    }

    /**
     * Grants access to board 1002 and claims its interface 0, returning the new handle; a test's
     * first open gets handle 1.
     */
    private fun granted(): Int {
        assertEquals(true, call("requestPermission", 1002))
        return call("open", 1002, 0) as Int
    }

    @Test
    fun hasUsbHostFollowsThePhone() {
        assertEquals(true, call("hasUsbHost"))
        // Turning the feature off after loading changes the answer, so hasUsbHost is read anew on
        // each call.
        Phone.setUp(usbHost = false)
        assertEquals(false, call("hasUsbHost"))
    }

    @Test
    fun listDevicesDescribesEachBoard() {
        val d = (call("listDevices") as List<*>).single() as Map<*, *>
        assertEquals(
            listOf(1002, 0x303a, 0x1001, "ESP32-S3", false),
            listOf(d["deviceId"], d["vendorId"], d["productId"], d["productName"], d["hasPermission"]),
        )
        // The two interfaces of Phone.cdcAcm: communications (class 2, subclass 2, protocol 1) and
        // data (class 10).
        assertEquals(
            listOf(
                mapOf("number" to 0, "alternate" to 0, "class" to 2, "subclass" to 2, "protocol" to 1),
                mapOf("number" to 1, "alternate" to 0, "class" to 10, "subclass" to 0, "protocol" to 0),
            ),
            d["interfaces"],
        )
    }

    @Test
    fun requestPermissionTakesTheDialogsAnswer() {
        board.deniesAccess = true
        assertEquals(false, call("requestPermission", 1002))
        board.deniesAccess = false
        assertEquals(true, call("requestPermission", 1002))
        // Already granted: resolved at once, with no dialog shown.
        val answers = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        // The denial and the grant each left one broadcast intent.
        assertEquals(2, answers.size)
        assertEquals(true, call("requestPermission", 1002))
        assertEquals(2, answers.size)
        rejects("no longer plugged in") { call("requestPermission", 1003) }
    }

    @Test
    fun openClaimsAnInterfaceUnderANewHandle() {
        rejects("not given access") { call("open", 1002, 0) }
        assertEquals(1, granted())
        assertEquals(2, call("open", 1002, 1))
        // Handles count up per open, so interface 1 gets 2; the failed open of interface 5 leaves
        // the open connections at 2.
        rejects("no interface 5") { call("open", 1002, 5) }
        assertEquals(2, board.openConnections)
    }

    @Test
    fun rawDescriptorsAreTheBoards() {
        val bytes = Base64.decode(call("rawDescriptors", granted()) as String, Base64.NO_WRAP)
        assertArrayEquals(board.descriptors(), bytes)
        // Device (18), configuration (9), two interfaces (9 each) and three endpoints (7 each).
        assertEquals(66, bytes.size)
        // Bytes 8 to 11 of the device descriptor are vendor 0x303a and product 0x1001, low byte
        // first.
        assertEquals(listOf(0x3a, 0x30, 0x01, 0x10), bytes.slice(8..11).map { it.toInt() and 0xff })
        rejects("no open board with handle 9") { call("rawDescriptors", 9) }
    }

    @Test
    fun controlTransfersReachTheClaimedInterface() {
        val handle = granted()
        // SET_LINE_CODING data: 115200 baud as 0x0001C200 low byte first, then stop-bits code 0,
        // parity 0 and 8 data bits.
        val coding = byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0x00, 0x00, 0x08)
        val encoded = Base64.encodeToString(coding, Base64.NO_WRAP)
        assertEquals(7, call("controlOut", handle, 0x20, 0, encoded))
        assertArrayEquals(coding, board.lineCoding)
        // Asked for 64, the board sends its 7.
        assertEquals(encoded, call("controlIn", handle, 0x21, 0, 64))
        // Value 3 sets DTR (bit 0) and RTS (bit 1); the call has no data stage.
        call("controlOut", handle, 0x22, 3, "")
        assertEquals(3, board.lineState)
    }

    @Test
    fun stalledOrUnknownTransfersReject() {
        val handle = granted()
        // The board answers -1 to request 0x99, and the rejection names it in decimal, 153.
        rejects("request 153") { call("controlOut", handle, 0x99, 0, "AA==") }
        rejects("request 153") { call("controlIn", handle, 0x99, 0, 8) }
        rejects("handle 7") { call("controlOut", 7, 0x20, 0, "") }
    }

    @Test
    fun closeAndTeardownCloseTheBoard() {
        val handle = granted()
        assertEquals(true, call("close", handle))
        // A second close of the same handle answers false.
        assertEquals(false, call("close", handle))
        assertEquals(0, board.openConnections)
        granted()
        granted()
        // Teardown closes both connections still open.
        module.destroy()
        assertEquals(0, board.openConnections)
    }
}
