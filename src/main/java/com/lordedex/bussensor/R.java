package com.lordedex.bussensor;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int old_icon=0x7f020001;
    }
    public static final class id {
        public static final int refresh_button=0x7f060001;
        public static final int web_engine=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int webscreen=0x7f030001;
    }
    public static final class raw {
        public static final int chargerdisconnected=0x7f040000;
        public static final int chargerstatuschanged=0x7f040001;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int uc_cmd_cancel=0x7f050005;
        public static final int uc_cmd_ok=0x7f050004;
        public static final int uc_lbl_password=0x7f050003;
        public static final int uc_lbl_username=0x7f050002;
    }
}
