package expo.modules.coopdiscovery;

public final class R {
    private R() {}
}
