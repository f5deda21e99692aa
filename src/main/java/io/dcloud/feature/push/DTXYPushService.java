package io.dcloud.feature.push;

import com.igexin.sdk.PushService;

/**
 * Push服务类。
 * 
 */
public class DTXYPushService extends PushService
{
}
