package com.taldavik.mcuport.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.content.ContextCompat

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * How long a control transfer may wait for the board before it counts as failed.
 */
private const val TIMEOUT_MS = 5000

/**
 * McuportUsb — raw USB host access for JS: listing boards, asking for permission,
 * claiming an interface and doing control transfers on it.
 */
class McuportUsbModule : Module() {

    private val context: Context
        get() = appContext.reactContext ?: throw UsbError("the app context is gone")
    private val usb: UsbManager
        get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    // Physical connections, by handle.
    private data class Open(val device: UsbDevice, val conn: UsbDeviceConnection, val iface: UsbInterface)

    private val opened = mutableMapOf<Int, Open>()
    private var nextHandle = 1

    /** Looks the device up fresh by id on every call. */
    private fun device(deviceId: Int): UsbDevice =
        usb.deviceList.values.firstOrNull { it.deviceId == deviceId }
            ?: throw UsbError("the board is no longer plugged in")

    private fun describe(d: UsbDevice): Map<String, Any?> = mapOf(
        "deviceId" to d.deviceId,
        "vendorId" to d.vendorId,
        "productId" to d.productId,
        "productName" to d.productName,
        "hasPermission" to usb.hasPermission(d),
        "interfaces" to (0 until d.interfaceCount).map { i ->
            val iface = d.getInterface(i)
            mapOf(
                "number" to iface.id,
                "alternate" to iface.alternateSetting,
                "class" to iface.interfaceClass,
                "subclass" to iface.interfaceSubclass,
                "protocol" to iface.interfaceProtocol,
            )
        },
    )

    override fun definition() = ModuleDefinition {
        Name("McuportUsb")

        /** False on a device without USB host support. */
        Function("hasUsbHost") {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        }

        Function("listDevices") {
            usb.deviceList.values.map { describe(it) }
        }

        /** Resolves true/false once the system dialog is answered; no-op if already granted. */
        AsyncFunction("requestPermission") { deviceId: Int, promise: Promise ->
            val d = device(deviceId)
            if (usb.hasPermission(d)) {
                promise.resolve(true)
                return@AsyncFunction
            }
            // Captured once so the receiver unregisters from the same context it registered on.
            val ctx = context
            // Not exported: the broadcast comes from this app's own PendingIntent, so an
            // exported receiver would only widen who else on the device could spoof it.
            ContextCompat.registerReceiver(
                ctx,
                object : BroadcastReceiver() {
                    override fun onReceive(c: Context, intent: Intent) {
                        // Only answer the permission broadcast for this device.
                        if (intent.action != ACTION_PERMISSION) return
                        val broadcastDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                        else
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                        // A broadcast without a device extra is still taken as the answer for this
                        // request.
                        if (broadcastDevice != null && broadcastDevice.deviceId != deviceId) return
                        // Unregistering can race with another delivery; an already removed
                        // receiver throws, which is ignored.
                        try { ctx.unregisterReceiver(this) } catch (_: IllegalArgumentException) {}
                        promise.resolve(
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                || usb.hasPermission(d)
                        )
                    }
                },
                IntentFilter(ACTION_PERMISSION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // From API 31 the flag must be explicit; mutable lets the system add EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED to the intent.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // The device id as request code keeps requests for different boards from sharing one
            // PendingIntent.
            val pi = PendingIntent.getBroadcast(
                ctx,
                deviceId,
                Intent(ACTION_PERMISSION).setPackage(ctx.packageName),
                flags,
            )
            usb.requestPermission(d, pi)
        }

        /** The board's full raw descriptor set, base64. */
        AsyncFunction("rawDescriptors") { handle: Int ->
            val open = opened[handle] ?: throw UsbError("no open board with handle $handle")
            // A null descriptor set comes back as an empty string.
            android.util.Base64.encodeToString(open.conn.rawDescriptors ?: ByteArray(0), android.util.Base64.NO_WRAP)
        }

        AsyncFunction("open") { deviceId: Int, ifaceNumber: Int ->
            val d = device(deviceId)
            if (!usb.hasPermission(d)) throw UsbError("MCUPort was not given access to this board")
            // alternate setting 0 only.
            val iface = (0 until d.interfaceCount)
                .map { d.getInterface(it) }
                .firstOrNull { it.id == ifaceNumber && it.alternateSetting == 0 }
                ?: throw UsbError("the board has no interface $ifaceNumber")
            val conn = usb.openDevice(d) ?: throw UsbError("Android could not open the board")
            // Force-claiming detaches any kernel driver; on failure the connection is closed so it
            // isn't leaked.
            if (!conn.claimInterface(iface, true)) {
                conn.close()
                throw UsbError("could not claim interface $ifaceNumber")
            }
            // Handles start at 1 and are never reused within this module instance.
            val handle = nextHandle++
            opened[handle] = Open(d, conn, iface)
            handle
        }

        /** A class control-OUT transfer; the bytes arrive base64, returns bytes actually sent. */
        AsyncFunction("controlOut") { handle: Int, request: Int, value: Int, bytes: String ->
            val open = opened[handle] ?: throw UsbError("no open board with handle $handle")
            // Malformed base64 throws before any transfer is made.
            val data = android.util.Base64.decode(bytes, android.util.Base64.NO_WRAP)
            // 0x21 is host-to-device, class request, interface recipient, addressed to the claimed
            // interface.
            val n = open.conn.controlTransfer(
                0x21, request, value, open.iface.id, data, data.size, TIMEOUT_MS,
            )
            // A short write counts as a failure too, not only a negative return.
            if (n < 0 || n != data.size) throw UsbError("control transfer out failed (request $request, $n of ${data.size} bytes)")
            n
        }

        /** A class control-IN transfer; returns the bytes read, base64. */
        AsyncFunction("controlIn") { handle: Int, request: Int, value: Int, length: Int ->
            val open = opened[handle] ?: throw UsbError("no open board with handle $handle")
            val buf = ByteArray(length)
            // 0xA1 is device-to-host, class request, interface recipient, so wIndex carries the
            // claimed interface number; TIMEOUT_MS bounds the wait.
            val n = open.conn.controlTransfer(0xA1, request, value, open.iface.id, buf, length, TIMEOUT_MS)
            if (n < 0) throw UsbError("control transfer in failed (request $request)")
            // The device may return fewer bytes than asked, so the buffer is cut to n; asking for
            // 64 and receiving 18 yields 18 bytes.
            android.util.Base64.encodeToString(buf.copyOf(n), android.util.Base64.NO_WRAP)
        }

        AsyncFunction("close") { handle: Int ->
            opened.remove(handle)?.let {
                // Release can throw if the board is already gone; close still runs. Returns true
                // only if the handle was open.
                try { it.conn.releaseInterface(it.iface) } catch (_: Exception) {}
                it.conn.close()
            } != null
        }

        // Release every open connection when the module goes away.
        OnDestroy {
            opened.values.forEach {
                // An exception on one connection does not stop the others from being handled.
                try { it.conn.releaseInterface(it.iface); it.conn.close() } catch (_: Exception) {}
            }
            opened.clear()
        }
    }

    private companion object {
        const val ACTION_PERMISSION = "com.taldavik.mcuport.usb.PERMISSION"
    }
}
