package com.taldavik.mcuport.usb;

public final class R {
  private R() {}
}
