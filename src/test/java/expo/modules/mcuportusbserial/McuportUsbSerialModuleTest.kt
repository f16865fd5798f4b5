package expo.modules.mcuportusbserial

import android.util.Base64

import com.taldavik.mcuport.UsbHostExample

import expo.modules.kotlin.exception.CodedException

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import stubs.device.Board
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class McuportUsbSerialModuleTest {

  private lateinit var board: Board
  private lateinit var keypad: Board
  private val module by lazy { UsbHostExample.load().getValue("McuportUsbSerial") }

  private fun call(function: String, vararg args: Any?) = UsbHostExample.call(module, function, args.toList())

  private fun rejects(code: String, block: () -> Unit) =
    assertEquals(code, assertThrows(CodedException::class.java, block).code)

  private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  @Before
  fun plug() {
    Phone.setUp(usbHost = true)
    board = Phone.plug("/dev/bus/usb/001/002", 0x303a, 0x1001, "Espressif", "ESP32-S3", Phone.cdcAcm())
    keypad = Phone.plug("/dev/bus/usb/002/007", 0x1234, 0x5678, "Generic", "USB keypad", Phone.hid())
  }

  /**
   * Grants access to board 1002 and opens it at 115200 baud, returning the port handle.
   */
  private fun opened(): Int {
    assertEquals(true, call("requestPermission", 1002))
    return (call("openPort", 1002, 115200) as Map<*, *>)["handle"] as Int
  }

  @Test
  fun hasUsbHostFollowsThePhone() {
    assertEquals(true, module.constants["hasUsbHost"])
    Phone.setUp(usbHost = false)
    // hasUsbHost is a constant fixed when the definition is built, so only a freshly loaded module
    // sees the change.
    assertEquals(false, UsbHostExample.load().getValue("McuportUsbSerial").constants["hasUsbHost"])
  }

  @Test
  fun listDevicesTellsSerialBoardsApart() {
    val devices = (call("listDevices") as List<*>).map { it as Map<*, *> }.associateBy { it["deviceId"] }
    val esp = devices.getValue(1002)
    assertEquals("/dev/bus/usb/001/002", esp["deviceName"])
    assertEquals(
      listOf(0x303a, 0x1001, "ESP32-S3", "Espressif"),
      listOf(esp["vendorId"], esp["productId"], esp["productName"], esp["manufacturerName"])
    )
    assertNull(esp["serialNumber"])
    assertEquals(false, esp["hasPermission"])
    assertEquals(true, esp["looksLikeSerial"])
    // Device 2007 is the keypad at /dev/bus/usb/002/007, which has only a HID interface.
    assertEquals(false, devices.getValue(2007)["looksLikeSerial"])
  }

  @Test
  fun requestPermissionTakesTheDialogsAnswer() {
    board.deniesAccess = true
    assertEquals(false, call("requestPermission", 1002))
    board.deniesAccess = false
    assertEquals(true, call("requestPermission", 1002))
    rejects("mcuport_usb_gone") { call("requestPermission", 1004) }
  }

  @Test
  fun openPortSetsTheLineUp() {
    rejects("mcuport_usb_no_permission") { call("openPort", 1002, 115200) }
    assertEquals(true, call("requestPermission", 1002))
    assertEquals(mapOf("handle" to 1, "vendorId" to 0x303a, "productId" to 0x1001), call("openPort", 1002, 115200))
    // 115200 baud is 0x0001C200, low byte first, followed by stop-bits code 0, parity 0 and 8 data
    // bits; line state 0 leaves DTR and RTS low.
    assertArrayEquals(byteArrayOf(0x00, 0xC2.toByte(), 0x01, 0x00, 0x00, 0x00, 0x08), board.lineCoding)
    assertEquals(0, board.lineState)
  }

  @Test
  fun openPortClosesABoardWithoutCdc() {
    assertEquals(true, call("requestPermission", 2007))
    rejects("mcuport_usb_not_serial") { call("openPort", 2007, 9600) }
    // The failed open leaves no connection to the keypad open.
    assertEquals(0, keypad.openConnections)
  }

  @Test
  fun writeGoesOutInChunksAndReadsBack() {
    val handle = opened()
    val bytes = ByteArray(1000) { it.toByte() }
    assertEquals(1000, call("writePort", handle, encode(bytes)))
    // The 1000 bytes go out as one 512-byte transfer, then the remaining 488.
    assertEquals(listOf(512, 488), board.bulkOuts)
    // At most eight 64-byte packets a read.
    assertEquals(encode(bytes.copyOf(512)), call("readPort", handle, 100))
    assertEquals(encode(bytes.copyOfRange(512, 1000)), call("readPort", handle, 100))
    // With nothing waiting, the board's bulk IN returns -1, and the read gives an empty string.
    assertEquals("", call("readPort", handle, 100))
  }

  @Test
  fun controlLinesAndBaudRateReachTheBoard() {
    val handle = opened()
    call("setControlLines", handle, false, true)
    // DTR off and RTS on sets only bit 1, giving 2.
    assertEquals(2, board.lineState)
    call("setBaudRate", handle, 9600)
    // 9600 is 0x2580, sent low byte first, and the other five bytes match those set at open.
    assertArrayEquals(byteArrayOf(0x80.toByte(), 0x25, 0x00, 0x00, 0x00, 0x00, 0x08), board.lineCoding)
  }

  @Test
  fun closedPortsAreGone() {
    val handle = opened()
    assertNull(call("closePort", handle))
    assertEquals(0, board.openConnections)
    rejects("mcuport_usb_closed") { call("readPort", handle, 100) }
    // Handle 42 was never opened, so writing rejects as closed, while closing it below does not
    // throw.
    rejects("mcuport_usb_closed") { call("writePort", 42, "AA==") }
    call("closePort", 42)
    opened()
    opened()
    // Teardown closes both ports opened above.
    module.destroy()
    assertEquals(0, board.openConnections)
  }
}
