package cn.galnevia.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int cruise_sign_ink = 2131099829;

        public static int cruise_warn_yellow = 2131099830;

        public static int ic_launcher_background = 2131099841;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int badge_ascent_3000 = 2131230799;

        public static int badge_checkin_1 = 2131230800;

        public static int badge_checkin_10 = 2131230801;

        public static int badge_checkin_100 = 2131230802;

        public static int badge_checkin_50 = 2131230803;

        public static int badge_cities_10 = 2131230804;

        public static int badge_cities_30 = 2131230805;

        public static int badge_day_200 = 2131230806;

        public static int badge_km_100 = 2131230807;

        public static int badge_km_1000 = 2131230808;

        public static int badge_km_30000 = 2131230809;

        public static int badge_km_5000 = 2131230810;

        public static int badge_loops_5 = 2131230811;

        public static int badge_member_early = 2131230812;

        public static int badge_night_5 = 2131230813;

        public static int badge_prov_10 = 2131230814;

        public static int badge_prov_3 = 2131230815;

        public static int badge_prov_34 = 2131230816;

        public static int badge_rides_10 = 2131230817;

        public static int badge_rides_100 = 2131230818;

        public static int badge_rides_50 = 2131230819;

        public static int badge_routes_20 = 2131230820;

        public static int badge_routes_50 = 2131230821;

        public static int badge_speed_120 = 2131230822;

        public static int brand_icon = 2131231456;

        public static int cruise_arrow_l = 2131231470;

        public static int cruise_arrow_r = 2131231471;

        public static int cruise_arrow_s = 2131231472;

        public static int cruise_arrow_u = 2131231473;

        public static int cruise_warn_children = 2131231474;

        public static int cruise_warn_curve_left = 2131231475;

        public static int cruise_warn_curve_right = 2131231476;

        public static int cruise_warn_curve_series = 2131231477;

        public static int cruise_warn_hazard = 2131231478;

        public static int cruise_warn_rock = 2131231479;

        public static int cruise_warn_slope_down = 2131231480;

        public static int cruise_warn_slope_up = 2131231481;

        public static int cruise_warn_village = 2131231482;

        public static int empty_message = 2131231484;

        public static int empty_network = 2131231485;

        public static int empty_search = 2131231486;

        public static int empty_track = 2131231487;

        public static int ic_stat_intercom = 2131231497;

        public static int ic_stat_navi = 2131231498;

        public static int ic_stat_rally = 2131231499;

        public static int ic_stat_track = 2131231500;

        public static int ic_vehicle_moto = 2131231502;

        public static int ic_wx_air = 2131231503;

        public static int ic_wx_clear_night = 2131231504;

        public static int ic_wx_cloud = 2131231505;

        public static int ic_wx_foggy = 2131231506;

        public static int ic_wx_mix = 2131231507;

        public static int ic_wx_partly_cloudy_day = 2131231508;

        public static int ic_wx_partly_cloudy_night = 2131231509;

        public static int ic_wx_rainy = 2131231510;

        public static int ic_wx_snowy = 2131231511;

        public static int ic_wx_sunny = 2131231512;

        public static int ic_wx_thermostat = 2131231513;

        public static int ic_wx_thunderstorm = 2131231514;

        public static int ic_wx_tornado = 2131231515;

        public static int splash_full = 2131233672;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_GalneVia = 2131755378;

        public static int Theme_GalneVia_Link = 2131755379;

        public static int Theme_GalneVia_Navi = 2131755380;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int file_paths = 2131886082;
    }
}
