/*
 * Walks the settings screen (drawer index 2) and the pages it opens, checking only what each
 * screen shows, stores or starts. Changing the phone number runs two SMS-verified steps. The first
 * step forwards its result so the second step's result reaches settings, which stores the new
 * name, clears the token and opens login. The wallet test pays and refunds the deposit through
 * HTTP posts and server settlement, then checks the payment and refund records. The last test
 * opens the message, about and join pages and the two agreement pages. Row and text comparisons
 * use MenuScreensTest helpers, which join visible texts with "|".
 */
package com.quamerio.customer;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.quamerio.customer.main.AboutUsActivity;
import com.quamerio.customer.main.ChangePhoneActivity;
import com.quamerio.customer.main.CustomerInfoActivity;
import com.quamerio.customer.main.JoinActivity;
import com.quamerio.customer.main.LoginActivity;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.MessageActivity;
import com.quamerio.customer.main.MyWalletActivity;
import com.quamerio.customer.main.NewPhoneActivity;
import com.quamerio.customer.main.PayRecordActivity;
import com.quamerio.customer.main.RechargeActivity;
import com.quamerio.customer.main.RechargeAgreActivity;
import com.quamerio.customer.main.RefundDepositActivity;
import com.quamerio.customer.main.RentAgreactivity;
import com.quamerio.customer.main.RentCarActivity;
import com.quamerio.customer.main.ServiceActivity;
import com.quamerio.customer.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import static com.quamerio.customer.MenuScreensTest.PHONE;
import static com.quamerio.customer.MenuScreensTest.finishing;
import static com.quamerio.customer.MenuScreensTest.rows;
import static com.quamerio.customer.MenuScreensTest.texts;
import static com.quamerio.customer.MenuScreensTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 设置页 (侧滑菜单第 3 项) 的各行、钱包的两条记录、充值页和租车页的协议链接。 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends AppTestBase {
    static final String NEW_PHONE = "13900000002";

    @Test
    public void changePhoneStoresNewNumberAndShowsLogin() {
        // Drawer position 2 opens the settings screen.
        CustomerInfoActivity info = drawer(loggedInHome(PHONE), 2, CustomerInfoActivity.class);
        info.findViewById(R.id.rl_change_phone).performClick();
        // peek leaves the intent queued so follow can build the change screen from it. The request
        // is kept to deliver the final result by hand further down.
        Intent request = Shadows.shadowOf(info).peekNextStartedActivityForResult().intent;
        ChangePhoneActivity change = follow(info, ChangePhoneActivity.class);
        assertEquals(PHONE, text(change, R.id.tv_username));
        change.findViewById(R.id.tv_verify).performClick();
        waitToast("验证码已发送");
        // A code that cannot match the sent one is rejected with a toast before the real code is
        // tried.
        enter(change, R.id.et_verify, "000000x");
        change.findViewById(R.id.btn_next).performClick();
        waitToast("验证码错误");
        enter(change, R.id.et_verify, server.lastSmsCode(PHONE));
        change.findViewById(R.id.btn_next).performClick();
        waitFor(finishing(change));
        // The next screen is started with FLAG_ACTIVITY_FORWARD_RESULT, so its result is meant for
        // settings, not for this screen.
        assertTrue((Shadows.shadowOf(change).peekNextStartedActivity().getFlags()
                & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);

        NewPhoneActivity phone = follow(change, NewPhoneActivity.class);
        phone.findViewById(R.id.tv_verify).performClick();
        // Asking for a code with an empty number shows a toast first.
        waitToast("请输入手机号!");
        enter(phone, R.id.et_username, NEW_PHONE);
        phone.findViewById(R.id.tv_verify).performClick();
        waitToast("验证码已发送");
        // The code comes from the server for the new number, not the old one.
        enter(phone, R.id.et_verify, server.lastSmsCode(NEW_PHONE));
        phone.findViewById(R.id.btn_next).performClick();
        waitToast("变更成功");
        ShadowActivity shadow = Shadows.shadowOf(phone);
        assertTrue(phone.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(NEW_PHONE, shadow.getResultIntent().getStringExtra("username"));

        // Robolectric 不经 FLAG_ACTIVITY_FORWARD_RESULT 转交结果: 手动交给设置页
        Shadows.shadowOf(info).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        // After the forwarded result, settings has stored the new number as membername and emptied
        // the token. It then opens login and finishes itself.
        assertEquals(NEW_PHONE, prefs().getString("membername", ""));
        assertEquals("", prefs().getString("token", ""));
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void serviceListsTheCityOperators() {
        CustomerInfoActivity info = drawer(loggedInHome(PHONE), 2, CustomerInfoActivity.class);
        info.findViewById(R.id.rl_service).performClick();
        ServiceActivity service = follow(info, ServiceActivity.class);
        ListView list = (ListView) service.findViewById(R.id.lv_custom_service);
        // Waits for the first operator's row, then checks that the list ends with the WeChat row.
        waitRows(list, "城东运营点|0571-86000001,0571-86000002|");
        assertTrue(rows(list).endsWith("微信客服|example_support01|\n"));
    }

    @Test
    public void walletRecordsAndRechargeAgreement() throws Exception {
        server.approveVerify(PHONE);
        // 押金经支付宝缴纳 (会员的会话直接下单, 替身服务器结算): 不是充值, 不进充值记录
        post("member/quickLogin.json", "membername=" + PHONE + "&token=" + server.memberToken(PHONE));
        post("member/account/alipayDeposit.json", "");
        assertTrue(server.settleLastPayment(PHONE));
        MyWalletActivity wallet = drawer(loggedInHome(PHONE), 0, MyWalletActivity.class);
        wallet.findViewById(R.id.tv_deposit_money).performClick();
        // Waits past the shared 3-second guard, so the refund click in the popup is not dropped.
        settle(3100);// 打开弹窗和退押金共用 3 秒防重复点击
        Shadows.shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_refund).performClick();
        waitToast("提现成功,具体信息请查看明细-提现记录！");

        wallet.findViewById(R.id.rl_money).performClick();
        RechargeActivity recharge = follow(wallet, RechargeActivity.class);
        waitText(recharge, R.id.tv_recharge1, "20元");
        recharge.findViewById(R.id.tv_recharge_agre).performClick();
        RechargeAgreActivity agreement = follow(recharge, RechargeAgreActivity.class);
        // The exact URL is checked, including its repeated path segment.
        assertEquals("https://app.bikeshare.example/static/help/static/help/Recharge.html",
                url(agreement, R.id.web_view));
        // 支付宝替身答"未支付"; 到账由替身服务器结算
        recharge.findViewById(R.id.btn_pay).performClick();
        // The app reports the failed payment, yet the order stays on the server. Settling it there
        // is what makes the 20-yuan top-up appear in the records below.
        waitToast("支付失败");
        assertTrue(server.settleLastPayment(PHONE));

        wallet.findViewById(R.id.rl_pay_record).performClick();
        PayRecordActivity payments = follow(wallet, PayRecordActivity.class);
        waitRows((ListView) payments.findViewById(R.id.record_list), "充值|");
        assertTrue(rows((ListView) payments.findViewById(R.id.record_list)).contains("|20元|"));
        // The 199 deposit must not appear among the payment records.
        assertFalse(rows((ListView) payments.findViewById(R.id.record_list)).contains("199元"));
        wallet.findViewById(R.id.rl_refund_record).performClick();
        RefundDepositActivity refunds = follow(wallet, RefundDepositActivity.class);
        // The refund made above appears as a 199-yuan deposit refund that is still being
        // processed.
        waitRows((ListView) refunds.findViewById(R.id.refund_list), "退押金|199元|");
        assertTrue(rows((ListView) refunds.findViewById(R.id.refund_list)).contains("处理中|"));
    }

    @Test
    public void staticPagesFromSettingsAndRentCar() {
        server.approveVerify(PHONE);
        server.setDeposit(PHONE, 199);
        MainActivity home = loggedInHome(PHONE);
        CustomerInfoActivity info = drawer(home, 2, CustomerInfoActivity.class);
        info.findViewById(R.id.rl_message).performClick();
        assertTrue(texts(follow(info, MessageActivity.class).getWindow().getDecorView()).contains("消息|暂无消息|"));
        info.findViewById(R.id.rl_about).performClick();
        assertTrue(texts(follow(info, AboutUsActivity.class).getWindow().getDecorView()).contains("关于我们|"));
        info.findViewById(R.id.rl_join).performClick();
        JoinActivity join = follow(info, JoinActivity.class);
        // The join page is opened with showweb "2", and its web view loads a URL that starts with
        // the address below.
        assertEquals("2", join.getIntent().getStringExtra("showweb"));
        assertTrue(url(join, R.id.join_web).startsWith("http://www.rentpartner.example/static/adver/1/index.html?t="));

        // 扫码租车: 扫码页交回车号, 租车页的用户协议
        home.findViewById(R.id.btn_scan_list).performClick();
        Intent scan = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Bluetooth binding is set up before the result is delivered, because the result opens the
        // rent screen.
        bindBle(app);
        // The scan result is handed over in the "result" extra as a bare code, without going
        // through the camera.
        Shadows.shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "100234"));
        RentCarActivity rent = follow(home, RentCarActivity.class);
        rent.findViewById(R.id.tv_rent_agre).performClick();
        RentAgreactivity terms = follow(rent, RentAgreactivity.class);
        assertEquals("http://app.bikeshare.example/static/help/static/help/agreement.html", url(terms, R.id.web_view));
    }

    /**
     * Replaces the text of the EditText with the given id on that screen.
     */
    private static void enter(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
