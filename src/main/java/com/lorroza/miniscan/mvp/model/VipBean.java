/*
 * Holds one plan-list response as Gson fills it by field name: the plans in list and an
 * isNeedClick flag. Each ListBean is one plan with its pid, the isAlipay and isWeixin flags,
 * display texts and prices; keys missing from the JSON leave null strings and false flags.
 * VipAdapter shows title and price, and PayYesDialog and RuleAgreementDialog build their texts
 * from the same fields.
 */
package com.lorroza.miniscan.mvp.model;

import java.util.List;

//会员套餐列表，由 Gson 填充
public class VipBean {

    private List<ListBean> list;
    private boolean isNeedClick;

    public List<ListBean> getList() {
        return list;
    }

    public boolean isNeedClick() {
        return isNeedClick;
    }

    public static class ListBean {
        private String pid;
        private boolean isAlipay;
        private boolean isWeixin;
        private String remarks;
        private String buttonText;
        private boolean isShowCycTips;
        private String trialFirstDay;
        private String price;
        private String title;

        public String getPid() {
            return pid;
        }

        public boolean isAlipay() {
            return isAlipay;
        }

        public boolean isWeixin() {
            return isWeixin;
        }

        public String getRemarks() {
            return remarks;
        }

        public String getButtonText() {
            return buttonText;
        }

        public boolean isShowCycTips() {
            return isShowCycTips;
        }

        public String getTrialFirstDay() {
            return trialFirstDay;
        }

        public String getPrice() {
            return price;
        }

        public String getTitle() {
            return title;
        }
    }
}
