// Stand-in for a device: the phone's USB host, the system's permission dialog and the boards
// plugged into it, as Robolectric shadows (registered in src/test/resources/robolectric.properties).
// A board answers as a CDC-ACM board does, from what it is sent.
package stubs.device

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

import java.io.ByteArrayOutputStream

object Phone {
  private val boards = HashMap<String, Board>()

  private val usb
    get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

  fun setUp(usbHost: Boolean) {
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
      .setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost)
  }

  /** Plugs in a board at /dev/bus/usb/BBB/DDD, with one configuration of these interfaces. */
  fun plug(
    name: String,
    vendorId: Int,
    productId: Int,
    manufacturerName: String,
    productName: String,
    interfaces: List<UsbInterface>
  ): Board {
    val configuration = UsbConfiguration(1, null, 0x80, 100)
    configuration.setInterfaces(interfaces.toTypedArray())
    val device = UsbDevice.Builder(
      name, vendorId, productId, 0, 0, 0, manufacturerName, productName, "1.00",
      arrayOf(configuration), null, false, false, false, false, false
    ).build(IUsbSerialReader.Default())
    shadowOf(usb).addOrUpdateUsbDevice(device, false)
    return Board(device).also { boards[name] = it }
  }

  /** A communications interface (class 2) and a data interface (class 10) with bulk IN and OUT. */
  fun cdcAcm(): List<UsbInterface> = listOf(
    UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1).apply {
      setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)))
    },
    UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0).apply {
      setEndpoints(arrayOf(
        UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
      ))
    }
  )

  /** A board with no CDC interface: one HID interface with an interrupt IN endpoint. */
  fun hid(): List<UsbInterface> = listOf(
    UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0).apply {
      setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)))
    }
  )

  fun board(device: UsbDevice): Board = boards.getValue(device.deviceName)
}

/** What a plugged board keeps, and how it answers transfers. */
class Board(val device: UsbDevice) {
  /** The user's answer in the permission dialog. */
  var deniesAccess = false
  /** The 7 bytes of the last SET_LINE_CODING. */
  var lineCoding = ByteArray(7)
  /** From SET_CONTROL_LINE_STATE: DTR is bit 0, RTS bit 1. */
  var lineState = 0
  /** Bytes sent out that come back on bulk IN, and the length of each bulk OUT. */
  val waiting = ArrayDeque<Byte>()
  val bulkOuts = mutableListOf<Int>()
  var openConnections = 0

  private val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }

  /** Class requests go to the communications interface, else to the data interface. */
  private val classInterface = (interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
    ?: interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA })?.id

  fun control(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int): Int {
    if (index != classInterface) return -1
    return when {
      type == 0x21 && request == 0x20 && length == 7 -> {
        lineCoding = buffer!!.copyOfRange(offset, offset + 7)
        7
      }
      type == 0xA1 && request == 0x21 -> {
        val n = minOf(length, 7)
        lineCoding.copyInto(buffer!!, offset, 0, n)
        n
      }
      type == 0x21 && request == 0x22 -> {
        lineState = value and 0x3
        0
      }
      else -> -1
    }
  }

  fun bulk(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int): Int {
    if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
      for (i in offset until offset + length) waiting.addLast(buffer[i])
      bulkOuts += length
      return length
    }
    // Nothing waiting: the transfer times out.
    if (waiting.isEmpty()) return -1
    val n = minOf(length, waiting.size)
    repeat(n) { buffer[offset + it] = waiting.removeFirst() }
    return n
  }

  /** The standard device, configuration, interface and endpoint descriptors. */
  fun descriptors(): ByteArray {
    val out = ByteArrayOutputStream()
    fun put(vararg bytes: Int) = bytes.forEach { out.write(it and 0xff) }
    val (major, minor) = device.version.split(".").map { it.toInt(16) }
    put(18, 1, 0x00, 0x02, device.deviceClass, device.deviceSubclass, device.deviceProtocol, 64)
    put(device.vendorId, device.vendorId shr 8, device.productId, device.productId shr 8, minor, major)
    put(0, 0, 0, device.configurationCount)
    for (c in 0 until device.configurationCount) {
      val config = device.getConfiguration(c)
      val ifaces = (0 until config.interfaceCount).map { config.getInterface(it) }
      val total = 9 + ifaces.sumOf { 9 + 7 * it.endpointCount }
      val attributes = 0x80 or (if (config.isSelfPowered) 0x40 else 0) or (if (config.isRemoteWakeup) 0x20 else 0)
      put(9, 2, total, total shr 8, ifaces.distinctBy { it.id }.size, config.id, 0, attributes, config.maxPower / 2)
      for (iface in ifaces) {
        put(9, 4, iface.id, iface.alternateSetting, iface.endpointCount, iface.interfaceClass)
        put(iface.interfaceSubclass, iface.interfaceProtocol, 0)
        for (e in 0 until iface.endpointCount) {
          val ep = iface.getEndpoint(e)
          put(7, 5, ep.address, ep.attributes, ep.maxPacketSize, ep.maxPacketSize shr 8, ep.interval)
        }
      }
    }
    return out.toByteArray()
  }
}

/** The phone's UsbManager, with the system's permission dialog. */
@Implements(UsbManager::class)
class UsbManagerStandIn : ShadowUsbManager() {
  /** Answers as the user would: grant, unless the board is set to deny. */
  @Implementation
  protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
    val granted = !Phone.board(device).deniesAccess
    if (granted) grantPermission(device)
    val answer = Intent()
      .putExtra(UsbManager.EXTRA_DEVICE, device)
      .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
    pi.send(RuntimeEnvironment.getApplication(), 0, answer)
  }

  @Implementation
  override fun openDevice(device: UsbDevice): UsbDeviceConnection =
    super.openDevice(device).also { Phone.board(device).openConnections++ }
}

/** Device ids as Android gives them: bus × 1000 + device number, from /dev/bus/usb/BBB/DDD. */
@Implements(UsbDevice::class)
class UsbDeviceStandIn {
  companion object {
    @JvmStatic
    @Implementation
    fun getDeviceId(name: String): Int {
      val parts = name.split("/")
      return parts[parts.size - 2].toInt() * 1000 + parts.last().toInt()
    }
  }
}

/** The board's side of a connection. */
@Implements(UsbDeviceConnection::class)
class BoardConnection {
  @RealObject
  private lateinit var connection: UsbDeviceConnection
  private var open = true

  private val board
    get() = Phone.board(ReflectionHelpers.getField(connection, "mDevice"))

  @Implementation
  protected fun claimInterface(iface: UsbInterface, force: Boolean) = true

  @Implementation
  protected fun releaseInterface(iface: UsbInterface) = true

  @Implementation
  protected fun getRawDescriptors(): ByteArray = board.descriptors()

  @Implementation
  protected fun controlTransfer(
    type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int
  ): Int = board.control(type, request, value, index, buffer, offset, length)

  @Implementation
  protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int =
    board.bulk(endpoint, buffer, offset, length)

  @Implementation
  protected fun close() {
    if (open) board.openConnections--
    open = false
  }
}
