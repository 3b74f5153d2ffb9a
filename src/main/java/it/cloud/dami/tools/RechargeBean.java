/*
 * Wraps the prepay reply: an error code with no getter, and a nested holder of the four string
 * fields of the order.
 */
package it.cloud.dami.tools;

/**
 * The reply of /pay/weixin_prepay: the WeChat order to pay.
 */
public class RechargeBean {
    int ErrCode;
    Weixin weixin;

    public Weixin getWeixin() {
        return weixin;
    }

    public static class Weixin {
        String prepayid;
        String noncestr;
        String timestamp;
        String sign;

        public String getPrepayid() {
            return prepayid;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
