package com.jalmelia.consejera;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int papel = 0x7f020006;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_cruz = 0x7f040006;
    }

    public static final class id {
        private id() {}

        public static int lamina = 0x7f050031;
        public static int texto = 0x7f050049;
    }

    public static final class layout {
        private layout() {}

        public static int aviso_corto = 0x7f070000;
        public static int aviso_grande = 0x7f070001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}

        public static int Tema = 0x7f0a0000;
    }
}
