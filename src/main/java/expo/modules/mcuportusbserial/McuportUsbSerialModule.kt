package expo.modules.mcuportusbserial

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * USB-to-serial access for MCUPort, via Android's `android.hardware.usb` host API.
 *
 * Only CDC-ACM devices are supported: a device is usable when it has a data interface with a bulk
 * IN and a bulk OUT endpoint, optionally paired with a communications (control) interface.
 */
class McuportUsbSerialModule : Module() {

  /** A single CDC-ACM interface pair, the part of a composite device we can actually talk to. */
  private class Endpoints(
    val control: UsbInterface?,
    val data: UsbInterface,
    val read: UsbEndpoint,
    val write: UsbEndpoint
  )

  private class Port(
    val device: UsbDevice,
    val connection: UsbDeviceConnection,
    val controlInterface: UsbInterface?,
    val dataInterface: UsbInterface,
    val read: UsbEndpoint,
    val write: UsbEndpoint
  ) {
    /**
     * openPort overwrites this value before the handle is returned.
     */
    var baudRate = 115200
    var dtr = false
    var rts = false
  }

  /** Source of handles for opened ports, and the ports open under each handle. */
  private val ids = AtomicInteger(1)
  // Concurrent, as the sync functions and the async read and write run on different threads.
  private val open = ConcurrentHashMap<Int, Port>()

  /**
   * Throwing here gives every caller a coded error instead of a null context.
   */
  private val context
    get() = appContext.reactContext ?: throw CodedException(
      "mcuport_usb_no_context",
      "No Android context",
      null
    )

  private val usb
    get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

  override fun definition() = ModuleDefinition {
    Name("McuportUsbSerial")

    Constants(
      "hasUsbHost" to context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
    )

    Function("listDevices") {
      usb.deviceList.values.map { device ->
        mapOf(
          "deviceId" to device.deviceId,
          "deviceName" to device.deviceName,
          "vendorId" to device.vendorId,
          "productId" to device.productId,
          "productName" to device.productName,
          "manufacturerName" to device.manufacturerName,
          // Always reported as null; `hasPermission` tells whether the device is accessible.
          "serialNumber" to null,
          "hasPermission" to usb.hasPermission(device),
          "looksLikeSerial" to looksLikeSerial(device)
        )
      }
    }

    // Resolves once the permission broadcast arrives, with whether access was granted.
    AsyncFunction("requestPermission") { deviceId: Int, promise: Promise ->
      val device = findDevice(deviceId)

      // When access is already granted, the promise resolves at once and no broadcast is awaited.
      if (usb.hasPermission(device)) {
        promise.resolve(true)
        return@AsyncFunction
      }

      // Each device gets its own action string, so concurrent requests for different devices reach
      // separate receivers.
      val action = ACTION_PERMISSION + "." + device.deviceId
      val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
          // The receiver may already have been unregistered.
          try {
            // Unregistering on the first broadcast means each request resolves its promise once.
            context.unregisterReceiver(this)
          } catch (_: IllegalArgumentException) {
          }
          promise.resolve(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        }
      }

      val filter = IntentFilter(action)
      // From API 33 the receiver is registered as not exported. The explicit-package intent still
      // reaches it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        context.registerReceiver(receiver, filter)
      }

      // The pending intent is mutable so the system can add EXTRA_PERMISSION_GRANTED to it.
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      // Using deviceId as the request code keeps pending intents for different devices distinct.
      // The explicit package limits delivery to this app.
      val pending = PendingIntent.getBroadcast(
        context,
        device.deviceId,
        Intent(action).setPackage(context.packageName),
        flags
      )

      usb.requestPermission(device, pending)
    }

    Function("openPort") { deviceId: Int, baudRate: Int ->
      val device = findDevice(deviceId)

      if (!usb.hasPermission(device)) {
        throw CodedException(
          "mcuport_usb_no_permission",
          "MCUPort has no permission for this USB device yet",
          null
        )
      }

      val connection = usb.openDevice(device)
        ?: throw CodedException(
          "mcuport_usb_open_failed",
          "Android refused to open this USB device",
          null
        )

      val endpoints = findCdcEndpoints(device)
      // The connection is closed before throwing, so a non-serial device is not left open.
      if (endpoints == null) {
        connection.close()
        throw CodedException(
          "mcuport_usb_not_serial",
          "This device has no USB serial (CDC) interface MCUPort can use",
          null
        )
      }

      // force=true detaches a kernel driver that holds the interface.
      endpoints.control?.let { connection.claimInterface(it, true) }
      // Only the data interface must be claimed; a failed claim on the control interface is not
      // treated as an error.
      if (!connection.claimInterface(endpoints.data, true)) {
        connection.close()
        throw CodedException(
          "mcuport_usb_claim_failed",
          "Another app or driver already holds this USB device",
          null
        )
      }

      val port = Port(
        device,
        connection,
        endpoints.control,
        endpoints.data,
        endpoints.read,
        endpoints.write
      )

      // The line coding and DTR/RTS are set before the handle is published, so a new port always
      // starts with both lines deasserted.
      setLineCoding(port, baudRate)
      setControlLines(port, dtr = false, rts = false)

      // Handles start at 1 and are not reused while this module instance lives.
      val handle = ids.getAndIncrement()
      open[handle] = port

      mapOf("handle" to handle, "vendorId" to device.vendorId, "productId" to device.productId)
    }

    AsyncFunction("writePort") { handle: Int, data: String ->
      val port = port(handle)
      // An empty string decodes to zero bytes, so the loop is skipped and 0 is returned.
      val bytes = Base64.decode(data, Base64.NO_WRAP)

      var written = 0
      while (written < bytes.size) {
        // Send at most eight packets' worth per bulkTransfer call.
        val chunk = minOf(port.write.maxPacketSize * 8, bytes.size - written)
        // This uses the offset overload, so each call sends the next slice of the same array
        // without copying. With a 64-byte max packet, 1000 bytes go out as 512, then 488.
        val sent = port.connection.bulkTransfer(
          port.write,
          bytes,
          written,
          chunk,
          WRITE_TIMEOUT_MS
        )
        // A zero or negative count aborts the whole write; bytes already sent stay sent.
        if (sent <= 0) {
          throw CodedException(
            "mcuport_usb_write_failed",
            "The USB write failed after $written bytes",
            null
          )
        }
        written += sent
      }

      written
    }

    // A timeout or an empty read yields an empty string.
    AsyncFunction("readPort") { handle: Int, timeoutMs: Int ->
      val port = port(handle)
      // The buffer holds eight packets, e.g. 512 bytes for a 64-byte endpoint; longer data needs
      // further reads.
      val buffer = ByteArray(port.read.maxPacketSize * 8)

      // bulkTransfer returns a negative count on timeout or failure, so both cases fall into the
      // empty result below.
      val read = port.connection.bulkTransfer(port.read, buffer, buffer.size, timeoutMs)
      if (read <= 0) {
        return@AsyncFunction ""
      }

      Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)
    }

    Function("setControlLines") { handle: Int, dtr: Boolean, rts: Boolean ->
      setControlLines(port(handle), dtr = dtr, rts = rts)
    }

    Function("setBaudRate") { handle: Int, baudRate: Int ->
      setLineCoding(port(handle), baudRate)
    }

    Function("closePort") { handle: Int ->
      open.remove(handle)?.let { port ->
        try {
          // Release errors are swallowed so the connection is still closed below.
          port.controlInterface?.let { port.connection.releaseInterface(it) }
          port.connection.releaseInterface(port.dataInterface)
        } catch (_: Exception) {
        }
        port.connection.close()
      }
      null
    }

    OnDestroy {
      // Close every port still open when the module goes away.
      open.keys.toList().forEach { handle ->
        open.remove(handle)?.connection?.close()
      }
    }
  }

  /**
   * Unknown and already-closed handles both raise mcuport_usb_closed.
   */
  private fun port(handle: Int): Port =
    open[handle] ?: throw CodedException(
      "mcuport_usb_closed",
      "That USB port is not open",
      null
    )

  private fun findDevice(deviceId: Int): UsbDevice {
    // A device that has been unplugged no longer appears in deviceList.
    return usb.deviceList.values.firstOrNull { it.deviceId == deviceId }
      ?: throw CodedException(
        "mcuport_usb_gone",
        "That board is no longer plugged in",
        null
      )
  }

  /** Whether this device has any CDC serial interface at all, whether or not we were granted it. */
  private fun looksLikeSerial(device: UsbDevice): Boolean = findCdcEndpoints(device) != null

  /**
   * CDC is delivered as a pair: a communications (control) interface for class requests, and a
   * data interface with the bulk endpoints that carry the bytes. The data interface is required;
   * the control interface may be absent.
   */
  private fun findCdcEndpoints(device: UsbDevice): Endpoints? {
    var control: UsbInterface? = null

    for (i in 0 until device.interfaceCount) {
      val iface = device.getInterface(i)
      // If there are several communications interfaces, the last one found is kept.
      if (iface.interfaceClass == UsbConstants.USB_CLASS_COMM) {
        control = iface
      }
    }

    // The first non-communications interface with a bulk IN and a bulk OUT endpoint is the data one.
    for (i in 0 until device.interfaceCount) {
      val iface = device.getInterface(i)
      if (iface.interfaceClass == UsbConstants.USB_CLASS_COMM) {
        continue
      }

      var read: UsbEndpoint? = null
      var write: UsbEndpoint? = null
      for (e in 0 until iface.endpointCount) {
        val endpoint = iface.getEndpoint(e)
        // Interrupt and isochronous endpoints are skipped.
        if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue

        // Only the first bulk IN and the first bulk OUT endpoint of an interface are used.
        if (endpoint.direction == UsbConstants.USB_DIR_IN && read == null) {
          read = endpoint
        } else if (endpoint.direction == UsbConstants.USB_DIR_OUT && write == null) {
          write = endpoint
        }
      }

      if (read != null && write != null) {
        return Endpoints(control, iface, read, write)
      }
    }

    return null
  }

  /**
   * SET_LINE_CODING (CDC class request 0x20): baud rate, 1 stop bit, no parity, 8 data bits.
   */
  private fun setLineCoding(port: Port, baudRate: Int) {
    // The baud rate is sent little-endian in the first four bytes; 115200 (0x0001C200) goes out as
    // 0x00, 0xC2, 0x01, 0x00.
    val coding = byteArrayOf(
      (baudRate and 0xff).toByte(),
      ((baudRate shr 8) and 0xff).toByte(),
      ((baudRate shr 16) and 0xff).toByte(),
      ((baudRate shr 24) and 0xff).toByte(),
      0, // 1 stop bit
      0, // no parity
      8  // 8 data bits
    )

    port.connection.controlTransfer(
      0x21, // host-to-device | class | interface
      0x20, // SET_LINE_CODING
      0,
      controlInterfaceId(port),
      coding,
      coding.size,
      CONTROL_TIMEOUT_MS
    )
    port.baudRate = baudRate
  }

  /**
   * SET_CONTROL_LINE_STATE (class request 0x22): bit 0 is DTR, bit 1 is RTS.
   */
  private fun setControlLines(port: Port, dtr: Boolean, rts: Boolean) {
    // DTR alone gives 1, RTS alone gives 2, and both give 3.
    val state = (if (dtr) 0x1 else 0x0) or (if (rts) 0x2 else 0x0)

    port.connection.controlTransfer(
      0x21, // host-to-device | class | interface
      0x22, // SET_CONTROL_LINE_STATE
      state,
      controlInterfaceId(port),
      null,
      0,
      CONTROL_TIMEOUT_MS
    )
    port.dtr = dtr
    port.rts = rts
  }

  /**
   * Class requests go to the control interface, or to the data interface when there is none.
   */
  private fun controlInterfaceId(port: Port): Int = port.controlInterface?.id ?: port.dataInterface.id

  private companion object {
    const val ACTION_PERMISSION = "com.taldavik.mcuport.USB_PERMISSION"

    const val WRITE_TIMEOUT_MS = 3000
    const val CONTROL_TIMEOUT_MS = 2000
  }
}
