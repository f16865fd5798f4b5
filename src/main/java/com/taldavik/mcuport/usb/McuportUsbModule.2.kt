package com.taldavik.mcuport.usb

private const val ACTION_PERMISSION = "com.taldavik.mcuport.usb.PERMISSION"
/**
 * 5000 ms is five seconds.
 */
private const val TIMEOUT_MS = 5000
