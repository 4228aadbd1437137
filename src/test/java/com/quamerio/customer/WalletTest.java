/*
 * Tests the wallet screen: deposit payment, deposit refund, recharge tiers and the detail records.
 * Each test opens the wallet with a verified member, either through the first home drawer item or
 * by building the screen directly. Payment results are set through the static PayTask.result,
 * which resetPay puts back after every test. Balance and deposit are set on the server first; the
 * tests then click through and wait for texts, toasts and list rows. find and waitRow search the
 * whole view tree for a TextView with exact text, so rows can be checked without their adapters.
 */
package com.quamerio.customer;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.MyWalletActivity;
import com.quamerio.customer.main.RechargeActivity;
import com.quamerio.customer.main.RecodDetailActivity;
import com.quamerio.customer.main.RefDepositStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** 钱包: 押金支付、退押金、充值和明细, 从首页侧栏的"我的钱包"进入。 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends AppTestBase {
    static final String PHONE = "13800000012";
    /**
     * UNPAID keeps whatever PayTask.result held when this class loaded, so resetPay can restore
     * it.
     */
    static final String UNPAID = PayTask.result;
    /**
     * A result string that the app treats as a successful payment.
     */
    static final String PAID = "resultStatus={9000};memo={};result={}";

    @After
    public void resetPay() {
        // PayTask.result is static, so a PAID value left here would leak into later tests.
        PayTask.result = UNPAID;
    }

    /** 已认证会员从首页侧栏第一项进入钱包; homeButton 是首页按会员状态显示的主按钮。 */
    private MyWalletActivity openWallet(String homeButton) {
        loginAs(PHONE);
        server.approveVerify(PHONE);
        // homeShows waits for the home screen's main button text, which depends on whether the
        // deposit is paid.
        MainActivity home = homeShows(homeButton);
        final RecyclerView menu = (RecyclerView) home.findViewById(R.id.rv_user_tools);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return menu.getChildCount() > 0;
            }
        });
        // The drawer fills asynchronously, so the first item is clicked only after at least one
        // child exists.
        menu.getChildAt(0).performClick();
        return follow(home, MyWalletActivity.class);
    }

    /** 视图树里有没有显示 text 的 TextView (列表行)。 */
    private static View find(View view, String text) {
        // Depth-first search in child order that returns the first exact match, or null when
        // nothing matches. Text is compared with equals, so partial matches do not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitRow(final Activity activity, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), text) != null;
            }
        });
    }

    @Test
    public void depositUnpaidShowsFailure() throws Exception {
        MyWalletActivity wallet = openWallet("充押金");
        // 运营方要求的押金
        waitText(wallet, R.id.tv_deposit, "199.0");
        wallet.findViewById(R.id.btn_save).performClick();
        // The second click must not place a second order. The payments list on the server is read
        // by reflection below and must hold one entry.
        wallet.findViewById(R.id.btn_save).performClick(); // 连点: 只下一单
        waitToast("支付失败");
        settle(300);
        assertEquals(1, ((java.util.List<?>) field(server, "payments")).size());
    }

    /** 选了微信后回到钱包: 重建的界面仍勾选微信。 */
    @Test
    public void wechatChoiceStaysAfterResume() {
        loginAs(PHONE);
        server.approveVerify(PHONE);
        // The screen is built directly rather than from home, since only its payment choice is
        // under test.
        ActivityController<MyWalletActivity> controller = Robolectric.buildActivity(MyWalletActivity.class).setup();
        final MyWalletActivity wallet = controller.get();
        waitText(wallet, R.id.tv_deposit, "199.0");
        wallet.findViewById(R.id.rl_wxpay).performClick();
        // Keeps the current check-mark view to detect when pause and resume have rebuilt the
        // layout.
        final View old = wallet.findViewById(R.id.iv_wx_checked);
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return wallet.findViewById(R.id.iv_wx_checked) != old;
            }
        });
        // The new check mark must be created from icon_duihao, which shows that WeChat is still
        // the chosen payment.
        assertEquals(R.mipmap.icon_duihao,
                Shadows.shadowOf(wallet.findViewById(R.id.iv_wx_checked).getBackground()).getCreatedFromResId());
    }

    @Test
    public void depositPaidShowsDepositAndStatementLog() {
        // Sets two balance amounts that the wallet adds up: 12.5 and 3 show as 15.5 below.
        server.setBalance(PHONE, 12.5, 3);
        MyWalletActivity wallet = openWallet("充押金");
        waitText(wallet, R.id.tv_deposit, "199.0");
        PayTask.result = PAID;
        wallet.findViewById(R.id.btn_save).performClick();
        // 到账通知先于 app 收到 9000: 主线程一次只跑一个任务, 服务器上一有支付单就结清 (9000 后的刷新还没发出)
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Runs main-thread tasks one at a time and tries to settle after each, so the server
        // settles before the app handles the paid result. When the looper is idle the thread
        // yields so background requests can progress. The loop fails after 10 seconds.
        while (!server.settleLastPayment(PHONE)) {
            assertTrue("no payment", System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.yield();
            } else {
                main.runOneTask();
            }
        }
        waitToast("支付成功");
        // payTimer 一分钟后解除支付锁 (静态, 不留给其他测试)
        main.idleFor(Duration.ofSeconds(61));
        waitText(wallet, R.id.tv_deposit_money, "199.0元,提现");
        assertEquals("¥ 15.5元,", text(wallet, R.id.tv_money));

        wallet.findViewById(R.id.tv_detail).performClick();
        RecodDetailActivity detail = follow(wallet, RecodDetailActivity.class);
        waitRow(detail, "缴纳押金");
        // Goes up two levels from the matching TextView to reach its list row, so the account and
        // amount checks only look inside that row.
        View row = (View) find(detail.getWindow().getDecorView(), "缴纳押金").getParent().getParent();
        assertNotNull(find(row, "保证金账户"));
        assertNotNull(find(row, "199元"));
    }

    @Test
    public void refundDepositShowsWaitRecord() throws Exception {
        server.setDeposit(PHONE, 199);
        server.setBalance(PHONE, 20, 5);
        MyWalletActivity wallet = openWallet("扫码租车");
        // 20 plus 5 shows as 25.0.
        waitText(wallet, R.id.tv_money, "¥ 25.0元,");
        assertEquals("199.0元,提现", text(wallet, R.id.tv_deposit_money));

        wallet.findViewById(R.id.tv_deposit_money).performClick();
        PopupWindow pop = Shadows.shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // 打开弹窗和退押金共用 3 秒防重复点击
        settle(3100);
        pop.getContentView().findViewById(R.id.btn_refund).performClick();
        waitToast("提现成功,具体信息请查看明细-提现记录！");
        // A successful refund closes the popup.
        assertFalse(pop.isShowing());

        wallet.findViewById(R.id.tv_detail).performClick();
        RecodDetailActivity detail = follow(wallet, RecodDetailActivity.class);
        detail.findViewById(R.id.tv_refund_deposit_record).performClick();
        waitRow(detail, "处理中");
        View status = find(detail.getWindow().getDecorView(), "处理中");
        View row = (View) status.getParent().getParent();
        assertNotNull(find(row, "199元"));
        // 处理中的记录打开提现状态页
        ListView list = (ListView) detail.findViewById(R.id.refund_list);
        // Clicks the row through the ListView at its own position, as a user tap would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        follow(detail, RefDepositStatusActivity.class);

        // 再次租车取消处理中的申请: 记录显示已取消
        rentOverHttp(PHONE, "1");
        wallet.findViewById(R.id.tv_detail).performClick();
        detail = follow(wallet, RecodDetailActivity.class);
        detail.findViewById(R.id.tv_refund_deposit_record).performClick();
        waitRow(detail, "已取消");
    }

    @Test
    public void rechargeRulesAlipayUnpaidWechatAbsent() {
        server.setDeposit(PHONE, 199);
        MyWalletActivity wallet = openWallet("扫码租车");
        waitText(wallet, R.id.tv_deposit_money, "199.0元,提现");
        wallet.findViewById(R.id.rl_money).performClick();
        RechargeActivity recharge = follow(wallet, RechargeActivity.class);
        // Waits for the first tier, then checks the three bonus tiers and that the first tier
        // starts selected.
        waitText(recharge, R.id.tv_recharge1, "20元");
        assertEquals("充50 送5元", text(recharge, R.id.tv_recharge2));
        assertEquals("充100 送15元", text(recharge, R.id.tv_recharge3));
        assertEquals("充200 送40元", text(recharge, R.id.tv_recharge4));
        assertTrue(recharge.findViewById(R.id.tv_recharge1).isSelected());

        recharge.findViewById(R.id.tv_recharge3).performClick();
        recharge.findViewById(R.id.btn_pay).performClick();
        waitToast("支付失败");
        // A failed Alipay payment leaves the recharge screen open.
        assertFalse(recharge.isFinishing());

        recharge.findViewById(R.id.rl_wxpay).performClick();
        recharge.findViewById(R.id.btn_pay).performClick();
        // Choosing WeChat without the app installed shows a toast and keeps the screen open.
        waitToast("请先安装微信");
        assertFalse(recharge.isFinishing());
    }
}
