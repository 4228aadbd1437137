/*
 * Covers drawer items 4 to 8 (indexes 3 to 7 passed to `drawer`) against the test server: vouchers
 * and their history, credit score, ride cards, long rent and inviting friends. Each test opens its
 * screen from a logged-in home and follows the activities it starts with `follow`. It reads list
 * contents as text through `rows` and `texts`, which flatten every row into `|`-separated cell
 * text. Two tests change server records directly, by reflection, to set up history pages or an
 * unreadable booking time. `finishing`, `rows`, `waitRows` and `texts` are package-visible so
 * another test class can use them.
 */
package com.quamerio.customer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerio.customer.main.BuyCardActivity;
import com.quamerio.customer.main.CreditDetailActivity;
import com.quamerio.customer.main.FinishRentActivity;
import com.quamerio.customer.main.InviteActivity;
import com.quamerio.customer.main.LocationShopActivity;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.RechargeActivity;
import com.quamerio.customer.main.ShowCreditActivity;
import com.quamerio.customer.main.ShowCreditXieYiActivity;
import com.quamerio.customer.main.ShowInviteActivity;
import com.quamerio.customer.main.ShowRentActivity;
import com.quamerio.customer.main.VoucherActivity;
import com.quamerio.customer.main.VoucherHistoryActivity;
import com.quamerio.stub.server.StubServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 侧滑菜单的第 4..8 项: 优惠券、信用积分、骑行卡、长租、邀请好友。 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends AppTestBase {
    static final String PHONE = "13800000001";

    @Test
    public void voucherRedeemedOnceThenSpentOnRideCardShowsInHistory() throws Exception {
        // The member has 20 in cash; the 10 voucher redeemed below brings the spendable total to
        // the card's 30.
        server.setBalance(PHONE, 20, 0);
        MainActivity home = loggedInHome(PHONE);
        VoucherActivity voucher = drawer(home, 3, VoucherActivity.class);
        redeem(voucher, "WELCOME10");
        waitToast("兑换成功");
        waitRows((ListView) voucher.findViewById(R.id.voucher_list), "新人代金券");
        // The same code a second time is refused with the server's message.
        redeem(voucher, "WELCOME10");
        waitToast("该兑换码已被使用");

        // 代金券 10 + 现金 20 正好买一张 30 元的骑行卡
        final BuyCardActivity card = drawer(home, 5, BuyCardActivity.class);
        // The price text appears first; `moneyTotal` arrives with a separate member request.
        waitText(card, R.id.card_buy, "30元立即购买");
        // 页面不显示余额: 等它的会员信息请求回来
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 20 in cash plus the 10 voucher; clicking before this would be judged against a
                // lower balance.
                return (Double) field(card, "moneyTotal") == 30;
            }
        });
        card.findViewById(R.id.card_buy).performClick();
        View pop = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(pop).contains("账户余额 (¥ 30.00)"));
        pop.findViewById(R.id.button_buy).performClick();
        waitToast("购买成功!");
        assertTrue(card.isFinishing());

        voucher.findViewById(R.id.tv_appeal).performClick();
        VoucherHistoryActivity history = follow(voucher, VoucherHistoryActivity.class);
        ListView used = (ListView) history.findViewById(R.id.voucher_list_history);
        // The used voucher now appears in history with its used status.
        waitRows(used, "新人代金券|");
        assertTrue(rows(used).contains("已使用|"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void voucherHistoryLoadMoreAfterOfflineSkipsNoPage() throws Exception {
        // Adds 16 used coupons to the first member record held by the server, one more than the 15
        // rows the first page shows, so a second page exists.
        loginAs(PHONE);
        List<Object> used = (List<Object>) field(((List<?>) field(server, "members")).get(0), "coupons");
        for (int i = 0; i < 16; i++) {
            used.add(new HashMap<>(Collections.singletonMap("status", "USED")));
        }
        VoucherHistoryActivity history = launch(VoucherHistoryActivity.class);
        ListView list = (ListView) history.findViewById(R.id.voucher_list_history);
        // Waits for the full first page of 15 rows before trying to load more.
        RecordTest.waitRows(list, 15);
        RecordTest.loadMoreOffline(history, list, 16);
    }

    @Test
    public void rideCardWithoutBalanceLeadsToRecharge() {
        MainActivity home = loggedInHome(PHONE);
        BuyCardActivity card = drawer(home, 5, BuyCardActivity.class);
        waitText(card, R.id.card_buy, "30元立即购买");
        assertTrue(text(card, R.id.show_card_time).contains("每天免费骑行60分钟"));
        card.findViewById(R.id.card_buy).performClick();
        confirm("您的余额不足,请先充值！");
        // The card screen finishes first, then the recharge screen is started.
        waitFor(finishing(card));
        follow(card, RechargeActivity.class);
    }

    @Test
    public void creditScoreLogDetailAndRules() {
        MainActivity home = loggedInHome(PHONE);
        ShowCreditActivity credit = drawer(home, 4, ShowCreditActivity.class);
        waitText(credit, R.id.tv_mycredit, "100");
        waitRows((ListView) credit.findViewById(R.id.sr_list), "注册奖励|");
        assertTrue(rows((ListView) credit.findViewById(R.id.sr_list)).contains("100分|"));
        credit.findViewById(R.id.sr_more).performClick();
        CreditDetailActivity detail = follow(credit, CreditDetailActivity.class);
        waitRows((ListView) detail.findViewById(R.id.record_list), "注册奖励|");
        credit.findViewById(R.id.sr_intudence).performClick();
        ShowCreditXieYiActivity rules = follow(credit, ShowCreditXieYiActivity.class);
        assertEquals("https://app.rental.example/static/help/static/help/CreditRules.html", url(rules, R.id.web_view));
    }

    @Test
    public void longRentShowsStoreAndDeadlineThenPickup() throws Exception {
        MainActivity home = loggedInHome(PHONE);
        // No booking yet: the screen only shows a toast.
        drawer(home, 6, ShowRentActivity.class);
        waitToast("您还没有长租预约");

        server.applyLongrent(PHONE, 30);
        ShowRentActivity rent = drawer(home, 6, ShowRentActivity.class);
        waitText(rent, R.id.showday, "30天");
        assertEquals("城东路88号门店", text(rent, R.id.show_address));
        // 取车截止: 预约时间 + 24 小时
        long deadline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse(text(rent, R.id.show_time_day) + " " + text(rent, R.id.show_time_min)).getTime();
        // The pick-up deadline shown must be about 24 h from now; the 60 s tolerance covers time
        // spent during the test.
        assertTrue(Math.abs(deadline - new Date().getTime() - 24 * 3600000L) < 60000);

        rent.findViewById(R.id.rel_address).performClick();
        LocationShopActivity shop = follow(rent, LocationShopActivity.class);
        assertEquals("城东路88号门店", text(shop, R.id.tv_address));
        assertEquals("0571-86000003", text(shop, R.id.tv_phone));

        // Confirming pick-up closes this screen and opens the finished-rent summary.
        rent.findViewById(R.id.confirm_car).performClick();
        waitFor(finishing(rent));
        FinishRentActivity done = follow(rent, FinishRentActivity.class);
        waitText(done, R.id.finish_day, "30天");
        assertEquals("0天1小时", text(done, R.id.show_have_day));

        // 预约时间读不出: 不显示截止时间, 门店照常显示
        Method member = StubServer.class.getDeclaredMethod("member", String.class);
        member.setAccessible(true);
        ((Map<String, Object>) field(member.invoke(server, PHONE), "longrent")).put("createtime", "");
        // Even without a deadline the store address is still shown.
        waitText(drawer(home, 6, ShowRentActivity.class), R.id.show_address, "城东路88号门店");
    }

    @Test
    public void inviteSharesDownloadPageToWeChatAndOpensItsRules() throws Exception {
        MainActivity home = loggedInHome(PHONE);
        InviteActivity invite = drawer(home, 7, InviteActivity.class);
        // 包住页面的微信 api, 看它交出的请求 (微信未安装: 仍由原 api 回答)
        final List<BaseReq> sent = new ArrayList<>();
        // The screen's own API object is kept so the wrapper can pass calls on and keep their real
        // answers.
        final IWXAPI wx = (IWXAPI) field(invite, "api");
        Field api = InviteActivity.class.getDeclaredField("api");
        api.setAccessible(true);
        // The private `api` field is swapped for a wrapper that records every request it is given.
        api.set(invite, new IWXAPI() {
            public boolean registerApp(String appId) {
                return wx.registerApp(appId);
            }

            public boolean sendReq(BaseReq req) {
                sent.add(req);
                return wx.sendReq(req);
            }
        });
        // The chat button and the moments button, paired with the share scene each must request.
        int[] buttons = {R.id.ll_wx, R.id.ll_moments};
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < buttons.length; i++) {
            // Cleared so the toast read below comes from this click, not the previous one.
            ShadowToast.reset();
            invite.findViewById(buttons[i]).performClick();
            // Without WeChat installed the screen still builds and sends the request before
            // showing this toast, so `sent` gets one entry per click.
            assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals("邀请好友", req.message.title);
            assertEquals("http://app.bikeshare.example/static/download/index.html",
                    ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        }
        invite.findViewById(R.id.tv_invite_rule).performClick();
        ShowInviteActivity rules = follow(invite, ShowInviteActivity.class);
        assertEquals("http://app.bikerent.example/static/help/static/help/invitingrules.html", url(rules, R.id.web_view));
    }

    /**
     * Opens the redeem dialog, types the code and confirms; the result toast is awaited by the
     * caller.
     */
    private static void redeem(VoucherActivity voucher, String code) {
        voucher.findViewById(R.id.voucher_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(code);
        dialog.findViewById(R.id.duihua_button).performClick();
    }

    // ------------------------------------------------------------------ 两个测试类共用

    static Callable<Boolean> finishing(final Activity activity) {
        // Polled through `waitFor` because an activity finishes only after its server reply is
        // handled.
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** 列表每一行的文字, 各控件以 | 相连, 行以换行相连。 */
    static String rows(ListView list) {
        // With header or footer views the adapter is wrapped; unwrapping keeps only the data rows.
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with a null convert view, so no recycled row text can leak
            // in.
            sb.append(texts(adapter.getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /**
     * Polls until some row's text contains `part`; with a trailing `|` the part must end at a cell
     * boundary.
     */
    static void waitRows(final ListView list, final String part) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).contains(part);
            }
        });
    }

    static String texts(View view) {
        // Every TextView subclass, buttons and edit fields included, contributes its text followed
        // by `|`.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        // Other views add nothing themselves; groups collect their children's text depth first, in
        // child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
