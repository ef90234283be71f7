package nz.co.renbelix.megaplus_pos_android_main;

/**
 * Application resources. This file maps to resources identifiers used in the Java code.
 */

public final class R {
    private R() {}

    public static final class array {
        public static int baudrate = 0x7f030000;
        public static int gap = 0x7f030001;

        private array() {}
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int btn_blue = 0x7f060028;
        public static int btn_green = 0x7f060029;
        public static int splash_background = 0x7f0602fd;
        public static int white = 0x7f060306;

        private color() {}
    }

    public static final class drawable {
        public static int flower = 0x7f08008b;
        public static int ic_launcher_background = 0x7f080096;
        public static int ic_launcher_foreground = 0x7f080097;
        public static int logo_v1 = 0x7f0800a0;

        private drawable() {}
    }

    public static final class id {
        public static int btnBack = 0x7f090062;
        public static int btnSave = 0x7f090063;
        public static int cashier = 0x7f09006a;
        public static int editClientName = 0x7f0900af;
        public static int editMachineId = 0x7f0900b0;
        public static int editPageSizeHeight = 0x7f0900b1;
        public static int editPrinterId = 0x7f0900b2;
        public static int line = 0x7f0900f3;
        public static int logoImage = 0x7f0900f9;
        public static int main = 0x7f0900fb;
        public static int switchOrientation = 0x7f0901c3;
        public static int switchPrintRotate90 = 0x7f0901c4;
        public static int total = 0x7f0901ea;
        public static int webview = 0x7f090205;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int activity_settings = 0x7f0c001d;
        public static int page = 0x7f0c0068;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class string {
        public static int Order = 0x7f100000;
        public static int Quantity = 0x7f100001;
        public static int app_name = 0x7f10001e;
        public static int blue_label = 0x7f10002d;
        public static int bluetooth_is_not_enabled = 0x7f10002e;
        public static int btn_back = 0x7f100035;
        public static int btn_save = 0x7f100036;
        public static int camera = 0x7f10003e;
        public static int camera_permission = 0x7f10003f;
        public static int cancel = 0x7f100040;
        public static int cashier = 0x7f100041;
        public static int check_state = 0x7f100045;
        public static int checking = 0x7f100046;
        public static int client_name = 0x7f100048;
        public static int client_name_placeholder = 0x7f100049;
        public static int complete = 0x7f10004a;
        public static int conn_fail = 0x7f10004b;
        public static int conn_first = 0x7f10004c;
        public static int conn_success = 0x7f10004d;
        public static int conned = 0x7f10004e;
        public static int conning = 0x7f10004f;
        public static int disconnect = 0x7f100050;
        public static int ethernet_label = 0x7f100053;
        public static int gap = 0x7f100057;
        public static int gps_permission = 0x7f100058;
        public static int ip_is_illegal = 0x7f10005b;
        public static int logo_desc = 0x7f10005d;
        public static int machine_id = 0x7f10006e;
        public static int machine_id_placeholder = 0x7f10006f;
        public static int name = 0x7f1000c4;
        public static int no_permission = 0x7f1000c5;
        public static int no_read = 0x7f1000c6;
        public static int none_usb_device = 0x7f1000c7;
        public static int not_connected = 0x7f1000c8;
        public static int ok = 0x7f1000c9;
        public static int pageSizeHeight = 0x7f1000ca;
        public static int pageSizeHeightPlaceholder = 0x7f1000cb;
        public static int paired = 0x7f1000cc;
        public static int pdf_error = 0x7f1000d2;
        public static int permission = 0x7f1000d3;
        public static int price = 0x7f1000d4;
        public static int print_example = 0x7f1000d5;
        public static int print_fail = 0x7f1000d6;
        public static int print_menu = 0x7f1000d7;
        public static int print_pdf = 0x7f1000d8;
        public static int print_state = 0x7f1000d9;
        public static int print_success = 0x7f1000da;
        public static int print_xml = 0x7f1000db;
        public static int printer_id = 0x7f1000dc;
        public static int printer_id_placeholder = 0x7f1000dd;
        public static int scan_connect = 0x7f1000de;
        public static int search_bt = 0x7f1000df;
        public static int searching = 0x7f1000e2;
        public static int send_fail = 0x7f1000e5;
        public static int send_success = 0x7f1000e6;
        public static int serial_device = 0x7f1000e7;
        public static int status_error = 0x7f1000eb;
        public static int status_fail = 0x7f1000ec;
        public static int status_feed = 0x7f1000ed;
        public static int status_normal = 0x7f1000ee;
        public static int status_open = 0x7f1000ef;
        public static int status_out_of_paper = 0x7f1000f0;
        public static int status_overheated = 0x7f1000f1;
        public static int str_baudrate = 0x7f1000f2;
        public static int str_no_serialport = 0x7f1000f3;
        public static int str_serialport_path = 0x7f1000f4;
        public static int switchOrientationStr = 0x7f1000f5;
        public static int switchPrintRotate90Str = 0x7f1000f6;
        public static int tip = 0x7f1000f7;
        public static int total_amount = 0x7f1000f8;
        public static int unpaired = 0x7f1000f9;
        public static int usb_label = 0x7f1000fa;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MegaplusPOSAndroidMain = 0x7f11007a;
        public static int Base_Theme_Megaplusposandroidmain = 0x7f11007b;
        public static int Theme_MegaplusPOSAndroidMain = 0x7f110275;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130001;
        public static int data_extraction_rules = 0x7f130002;

        private xml() {}
    }
}
