package ru.melnora.tvprobe;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int tv_banner = 2131034145;
        public static int tv_icon = 2131034146;

        private drawable() {
        }
    }

    public static final class bool {
        public static int supports_pip = 2130837504;

        private bool() {
        }
    }
}
