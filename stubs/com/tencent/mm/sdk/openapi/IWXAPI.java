package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's API: the app sends its payment request through it.
 */
public interface IWXAPI {
    boolean sendReq(PayReq req);
}
