/*
 * Builds an Expo coded exception with one fixed code, the given message and no cause.
 */
package com.taldavik.mcuport.usb

import expo.modules.kotlin.exception.CodedException

class UsbError(message: String) :
  CodedException("ERR_MCUPORT_USB", message, null)
