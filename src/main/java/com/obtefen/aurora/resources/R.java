package com.obtefen.aurora.resources;

public final class R {
    private R() { }

    public static final class string {
        public static final int base64PublicKey = 2131492912;
        public static final int isBuildMadeForHuawei = 2131492965;
        public static final int useAPKExpansionFiles = 2131493018;

        private string() { }
    }

    public static final class drawable {
        public static final int game_logo_for_first_activity = 2131099777;
        public static final int l_notif_small_icon = 2131099781;
        public static final int large_notification_icon = 2131099782;
        public static final int notify_panel_notification_icon_bg = 2131099820;

        private drawable() { }
    }
}
