package expo.modules.msxalipay;

public final class R {
    private R() {}
}
