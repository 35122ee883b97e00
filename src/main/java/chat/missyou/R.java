package chat.missyou;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int purple_200 = 0x7f0502f6;
        public static int purple_500 = 0x7f0502f7;
        public static int purple_700 = 0x7f0502f8;
        public static int teal_200 = 0x7f050305;
        public static int teal_700 = 0x7f050306;
        public static int white = 0x7f050308;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_gradient = 0x7f07007a;
        public static int bg_gradient_web = 0x7f07007b;
        public static int bg_home = 0x7f07007c;
        public static int btn_gradient_web = 0x7f070081;
        public static int btn_primary = 0x7f070082;
        public static int btn_red_gradient = 0x7f070087;
        public static int gradient_line_horizontal = 0x7f07008d;
        public static int gradient_line_horizontal_reverse = 0x7f07008e;
        public static int gradient_line_vertical = 0x7f07008f;
        public static int gradient_line_vertical_reverse = 0x7f070090;
        public static int ic_launcher_background = 0x7f07009b;
        public static int ic_launcher_foreground = 0x7f07009c;
        public static int ic_mic = 0x7f0700a0;
        public static int ic_mic_off = 0x7f0700a1;
        public static int ice_female = 0x7f0700a7;
        public static int ice_male = 0x7f0700a8;
        public static int link = 0x7f0700a9;
        public static int mute_bg_green = 0x7f0700e4;
        public static int mute_bg_red = 0x7f0700e5;
        public static int ripple_shape = 0x7f0700f4;
        public static int selector_gender = 0x7f0700f5;
        public static int selector_gender_web = 0x7f0700f6;
        public static int speed_up_bg = 0x7f0700f7;
    }

    public static final class font {
        private font() {}

        public static int cd = 0x7f080000;
        public static int farro_medium = 0x7f080001;
    }

    public static final class id {
        private id() {}

        public static int actionButton = 0x7f090030;
        public static int bottomInfo = 0x7f09005f;
        public static int chargeText = 0x7f090071;
        public static int coinText = 0x7f09007b;
        public static int femaleIcon = 0x7f0900bb;
        public static int genderContainer = 0x7f0900cc;
        public static int genderFemale = 0x7f0900cd;
        public static int genderMale = 0x7f0900ce;
        public static int lineBottom = 0x7f0900f5;
        public static int lineLeft = 0x7f0900f6;
        public static int lineRight = 0x7f0900f7;
        public static int lineTop = 0x7f0900f8;
        public static int linkImage = 0x7f0900fa;
        public static int maleIcon = 0x7f0900fe;
        public static int muteButton = 0x7f09013a;
        public static int ripple1 = 0x7f09017b;
        public static int ripple2 = 0x7f09017c;
        public static int ripple3 = 0x7f09017d;
        public static int rippleContainer = 0x7f09017e;
        public static int speedUpButton = 0x7f0901a9;
        public static int speedUpContainer = 0x7f0901aa;
        public static int statusText = 0x7f0901bb;
        public static int titleMain = 0x7f0901e2;
        public static int titleSub1 = 0x7f0901e3;
        public static int titleSub2Container = 0x7f0901e4;
        public static int uidText = 0x7f0901f2;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_monochrome = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;
    }

    public static final class raw {
        private raw() {}

        public static int hangup = 0x7f100000;
        public static int match_bg_1 = 0x7f100001;
        public static int match_bg_2 = 0x7f100002;
        public static int match_success = 0x7f100003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_MissYouChat = 0x7f120271;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
    }
}
