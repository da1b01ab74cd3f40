package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int ambientEnabled = 2130903086;
        public static int backgroundColor = 2130903099;
        public static int cameraBearing = 2130903120;
        public static int cameraMaxZoomPreference = 2130903121;
        public static int cameraMinZoomPreference = 2130903122;
        public static int cameraTargetLat = 2130903123;
        public static int cameraTargetLng = 2130903124;
        public static int cameraTilt = 2130903125;
        public static int cameraZoom = 2130903126;
        public static int latLngBoundsNorthEastLatitude = 2130903221;
        public static int latLngBoundsNorthEastLongitude = 2130903222;
        public static int latLngBoundsSouthWestLatitude = 2130903223;
        public static int latLngBoundsSouthWestLongitude = 2130903224;
        public static int liteMode = 2130903248;
        public static int mapId = 2130903251;
        public static int mapType = 2130903252;
        public static int uiCompass = 2130903357;
        public static int uiMapToolbar = 2130903358;
        public static int uiRotateGestures = 2130903359;
        public static int uiScrollGestures = 2130903360;
        public static int uiScrollGesturesDuringRotateOrZoom = 2130903361;
        public static int uiTiltGestures = 2130903362;
        public static int uiZoomControls = 2130903363;
        public static int uiZoomGestures = 2130903364;
        public static int useViewLifecycle = 2130903365;
        public static int zOrderOnTop = 2130903382;

        private attr() {
        }
    }

    public static final class id {
        public static int hybrid = 2131296409;
        public static int none = 2131296452;
        public static int normal = 2131296453;
        public static int satellite = 2131296521;
        public static int terrain = 2131296577;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] MapAttrs = {2130903086, 2130903099, 2130903120, 2130903121, 2130903122, 2130903123, 2130903124, 2130903125, 2130903126, 2130903221, 2130903222, 2130903223, 2130903224, 2130903248, 2130903251, 2130903252, 2130903357, 2130903358, 2130903359, 2130903360, 2130903361, 2130903362, 2130903363, 2130903364, 2130903365, 2130903382};
        public static int MapAttrs_ambientEnabled = 0;
        public static int MapAttrs_backgroundColor = 1;
        public static int MapAttrs_cameraBearing = 2;
        public static int MapAttrs_cameraMaxZoomPreference = 3;
        public static int MapAttrs_cameraMinZoomPreference = 4;
        public static int MapAttrs_cameraTargetLat = 5;
        public static int MapAttrs_cameraTargetLng = 6;
        public static int MapAttrs_cameraTilt = 7;
        public static int MapAttrs_cameraZoom = 8;
        public static int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static int MapAttrs_liteMode = 13;
        public static int MapAttrs_mapId = 14;
        public static int MapAttrs_mapType = 15;
        public static int MapAttrs_uiCompass = 16;
        public static int MapAttrs_uiMapToolbar = 17;
        public static int MapAttrs_uiRotateGestures = 18;
        public static int MapAttrs_uiScrollGestures = 19;
        public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static int MapAttrs_uiTiltGestures = 21;
        public static int MapAttrs_uiZoomControls = 22;
        public static int MapAttrs_uiZoomGestures = 23;
        public static int MapAttrs_useViewLifecycle = 24;
        public static int MapAttrs_zOrderOnTop = 25;

        private styleable() {
        }
    }
}
