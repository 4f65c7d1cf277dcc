package expo.modules.answeroverlay;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_answer_overlay = 0x7f0800f4;
    }
}
