package com.joaomgcd.taskerpluginlibrary;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689525;

        public static int error_code = 2131689646;

        public static int error_code_description = 2131689647;

        public static int error_message = 2131689648;

        public static int error_message_description = 2131689649;

        public static int explanation_for_special_use_action = 2131689651;

        public static int explanation_for_special_use_condition = 2131689652;

        public static int running_tasker_plugin = 2131689830;

        public static int tasker_plugin_service = 2131689887;

        public static int tasker_plugin_service_description = 2131689888;    }
}
