/*
 * Holds an order-creation response as Gson fills it: tid names the order and is what
 * checkPayResult later sends back, while ParamsBean carries the payment parameters.
 * PayPresenter.createOrder hands the whole bean to the view through onPayParamsReady.
 */
package com.lorroza.miniscan.mvp.model;

import com.google.gson.annotations.SerializedName;

//下单返回的订单号与支付参数，由 Gson 填充
public class WxPayParamBean {

    private String tid;
    private ParamsBean params;

    public String getTid() {
        return tid;
    }

    public ParamsBean getParams() {
        return params;
    }

    public static class ParamsBean {
        private String timestamp;
        private String sign;
        private String prepayid;
        private String partnerid;
        private String noncestr;
        /**
         * The JSON key is package, a reserved word in Java, so the field is named packageX and
         * mapped back by this annotation.
         */
        @SerializedName("package")
        private String packageX;
        private boolean isSign;
        private String params;

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getPackageX() {
            return packageX;
        }

        public boolean isSign() {
            return isSign;
        }

        public String getParams() {
            return params;
        }
    }
}
