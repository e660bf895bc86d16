package com.wellevex.nosdk.web

/**
 * The codes do not follow declaration order: SENSOR has 0.
 */
enum class OmniWebOrientation(var orientation: Int) {
    PORTRAIT(1),
    LANDSCAPE(2),
    SENSOR_LANDSCAPE(3),
    SENSOR(0),
    FULL_SENSOR(4),
    SENSOR_PORTRAIT(5),
    NO_SENSOR(6);
}
