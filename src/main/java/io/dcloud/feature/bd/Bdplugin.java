/*
 * Exposes two Baidu location requests to JavaScript. getJWD starts a sign-in fix with address
 * lookup, and mSignListener answers with the first usable location serialized as JSON, restarting
 * the service after failed results. isFakeSignValidate starts repeated one-second fixes for
 * mIsFakeSignListener. That listener counts usable, failed and mock-GPS results, checks how far
 * the coordinates spread, and answers with a verdict once enough results arrive. Both requests
 * create a fresh LocationService and share the callback fields and locationCount. Each listener
 * unregisters itself and stops the service whenever it sends its answer.
 */
package io.dcloud.feature.bd;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClientOption;

import io.dcloud.bdservice.LocationService;
import io.dcloud.bdservice.Utils;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Bdplugin extends StandardFeature {

    private final static String TAG = "Bdplugin";
    private Activity activity;
    private String _callbackId;
    private IWebview _webview;

    public Bdplugin() {
        super();
    }

    /**
     * A new instance is created on each request; the listeners always act on the current one.
     */
    private LocationService mLocationService;

    /**
     * A null result, or one whose location type is one of the three listed, counts as a failure.
     */
    private BDAbstractLocationListener mSignListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // 定位失败时最多重试3次
            if (location == null || location.getLocType() == 167 || location.getLocType() == 67 || location.getLocType() == 62) {
                // locationCount is reset by getJWD, so the first two failures restart the service
                // and the third sends the error.
                locationCount++;
                if (locationCount < 3) {
                    mLocationService.stop();
                    mLocationService.start();
                } else {
                    // The error is sent with OK status as a JSON err field, so the page tells
                    // success from failure by the payload.
                    JSUtil.execCallback(_webview, _callbackId, "{\"err\":\"定位失败，1、是否设置允许应用定位权限，2、是否打开GPS定位\"}", JSUtil.OK, false);
                    mLocationService.unregisterListener(mSignListener);
                    mLocationService.stop();
                }
                return;
            }
            // fastjson serializes the whole BDLocation through its getters.
            String data = JSON.toJSONString(location);
            Log.e(TAG, data);
            JSUtil.execCallback(_webview, _callbackId, data, JSUtil.OK, false);
            mLocationService.unregisterListener(mSignListener);
            mLocationService.stop();
        }
    };

    /**
     * @param jsonArray args:array [0]: callbackId
     * <p>
     * 获取经纬度
     */
    public void getJWD(IWebview pWebview, JSONArray jsonArray) throws JSONException {

        try {
            activity = pWebview.getActivity();
            Log.e(TAG, String.format("webview = %s, jsonArray = %s", pWebview, jsonArray));
            // A separate service per call keeps this request's listener and options apart from the
            // previous request's.
            mLocationService = new LocationService(activity.getApplicationContext());

            mLocationService.registerListener(mSignListener);
            LocationClientOption mOption = mLocationService.getOption();
            //场景设置为签到打卡
            mOption.setLocationPurpose(LocationClientOption.BDLocationPurpose.SignIn);
            //启用GPS
            mOption.setOpenGps(true);
            //不启用模拟定位
            mOption.setEnableSimulateGps(false);
            //设置返回经纬度坐标类型
            mOption.setCoorType(Utils.CoorType_BD09LL);
            mOption.setIsNeedAddress(true);
            //设置是否使用最新版本逆地理编码服务
            mOption.setNeedNewVersionRgc(true);
            // The edited option is handed to LocationService's static setter before start, so the
            // request uses these settings.
            LocationService.setLocationOption(mOption);
            // Clears the retry count left by any earlier request.
            locationCount = 0;
            mLocationService.start();
            String callbackId = jsonArray.getString(0);
            this._webview = pWebview;
            // The listener answers to these fields, so a later request redirects any result still
            // pending.
            this._callbackId = callbackId;

        } catch (Exception e) {
            // Any failure during setup is reported as an error callback to the id at index 0.
            JSUtil.execCallback(pWebview, jsonArray.getString(0), "报错了", JSUtil.ERROR, false);
            e.printStackTrace();
        }
    }

    private BDAbstractLocationListener mIsFakeSignListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {

            // Every callback counts toward the total, null ones included, but only non-null
            // results reach the completion check below.
            locationCount++;
            if (location == null) {
                errorCount++;
            } else {
                Log.e(TAG, "定位位置信息：" + location);
                int locType = location.getLocType();
                // A fix is used only when its location type is none of the five listed; any other
                // type counts as an error.
                if (locType != 66 && locType != 167 && locType != 67 && locType != 62 && locType != 162) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    longitudeArr.add(longitude);
                    latitudeArr.add(latitude);
                    int probability = location.getMockGpsProbability();
                    // A mock probability above 1 marks the fix as fake; the latest fake fix is
                    // kept and its probability noted in the message.
                    if (probability > 1) {
                        fakeCount++;
                        _fakeLocation = location;
                        sb.append("作弊概率：" + probability + ",");
                    } else {
                        _location = location;
                        sb.append("正常：");
                    }
                    // Each used fix adds "longitude,latitude;" after its prefix, e.g.
                    // 正常：116.3,39.9;
                    sb.append(longitude + "," + latitude + ";");
                } else {
                    errorCount++;
                }

                // With a judge count of 5, the fifth non-null result builds and sends the verdict;
                // with 0, the first one does.
                if (locationCount >= locationJudgeCount) {

                    boolean isDoFake = false;
                    HashMap<String, Object> data = new HashMap();
                    Log.e(TAG, "作弊次数：" + fakeCount);
                    // E.g. a fake threshold of 2 with two fake fixes among five marks the request
                    // as fake.
                    if (fakeCount >= isFakeJudgeCount) {
                        isDoFake = true;
                    }
                    // 位置波动超出范围也视为作弊
                    if (!isDoFake && longitudeArr.size() > 0 && latitudeArr.size() > 0) {
                        // E.g. longitudes 116.3001 and 116.3012 spread by 0.0011, which exceeds a
                        // jwd_range of 0.001 and marks the request as fake.
                        double longitudeRange = Collections.max(longitudeArr) - Collections.min(longitudeArr);
                        double latitudeRange = Collections.max(latitudeArr) - Collections.min(latitudeArr);
                        if (longitudeRange > jwd_range || latitudeRange > jwd_range) {
                            isDoFake = true;
                            data.put("remark", "检测到位置波动较大，请不要车辆运行中打卡！");
                        }
                    }
                    // Strictly more errors than isFakeJudgeCount replaces the verdict with an err
                    // field. Otherwise location is this request's last fake fix when it is fake and
                    // has one, else its last normal fix.
                    if (errorCount > isFakeJudgeCount) {
                        data.put("err", "定位失败，1、是否设置允许应用定位权限，2、是否打开GPS定位");
                    } else {
                        data.put("isDoFake", isDoFake);
                        if (isDoFake && _fakeLocation != null) {
                            data.put("location", _fakeLocation);
                        } else {
                            data.put("location", _location);
                        }
                        data.put("message", sb.toString());
                    }
                    // The verdict, or the err field, is always sent with OK status.
                    String dataString = JSON.toJSONString(data);
                    Log.e(TAG, dataString);
                    JSUtil.execCallback(_webview, _callbackId, dataString, JSUtil.OK, false);
                    // Unregistering and stopping ends the one-second stream, so no further results
                    // change the state.
                    mLocationService.unregisterListener(mIsFakeSignListener);
                    mLocationService.stop();
                    return;
                }
            }
        }
    };
    /**
     * Latest fix whose mock probability is 1 or less.
     */
    private BDLocation _location;
    /**
     * Latest fix judged fake.
     */
    private BDLocation _fakeLocation;
    /**
     * Number of results after which the verdict is sent, from argument 1.
     */
    private int locationJudgeCount = 0;
    /**
     * From argument 2; it is the fake threshold (reached or passed) and also the error threshold
     * (strictly passed).
     */
    private int isFakeJudgeCount = 0;
    private int errorCount = 0;
    private int fakeCount = 0;
    /**
     * Shared by both listeners, each request resets it.
     */
    private int locationCount;
    /**
     * Message of per-fix verdicts and coordinates returned in the message field.
     */
    private StringBuffer sb;
    /**
     * Largest allowed max-minus-min spread, in coordinate units, from argument 3.
     */
    private double jwd_range;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Coordinates of every used fix; only their extremes are compared.
     */
    private List<Double> longitudeArr;
    private List<Double> latitudeArr;

    /**
     * @param jsonArray args:array
     * [0]: callbackId
     * [1]: 定位判断次数
     * [2]: 作弊判定次数
     * [3]: 经纬度范围
     * <p>
     * 判断是否作弊打卡
     */
    public void isFakeSignValidate(IWebview pWebview, JSONArray jsonArray) throws JSONException {
        try {
            // The arguments are parsed before the service is created, so a bad argument skips the
            // start entirely.
            locationJudgeCount = jsonArray.getInt(1);
            isFakeJudgeCount = jsonArray.getInt(2);
            jwd_range = jsonArray.getDouble(3);
            activity = pWebview.getActivity();
            Log.e(TAG, String.format("webview = %s, jsonArray = %s", pWebview, jsonArray));
            mLocationService = new LocationService(activity.getApplicationContext());
            mLocationService.registerListener(mIsFakeSignListener);
            LocationClientOption mOption = mLocationService.getOption();
            //设置发起定位请求的间隔
            mOption.setScanSpan(1000);
            //启用GPS
            mOption.setOpenGps(true);
            //不启用模拟定位
            mOption.setEnableSimulateGps(false);
            //设置返回经纬度坐标类型
            mOption.setCoorType(Utils.CoorType_BD09LL);
            //设置是否使用缓存
            mOption.disableCache(true);
            // The cache is turned off both through the method and through the public field.
            mOption.disableLocCache = true;
            //设置定位模式，可选高精度、低功耗、仅设备
            mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            LocationService.setLocationOption(mOption);
            // Counters, buffers and kept fixes are reset for each request.
            locationCount = 0;
            _location = null;
            _fakeLocation = null;
            errorCount = 0;
            fakeCount = 0;
            sb = new StringBuffer();
            longitudeArr = new ArrayList();
            latitudeArr = new ArrayList();
            // Starting only after the reset means the first result sees clean state.
            mLocationService.start();
            String callbackId = jsonArray.getString(0);
            this._webview = pWebview;
            this._callbackId = callbackId;

        } catch (Exception e) {
            JSUtil.execCallback(pWebview, jsonArray.getString(0), "报错了", JSUtil.ERROR, false);
            e.printStackTrace();
        }
    }
}
