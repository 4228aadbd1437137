/*
 * Robolectric tests that walk the notice and help screens through their clicks and check what each
 * screen shows or opens. Each test logs in or launches an activity with the AppTestBase helpers
 * and waits for replies from the in-process test server with waitFor. It then follows each click
 * into the next activity with open and checks the URL that activity loaded or the text of the
 * dialog it showed. The paging test changes the server's notices list by reflection before
 * launching, and it reuses the list helpers from RecordTest.
 */
package com.quamerio.customer;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quamerio.customer.main.CustomerInfoActivity;
import com.quamerio.customer.main.GuideActivity;
import com.quamerio.customer.main.HelpActivity;
import com.quamerio.customer.main.HelpDetActivity;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.MessActivity;
import com.quamerio.customer.main.ShowIntudenceActivity;
import com.quamerio.customer.main.ShowXieYi2Activity;
import com.quamerio.customer.main.ShowXieYiActivity;
import com.quamerio.customer.main.YouhuiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** 公告: 首页滚动标题、活动中心; 常见问题、使用指南、协议和客服电话。 */
@RunWith(RobolectricTestRunner.class)
public class NoticeHelpTest extends AppTestBase {
    /**
     * Member phone that loggedInHome logs in as for the ticker and help tests.
     */
    static final String PHONE = "13800000018";

    @Test
    public void tickerShowsHeadlinesAndActivityCentreListsNotices() {
        MainActivity home = loggedInHome(PHONE);
        final ViewFlipper vf = (ViewFlipper) home.findViewById(R.id.vf);
        // The ticker headlines come from an asynchronous reply, so reading the children before
        // there are 2 would find an empty flipper.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return vf.getChildCount() == 2;
            }
        });
        assertEquals("充值送代金券", ((TextView) vf.getChildAt(0)).getText().toString());
        assertEquals("骑行卡限时优惠", ((TextView) vf.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_act).getVisibility());

        // ib_mess starts MessActivity; open waits for that start and builds the activity from the
        // intent it used.
        home.findViewById(R.id.ib_mess).performClick();
        MessActivity mess = open(home, MessActivity.class);
        final ListView list = (ListView) mess.findViewById(R.id.message_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The 2 subtracted adapter entries are not notices, so the wait ends when 3
                // notices are listed, that is an adapter count of 5.
                return list.getAdapter().getCount() - 2 == 3;
            }
        });
        // 最新的在前; 没有链接的公告点开是标题和内容
        list.performItemClick(null, 1, 0);
        // Position 1 is the first notice row. Clicking a notice with no link shows a dialog rather
        // than starting an activity, so the latest dialog holds that notice's title and content.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("文明骑行倡议", ((TextView) dialog.findViewById(R.id.iv_title)).getText().toString());
        assertEquals("请在还车区域内停车，按规定上锁。",
                ((TextView) dialog.findViewById(R.id.iv_content)).getText().toString());
        // 有链接的公告打开活动页
        list.performItemClick(null, 2, 0);
        // Position 2 is a notice with a link, so the click starts YouhuiActivity, and its web view
        // must have loaded that link.
        assertEquals("http://app.bikeshare.example/static/activity/recharge.html",
                url(open(mess, YouhuiActivity.class), R.id.web_view));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void noticesLoadMoreAfterOfflineSkipNoPage() throws Exception {
        // The private notices list is read by reflection and appended to itself, so 3 notices
        // become 6: a first page of 5 rows and one row left for load more.
        List<Object> notices = (List<Object>) field(server, "notices");
        notices.addAll(notices);
        MessActivity mess = launch(MessActivity.class);
        ListView list = (ListView) mess.findViewById(R.id.message_list);
        RecordTest.waitRows(list, 5);
        // MessActivity is passed as the load-more listener; the helper checks that the offline
        // attempt leaves the page unchanged, so the next attempt reaches 6 rows.
        RecordTest.loadMoreOffline(mess, list, 6);
    }

    @Test
    public void helpGuideAgreementsAndServicePhone() throws Exception {
        final MainActivity home = loggedInHome(PHONE);
        // Each sheet call targets one entry view on the home screen, and open then waits for the
        // activity that entry starts.
        sheet(home, R.id.ll_user_problem);
        HelpActivity help = open(home, HelpActivity.class);
        help.findViewById(R.id.tv_lin1).performClick();
        HelpDetActivity question = open(help, HelpDetActivity.class);
        assertEquals("http://app.bikeshare.example/static/help/question1.html", url(question, R.id.web_view));
        // The help detail page also offers a call button.
        assertEquals(View.VISIBLE, question.findViewById(R.id.help_call).getVisibility());

        sheet(home, R.id.ll_user_info);
        GuideActivity guide = open(home, GuideActivity.class);
        guide.findViewById(R.id.show_use_app).performClick();
        // Both guide entries start ShowIntudenceActivity and differ only in the page loaded into
        // join_web.
        assertEquals("http://app.bikerent.example/static/help/app.html",
                url(open(guide, ShowIntudenceActivity.class), R.id.join_web));
        guide.findViewById(R.id.show_use_car).performClick();
        assertEquals("http://app.bikerent.example/static/help/bike.html",
                url(open(guide, ShowIntudenceActivity.class), R.id.join_web));

        // 设置 (抽屉第 3 项) 里的两份协议
        tapMenu(home, 2);
        CustomerInfoActivity settings = open(home, CustomerInfoActivity.class);
        settings.findViewById(R.id.rl_xieyi1).performClick();
        assertEquals("http://app.bikerent.example/static/help/agreement.html",
                url(open(settings, ShowXieYiActivity.class), R.id.web_view));
        settings.findViewById(R.id.rl_xieyi2).performClick();
        assertEquals("http://app.bikerent.example/static/help/recharge.html",
                url(open(settings, ShowXieYi2Activity.class), R.id.web_view));

        // 客服电话: 运营方的号码 (getCustomer 回来后才有), 点号码拨号
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polls the private field by reflection rather than the UI, because the number
                // only appears in the dialog that is opened next.
                return !"".equals(field(home, "servicetel"));
            }
        });
        sheet(home, R.id.ll_user_kefu);
        TextView phone = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.phone_list);
        // The operator's two numbers are shown joined by a comma in one TextView.
        assertEquals("0571-86000001,0571-86000002", phone.getText().toString());
        phone.performClick();
        Intent dial = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The whole joined string, comma included, becomes the tel: URI; ACTION_DIAL opens the
        // dialer and places no call.
        assertEquals("tel:0571-86000001,0571-86000002", dial.getData().toString());
    }
}
