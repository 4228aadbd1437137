/*
 * Robolectric tests for ride records, bills, appeals and list paging. Each ride is first created
 * over HTTP against the test server, and only then is the UI opened. ride rents and returns a bike
 * through the member's session and returns the order. The static helpers rows, waitRows,
 * loadMoreOffline and types are package-visible, and NoticeHelpTest reuses waitRows and
 * loadMoreOffline. List checks count data rows only, leaving out header and footer views. Before
 * each appeal submission the tests use settle to wait out the submit button's one-second guard.
 */
package com.quamerio.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamerio.customer.main.AppealActivity;
import com.quamerio.customer.main.AppealDetailActivity;
import com.quamerio.customer.main.DoAppealActivity;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.RecordFinishActivity;
import com.quamerio.customer.main.RentRecordActivity;
import com.quamerio.customer.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 行程记录、账单、申诉与反馈记录; 列表的下拉刷新/加载更多规则。 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTestBase {
    static final String PHONE = "13800000016";

    /** 会员用自己的会话经服务器接口骑一次车 (租车 + 在还车区域内还车), 返回订单。 */
    private JSONObject ride() throws Exception {
        // Rents bike 1 as this member, then returns it at LAT and LNG; status 1 means success, and
        // the whole reply is the assertion message if it fails.
        rentOverHttp(PHONE, "1");
        JSONObject back = post("rent/returnBike.json", "endlat=" + LAT + "&endlng=" + LNG);
        assertEquals(back.toString(), "1", back.optString("status"));
        return back.optJSONObject("result").optJSONObject("order");
    }

    static int rows(final ListView list) {
        // Counts data rows only: for example, an adapter count of 3 with one header and one footer
        // gives 1.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static void waitRows(final ListView list, final int n) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == n;
            }
        });
    }

    /** 断网时加载更多只有提示; 恢复网络再加载更多, 列表到 n 行 (没有跳过一页)。 */
    static void loadMoreOffline(XListView.IXListViewListener screen, ListView list, int n) {
        // While offline, load more must only show a toast; the next attempt online must then fetch
        // the following page rather than the one after it.
        online(false);
        screen.onLoadMore();
        // idleFor runs the main-looper work that is due within one second.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitToast("请连接网络");
        online(true);
        screen.onLoadMore();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitRows(list, n);
    }

    static TextView text(View root, int id) {
        return (TextView) root.findViewById(id);
    }

    /** 申诉页: 等类型格子到达; 提交键 1 秒内只响应一次, 所以点之前先等过 1 秒。 */
    static GridView types(Activity appeal) {
        final GridView grid = (GridView) appeal.findViewById(R.id.gv_questions);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Four type cells means the reply with the appeal types has arrived.
                return grid.getCount() == 4;
            }
        });
        // 1100 ms is longer than the one-second guard, so the next click counts.
        settle(1100);
        return grid;
    }

    @Test
    public void rideHistoryBillAppealAndFeedback() throws Exception {
        // Verified status, a deposit and a balance let the rent over HTTP succeed.
        server.approveVerify(PHONE);
        server.setDeposit(PHONE, 199);
        server.setBalance(PHONE, 10, 0);
        JSONObject order = ride();
        // 会员信息到达后才有抽屉菜单; 第 2 项 "我的行程"
        MainActivity home = loggedInHome(PHONE);
        tapMenu(home, 1);
        RentRecordActivity record = open(home, RentRecordActivity.class);
        ListView list = (ListView) record.findViewById(R.id.order_list);
        waitRows(list, 1);
        // Position 1 holds the first order, because position 0 is not a data row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("车号：100234", text(row, R.id.tv_bikeid).getText().toString());

        // 点行 -> 账单: 车费 2 元 (1 小时), 余额 10 - 2
        list.performItemClick(row, 1, 0);
        RecordFinishActivity bill = open(record, RecordFinishActivity.class);
        assertEquals("¥2.00", text(bill.getWindow().getDecorView(), R.id.rf_money).getText().toString());
        // The balance is formatted differently from the fare: a space and one decimal (8.0)
        // against two decimals (2.00).
        assertEquals("¥ 8.0", text(bill.getWindow().getDecorView(), R.id.rf_balance).getText().toString());
        assertEquals("订单号: " + order.optString("orderno"),
                text(bill.getWindow().getDecorView(), R.id.rf_car_no).getText().toString());

        // 申诉: 第一个类型已选好, 提交 -> 确认 -> 申诉成功！
        bill.findViewById(R.id.rf_help).performClick();
        DoAppealActivity appeal = open(bill, DoAppealActivity.class);
        types(appeal);
        appeal.findViewById(R.id.btn_save).performClick();
        confirm("您将提交订单申诉!");
        waitToast("申诉成功！");
        assertTrue(appeal.isFinishing());

        // 反馈记录: 这次申诉, 待处理
        record.findViewById(R.id.tv_appeal).performClick();
        // The record screen stays open beneath the bill, so its tv_appeal still reaches the
        // feedback list.
        AppealActivity appeals = open(record, AppealActivity.class);
        ListView xlv = (ListView) appeals.findViewById(R.id.xlv);
        waitRows(xlv, 1);
        View item = xlv.getAdapter().getView(1, null, xlv);
        assertEquals("订单号：" + order.optString("orderno"), text(item, R.id.tv_orderno).getText().toString());
        assertEquals("待处理", text(item, R.id.tv_result).getText().toString());

        // 运营方驳回后: 行显示已驳回, 处理进度页有处理时间、结果和备注
        server.decideAppeal(PHONE, order.optString("orderno"), false, "计费与行程一致");
        // Opening the list again fetches it again, so the server's decision appears.
        record.findViewById(R.id.tv_appeal).performClick();
        appeals = open(record, AppealActivity.class);
        xlv = (ListView) appeals.findViewById(R.id.xlv);
        waitRows(xlv, 1);
        item = xlv.getAdapter().getView(1, null, xlv);
        assertEquals("已驳回", text(item, R.id.tv_result).getText().toString());
        item.findViewById(R.id.tv_detail).performClick();
        AppealDetailActivity detail = open(appeals, AppealDetailActivity.class);
        View page = detail.getWindow().getDecorView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_server_response).getVisibility());
        // Only the date pattern of the processing time is checked, because the time is set when
        // the appeal is decided.
        assertTrue(text(page, R.id.tv_server_creat).getText().toString().matches("\\d{4}-\\d{2}-\\d{2} .*"));
        assertEquals("您的申诉已被驳回", text(page, R.id.tv_server_response).getText().toString());
        assertEquals("计费与行程一致", text(page, R.id.tv_server_reason).getText().toString());
    }

    @Test
    public void appealChecksReasonAndShowsServerRefusal() {
        loginAs(PHONE);
        // Order R1 does not exist on the server, so a submission that passes the client checks
        // gets the server's refusal.
        Intent intent = new Intent(app, DoAppealActivity.class).putExtra("orderno", "R1").putExtra("orderid", "1");
        DoAppealActivity appeal = Robolectric.buildActivity(DoAppealActivity.class, intent).setup().get();
        GridView grid = types(appeal);
        // 再点已选的第一个类型是取消选择
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // With no type selected, save stops at the client-side check.
        appeal.findViewById(R.id.btn_save).performClick();
        waitToast("请选择问题类型");
        // Waits out the one-second guard again before the next click.
        settle(1100);
        // 最后一个类型 (其他问题) 要写原因
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        appeal.findViewById(R.id.btn_save).performClick();
        waitToast("请填写原因");

        ((EditText) appeal.findViewById(R.id.et_problem)).setText("没有骑过这辆车");
        settle(1100);
        appeal.findViewById(R.id.btn_save).performClick();
        confirm("您将提交订单申诉!");
        waitToast("订单不存在");
        // A refused submission leaves the appeal screen open, unlike the successful one, which
        // finishes.
        assertTrue(!appeal.isFinishing());
    }

    @Test
    public void pullRefreshReplacesLoadMoreAppendsEmptyPageAddsNothing() throws Exception {
        server.approveVerify(PHONE);
        server.setDeposit(PHONE, 199);
        // 16 rides against a page size of 15, as the first waitRows shows, give a full first page
        // and one order on page 2.
        for (int n = 0; n < 16; n++) {
            ride();
        }
        loginAs(PHONE);
        RentRecordActivity record = launch(RentRecordActivity.class);
        ListView list = (ListView) record.findViewById(R.id.order_list);
        waitRows(list, 15);
        loadMoreOffline(record, list, 16);

        // 第 3 页是空页: 等请求结束 (进度框关闭), 行数不变
        record.onLoadMore();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // An empty page adds no rows to wait for, so the test waits for the progress dialog to
        // close instead.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Still 16 rows, because the empty page 3 leaves the list as it was.
        assertEquals(16, rows(list));

        // Refresh loads page 1 again and replaces the rows, so the count drops from 16 back to 15.
        record.onRefresh();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitRows(list, 15);
    }
}
