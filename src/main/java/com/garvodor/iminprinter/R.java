package com.garvodor.iminprinter;

public final class R {

    public static final class drawable {
        public static int black_logo = 2131165310;

        private drawable() {}
    }

    private R() {}
}
