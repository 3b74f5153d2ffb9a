package it.cloud.dami.tools;

import java.util.List;

/**
 * The gifts, ordered by id from 1: gift id n is getGift().get(n-1).
 */
public class GiftConfigBean {
    int ErrCode;
    List<GiftBean> gift;

    public List<GiftBean> getGift() {
        return gift;
    }

    public static class GiftBean {
        String name;
        // 0 a normal gift, otherwise shown across the top of the host's screen
        int type;
        // absolute address
        String pic;
        // path after DMUrlConfig.ZHUJI
        String icon;
        int price;

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public String getPic() {
            return pic;
        }

        public String getIcon() {
            return icon;
        }

        public int getPrice() {
            return price;
        }
    }
}
