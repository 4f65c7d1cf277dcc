package net.velnovan.audiostudio;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_default_action_icon = 0x7f0800fe;
        public static int ic_microphone = 0x7f080106;
        public static int ic_pause = 0x7f08010c;
        public static int ic_play = 0x7f08010e;
        public static int ic_stop = 0x7f080111;
    }

    public static final class id {
        private id() {}
        public static int notification_duration = 0x7f0a01c9;
        public static int notification_layout = 0x7f0a01ca;
        public static int notification_text = 0x7f0a01cd;
        public static int notification_title = 0x7f0a01ce;
        public static int notification_waveform = 0x7f0a01cf;
    }

    public static final class layout {
        private layout() {}
        public static int notification_recording = 0x7f0d0081;
    }
}
