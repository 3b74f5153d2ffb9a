package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's factory. There is no WeChat here: the API it hands out pays
 * nothing and answers false, so no order is ever paid.
 */
public class WXAPIFactory {
    /** The API createWXAPI hands out. */
    public static IWXAPI api = new IWXAPI() {
        @Override
        public boolean sendReq(PayReq req) {
            return false;
        }
    };

    public static IWXAPI createWXAPI(Context context, String appId) {
        return api;
    }
}
