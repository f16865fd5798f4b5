package expo.modules.mcuportusbserial;

public final class R {
  private R() {}
}
