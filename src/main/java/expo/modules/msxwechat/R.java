package expo.modules.msxwechat;

public final class R {
    private R() {}
}
