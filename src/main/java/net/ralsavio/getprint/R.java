package net.ralsavio.getprint;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorBackground = 2131034160;
        public static int colorBorder = 2131034161;
        public static int colorCardBackground = 2131034162;
        public static int colorCollection = 2131034163;
        public static int colorDanger = 2131034164;
        public static int colorDelivery = 2131034165;
        public static int colorPrimary = 2131034166;
        public static int colorPrimaryDark = 2131034167;
        public static int colorSuccess = 2131034168;
        public static int colorSurface = 2131034169;
        public static int colorText = 2131034170;
        public static int colorTextLight = 2131034171;
        public static int colorTextPrimary = 2131034172;
        public static int colorWarning = 2131034173;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_margin = 2131099730;
        public static int card_padding = 2131099731;
        public static int text_large = 2131100438;
        public static int text_medium = 2131100439;
        public static int text_small = 2131100440;
        public static int text_xlarge = 2131100441;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int badge_bg = 2131165305;
        public static int bg_btn_outline = 2131165306;
        public static int bg_input = 2131165307;
        public static int bg_status_badge = 2131165308;
        public static int ic_launcher_background = 2131165332;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_notification = 2131165341;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_menu = 2131230782;
        public static int action_refresh = 2131230788;
        public static int action_settings = 2131230789;
        public static int action_summary = 2131230790;
        public static int action_today = 2131230792;
        public static int btnCheckPrinter = 2131230823;
        public static int btnCheckUpdate = 2131230824;
        public static int btnChooseBt = 2131230825;
        public static int btnDate = 2131230826;
        public static int btnDisconnect = 2131230827;
        public static int btnNextDay = 2131230828;
        public static int btnPrevDay = 2131230829;
        public static int btnPrint = 2131230830;
        public static int btnPrintSummary = 2131230831;
        public static int btnRefreshSettings = 2131230832;
        public static int btnSaveNet = 2131230833;
        public static int btnSavePoll = 2131230834;
        public static int btnSaveStoreInfo = 2131230835;
        public static int btnSignIn = 2131230836;
        public static int btnStatus = 2131230837;
        public static int btnTestPrint = 2131230838;
        public static int btnUpdate = 2131230839;
        public static int categoryTabs = 2131230845;
        public static int editPassword = 2131230914;
        public static int editSite = 2131230915;
        public static int editUsername = 2131230916;
        public static int etNetHost = 2131230925;
        public static int etNetPort = 2131230926;
        public static int etPollInterval = 2131230927;
        public static int etStoreAddress = 2131230928;
        public static int etStoreName = 2131230929;
        public static int etStorePhone = 2131230930;
        public static int layoutContent = 2131230984;
        public static int layoutDeliveryAddress = 2131230985;
        public static int layoutDeliveryFeeRow = 2131230986;
        public static int layoutDiscountRow = 2131230987;
        public static int layoutItemOptions = 2131230988;
        public static int layoutItems = 2131230989;
        public static int layoutNotes = 2131230990;
        public static int layoutOptions = 2131230991;
        public static int layoutStatusButtons = 2131230992;
        public static int layoutSummary = 2131230993;
        public static int menu_menu = 2131231028;
        public static int menu_settings = 2131231029;
        public static int progress = 2131231117;
        public static int progressBar = 2131231118;
        public static int rbBluetooth = 2131231123;
        public static int rbBuiltIn = 2131231124;
        public static int rbNetwork = 2131231125;
        public static int rbPaper58 = 2131231126;
        public static int rbPaper80 = 2131231127;
        public static int recyclerMenu = 2131231129;
        public static int recyclerOrders = 2131231130;
        public static int rgPaper = 2131231133;
        public static int rgPrinterType = 2131231134;
        public static int rowBluetooth = 2131231140;
        public static int rowNetwork = 2131231141;
        public static int scrollCategories = 2131231149;
        public static int swAlertSound = 2131231205;
        public static int swAlertVibrate = 2131231206;
        public static int swAutoPrint = 2131231207;
        public static int swAvailable = 2131231208;
        public static int swCollection = 2131231209;
        public static int swDelivery = 2131231210;
        public static int swOptionSetActive = 2131231211;
        public static int swStoreOpen = 2131231212;
        public static int swipeRefresh = 2131231213;
        public static int textError = 2131231231;
        public static int toolbar = 2131231250;
        public static int tvAppVersion = 2131231262;
        public static int tvBtPrinter = 2131231263;
        public static int tvCollectionAmount = 2131231264;
        public static int tvCollectionCount = 2131231265;
        public static int tvConnectedName = 2131231266;
        public static int tvConnectedSite = 2131231267;
        public static int tvCustomer = 2131231268;
        public static int tvCustomerEmail = 2131231269;
        public static int tvCustomerName = 2131231270;
        public static int tvCustomerPhone = 2131231271;
        public static int tvDeliveryAddress = 2131231272;
        public static int tvDeliveryAmount = 2131231273;
        public static int tvDeliveryCount = 2131231274;
        public static int tvDeliveryFee = 2131231275;
        public static int tvDiscount = 2131231276;
        public static int tvEmpty = 2131231277;
        public static int tvHeader = 2131231278;
        public static int tvItemName = 2131231279;
        public static int tvItemPrice = 2131231280;
        public static int tvItemQtyName = 2131231281;
        public static int tvMenuItemName = 2131231282;
        public static int tvMenuItemPrice = 2131231283;
        public static int tvNotes = 2131231284;
        public static int tvOptionSetName = 2131231285;
        public static int tvOrderCount = 2131231286;
        public static int tvOrderNumber = 2131231287;
        public static int tvOrderTime = 2131231288;
        public static int tvPayment = 2131231289;
        public static int tvPhone = 2131231290;
        public static int tvPrinterStatus = 2131231291;
        public static int tvScheduled = 2131231292;
        public static int tvServiceType = 2131231293;
        public static int tvStatus = 2131231294;
        public static int tvStoreStatus = 2131231295;
        public static int tvSubtotal = 2131231296;
        public static int tvTime = 2131231297;
        public static int tvTotal = 2131231298;
        public static int tvTotalCount = 2131231299;
        public static int tvTotalRevenue = 2131231300;
        public static int tvUpdate = 2131231301;
        public static int tvUpdateStatus = 2131231302;
        public static int updateBanner = 2131231307;
        public static int viewDot = 2131231310;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_menu = 2131427357;
        public static int activity_order_detail = 2131427358;
        public static int activity_settings = 2131427359;
        public static int activity_setup = 2131427360;
        public static int activity_splash = 2131427361;
        public static int activity_summary = 2131427362;
        public static int item_menu_header = 2131427381;
        public static int item_menu_item = 2131427382;
        public static int item_menu_row = 2131427383;
        public static int item_option_set = 2131427384;
        public static int item_order = 2131427385;
        public static int item_order_item = 2131427386;
        public static int item_order_line = 2131427387;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_menu = 2131558400;
        public static int menu_main = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_menu = 2131755035;
        public static int action_refresh = 2131755036;
        public static int action_settings = 2131755037;
        public static int app_name = 2131755039;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;
        public static int CardStyle = 2131820832;
        public static int InputStyle = 2131820836;
        public static int PrimaryButton = 2131820871;
        public static int SecondaryButton = 2131820889;
        public static int SectionLabel = 2131820890;
        public static int SetupInput = 2131820891;
        public static int SetupLabel = 2131820892;
        public static int Theme_GetPrint = 2131821103;
        public static int Theme_GetPrint_Splash = 2131821104;
        public static int ToolbarStyle = 2131821293;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131951616;

        private xml() {
        }
    }
}
