/*
 * Holds recharge configuration: an error code, a diamond count, and a list of purchasable
 * RechargeItem entries. Each entry carries a description, a diamond amount, a string item id and
 * an int money value.
 */
package it.cloud.dami.tools;

import java.util.List;

public class RechargeConfigBean {
    int ErrCode;
    int diamond;
    List<RechargeItem> item;

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public int getDiamond() {
        return diamond;
    }

    public void setDiamond(int diamond) {
        this.diamond = diamond;
    }

    public List<RechargeItem> getItem() {
        return item;
    }

    public void setItem(List<RechargeItem> item) {
        this.item = item;
    }

    /**
     * RechargeItem is an inner, non-static class, so creating one directly needs an enclosing
     * RechargeConfigBean instance, as in outer.new RechargeItem().
     */
    public class RechargeItem{
        String Describe;
        int Diamond;
        /**
         * ItemId is held as a String, while the diamond and money amounts are ints.
         */
        String ItemId;
        int Money;

        public int getDiamond() {
            return Diamond;
        }

        public void setDiamond(int diamond) {
            Diamond = diamond;
        }

        public String getDescribe() {
            return Describe;
        }

        public void setDescribe(String describe) {
            Describe = describe;
        }

        public String getItemId() {
            return ItemId;
        }

        public void setItemId(String itemId) {
            ItemId = itemId;
        }

        public int getMoney() {
            return Money;
        }

        public void setMoney(int money) {
            Money = money;
        }
    }
}
