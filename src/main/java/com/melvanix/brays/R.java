package com.melvanix.brays;

public final class R {
    private R() { }

    public static final class drawable {
        public static int brays_icon = 0x7f040000;
        private drawable() { }
    }
}
