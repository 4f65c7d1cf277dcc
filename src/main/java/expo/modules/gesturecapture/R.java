package expo.modules.gesturecapture;

public final class R {
    private R() {}
}
