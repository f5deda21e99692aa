/*
 * Holds shared constants: coordinate-type strings passed to Baidu location options, two trajectory
 * tags as distinct bit values, and a float weight array.
 */
package io.dcloud.bdservice;

public class Utils {
    /**
     * 百度定位相关常量
     */
    public static final String CoorType_BD09LL = "bd09ll";
    public static final String CoorType_BD09MC = "bd09";
    public static final String CoorType_GCJ02 = "gcj02";

    /**
     * 轨迹服务常量
     */
    //轨迹点采集数量
    public static final int RECEIVE_TAG = 0x1;
    //轨迹测算
    public static final int DIAGNOSTIC_TAG = 0x2;

    /**
     * 轨迹测算权重
     */
    public static float [] EARTH_WEIGHT = new float [] { 0.1f, 0.2f, 0.4f, 0.6f, 0.8f };

}
