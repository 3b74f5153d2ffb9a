/*
 * Walks the money screens against a local ApiServer: buying diamonds through the WeChat pay API,
 * binding a phone and bank card, withdrawing cash with an SMS code, and changing the bound phone.
 * Each setUp registers and logs in a new account; tests set its balances on the server record
 * first, then read what the screens show and what the record holds afterwards. WXAPIFactory.api is
 * a static field that the recharge test swaps for lambdas and restores in a finally block, and
 * SMSSDK.codeSentTo gives the code for a number after a screen has asked for one.
 */
package it.cloud.dami.viewpage.personal;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cloud.it.damiapatch.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.smssdk.SMSSDK;
import it.cloud.dami.AppTestSupport;
import it.cloud.dami.viewpage.personal.income.BindBankActivity;
import it.cloud.dami.viewpage.personal.income.BindTelActivity;
import it.cloud.dami.viewpage.personal.income.CashActivity;
import it.cloud.dami.viewpage.personal.income.CashLogActivity;
import it.cloud.dami.viewpage.personal.income.IncomeActivity;
import it.cloud.dami.viewpage.personal.income.TelChangeActivity;
import it.cloud.dami.viewpage.personal.message.MessageSettingActivity;
import replacement.ApiServer;

import static it.cloud.dami.AppTestSupport.text;
import static it.cloud.dami.AppTestSupport.type;
import static it.cloud.dami.AppTestSupport.call;
import static it.cloud.dami.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoneyPagesTest extends AppTestSupport {
    /**
     * Pre-incremented in setUp, so each test gets a new account; the first is 13866660001.
     */
    static long phone = 13866660000L;
    ApiServer server;
    ApiServer.User me;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.server();
        me = server.addUser("" + ++phone, "pw");
        AppTestSupport.logIn(me.account, "pw");
    }

    /** The recharge screen with its options loaded; a tap on an option's price pays for it. */
    RechargeActivity recharge() throws Exception {
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        ListView options = (ListView) recharge.findViewById(R.id.lv_cash_config);
        // Four options show once the list has loaded.
        waitFor(() -> options.getAdapter() != null && options.getAdapter().getCount() == 4);
        return recharge;
    }

    static void pay(RechargeActivity recharge, int item) {
        ListView options = (ListView) recharge.findViewById(R.id.lv_cash_config);
        // The row comes from the adapter's getView, not from the list's children, and the click
        // listener on its price view does the paying.
        options.getAdapter().getView(item, null, options).findViewById(R.id.list_item_cash).performClick();
    }

    @Test
    public void rechargeIsPaidOnlyWhenWeChatPays() throws Exception {
        me.diamond = 5;
        RechargeActivity recharge = recharge();
        // The balance label shows the server's 5 with two spaces before the unit.
        assertEquals("5  米币", text(recharge, R.id.coin));
        ListView options = (ListView) recharge.findViewById(R.id.lv_cash_config);
        View first = options.getAdapter().getView(0, null, options);
        assertEquals("60钻石", text(first, R.id.list_item_coin));
        assertEquals("6", text(first, R.id.list_item_cash));

        // The stand-in pays nothing: the order reaches it, and the balance stays.
        IWXAPI unpaid = WXAPIFactory.api;
        // A one-element array, so the lambda can record the request it receives.
        PayReq[] asked = new PayReq[1];
        try {
            WXAPIFactory.api = req -> {
                asked[0] = req;
                // Records the order and passes it on to the saved API, which credits nothing.
                return unpaid.sendReq(req);
            };
            pay(recharge, 0);
            waitFor(() -> asked[0] != null);
            // A fresh recharge screen re-reads the balance, which is still 5.
            assertEquals("5  米币", text(recharge(), R.id.coin));

            // Set to paid, WeChat tells the server, which credits the item's diamonds.
            WXAPIFactory.api = req -> {
                try {
                    // Tells the server the prepay id was paid. ErrCode is compared with the Double
                    // 0.0 because Double.equals only matches another Double, and exceptions are
                    // wrapped because sendReq can't throw checked ones.
                    return call("/pay/weixin_notify?prepayid=" + req.prepayId).get("ErrCode").equals(0.0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
            pay(recharge, 1);
            // Option 1 adds 300 diamonds: 5 + 300 = 305.
            waitFor(() -> me.diamond == 305);
        } finally {
            // Restored even when an assertion fails, so later tests see the original API.
            WXAPIFactory.api = unpaid;
        }
        assertEquals("305  米币", text(recharge(), R.id.coin));
    }

    @Test
    public void bindPhoneAndCardThenWithdraw() throws Exception {
        me.rice = 500;
        IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class).setup().get();
        // 500 rice show as 50元, so 10 rice make one yuan.
        waitFor(() -> "50元".equals(text(income, R.id.tv_income_cash)));
        assertEquals("500", text(income, R.id.tv_income_rice));

        income.findViewById(R.id.tv_income_takecash).performClick();
        // Taking cash with no bound phone opens the phone-binding screen.
        BindTelActivity bindTel = Robolectric.buildActivity(BindTelActivity.class, shadowOf(income).getNextStartedActivity()).setup().get();
        type(bindTel, R.id.et_bindtel_tel, "13912345678");
        bindTel.findViewById(R.id.tv_bindtel_getcode).performClick();
        // The typed code is the one sent to that number after the get-code tap.
        type(bindTel, R.id.et_bindtel_code, SMSSDK.codeSentTo("13912345678"));
        bindTel.findViewById(R.id.btn_bindtel_next).performClick();
        waitFor(() -> bindTel.isFinishing());
        assertEquals("13912345678", me.cashTel);

        BindBankActivity bindBank = Robolectric.buildActivity(BindBankActivity.class, shadowOf(bindTel).getNextStartedActivity()).setup().get();
        String bank = text(bindBank, R.id.spinner);
        type(bindBank, R.id.et_bindbank_cardnum, "6222000011112222");
        type(bindBank, R.id.et_bindbank_cardname, "张三");
        bindBank.findViewById(R.id.btn_bindbank_next).performClick();
        waitFor(() -> bindBank.isFinishing());
        // The server stores the card as the spinner's bank, the card number and the name, joined
        // by spaces.
        assertEquals(bank + " 6222000011112222 张三", me.card);

        CashActivity cash = Robolectric.buildActivity(CashActivity.class, shadowOf(bindBank).getNextStartedActivity()).setup().get();
        waitFor(() -> "50元".equals(text(cash, R.id.tv_cash_canTake)));
        // More than can be taken, even past an int, comes down to what can be.
        type(cash, R.id.et_cash_wantTake, "99999999999");
        // 99999999999 is above Integer.MAX_VALUE (2147483647), and the field is rewritten to the
        // 50 available.
        assertEquals("50", text(cash, R.id.et_cash_wantTake));
        type(cash, R.id.et_cash_wantTake, "20");
        cash.findViewById(R.id.btn_cash_next).performClick();
        Intent confirm = shadowOf(cash).getNextStartedActivity();
        // The amount travels to the code screen as a string extra.
        assertEquals("20", confirm.getStringExtra("money"));
        TelChangeActivity code = Robolectric.buildActivity(TelChangeActivity.class, confirm).setup().get();
        // The bound phone shows only its first three and last four digits, 139 and 5678.
        waitFor(() -> "139****5678".equals(text(code, R.id.tv_bind_tel)));
        code.findViewById(R.id.tv_telchange_getcode).performClick();
        type(code, R.id.et_telchange_code, "x");
        code.findViewById(R.id.btn_telchange_next).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(code, R.id.et_telchange_code, SMSSDK.codeSentTo("13912345678"));
        code.findViewById(R.id.btn_telchange_next).performClick();
        waitFor(() -> code.isFinishing());
        // The 50 available minus the 20 withdrawn leaves 30 on the server.
        assertEquals("30", call("/card/show_cash?token=" + me.token).get("money"));

        CashLogActivity log = Robolectric.buildActivity(CashLogActivity.class, shadowOf(code).getNextStartedActivity()).setup().get();
        ListView records = (ListView) log.findViewById(R.id.lv_cashlog);
        waitFor(() -> records.getAdapter() != null && records.getAdapter().getCount() == 1);
        View record = records.getAdapter().getView(0, null, records);
        assertEquals("20", text(record, R.id.tv_cashlog_money));
        // A single record for 20, shown in its pending state.
        assertEquals("审核中...", text(record, R.id.tv_cashlog_statue));
    }

    @Test
    public void wrongCodeWhenChangingThePhone() throws Exception {
        // Set on the server record, so the change-phone screen reads it from there.
        me.cashTel = "13912340000";
        MessageSettingActivity setting = Robolectric.buildActivity(MessageSettingActivity.class,
                new Intent().putExtra("parameter", "1")).setup().get();
        assertEquals("更改绑定手机", text(setting, R.id.btn_message_clearList));
        setting.findViewById(R.id.btn_message_clearList).performClick();
        TelChangeActivity change = Robolectric.buildActivity(TelChangeActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        waitFor(() -> "139****0000".equals(text(change, R.id.tv_bind_tel)));
        change.findViewById(R.id.tv_telchange_getcode).performClick();
        // The right code with an x in front, so it is rejected as a wrong code.
        type(change, R.id.et_telchange_code, "x" + SMSSDK.codeSentTo("13912340000"));
        change.findViewById(R.id.btn_telchange_next).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The bound phone stays as it was.
        assertEquals("13912340000", me.cashTel);
    }
}
