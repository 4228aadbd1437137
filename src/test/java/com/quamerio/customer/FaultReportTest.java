/*
 * Reaches the fault-report screen from the home menu sheet and drives its form: bike number, a
 * grid of six fault types and an optional description. `openReport` waits for the types to load
 * and lays the grid out by hand so item clicks have child views. `save` waits out the screen's
 * one-second click guard before pressing submit. The two tests cover the three-type limit with a
 * successful submission, then each local check in order followed by a server refusal.
 */
package com.quamerio.customer;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.quamerio.customer.main.CarProblemActivity;
import com.quamerio.customer.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** 故障上报: 首页客服菜单 -> 故障上报, 车号 + 1~3 个故障类型。 */
@RunWith(RobolectricTestRunner.class)
public class FaultReportTest extends AppTestBase {
    static final String PHONE = "13800000017";

    /**
     * Opens the report page from the home sheet and returns it once all six fault types are loaded
     * and the grid has child views.
     */
    private CarProblemActivity openReport(MainActivity home) {
        sheet(home, R.id.ll_user_car);
        final CarProblemActivity report = open(home, CarProblemActivity.class);
        final GridView grid = (GridView) report.findViewById(R.id.gv_questions);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getCount() == 6;
            }
        });
        // The grid only creates child views during measure and layout, so without this
        // `getChildAt` in `tapType` would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 600, grid.getMeasuredHeight());
        return report;
    }

    private static void tapType(Activity report, int position) {
        GridView grid = (GridView) report.findViewById(R.id.gv_questions);
        // Passes the child view, its position and the position again as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** 点 "提交"; 两次点击间隔不足 1 秒会被忽略, 所以先等过 1 秒。 */
    private static void save(Activity report) {
        // Waits 1.1 s, just past the one-second guard, so the click is never swallowed by the
        // previous one.
        settle(1100);
        report.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void reportFaultWithUpToThreeTypes() {
        CarProblemActivity report = openReport(loggedInHome(PHONE));
        ((EditText) report.findViewById(R.id.et_bike_code)).setText("100234");
        // Three types are the most allowed; the fourth tap below must be refused.
        tapType(report, 0);
        tapType(report, 1);
        tapType(report, 2);
        settle(1100);// 这条提示同样 1 秒内只出一次
        tapType(report, 3);
        waitToast("最多选择三个");

        // Submission asks for confirmation first; only after confirming does the report reach the
        // server.
        save(report);
        confirm("您将上报车辆故障!");
        waitToast("上报成功！");
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportChecksAndServerRefusal() {
        CarProblemActivity report = openReport(loggedInHome(PHONE));
        // Nothing is filled in, so the first check, on the bike number, is the one reported.
        save(report);
        waitToast("请输入车牌号");

        ((EditText) report.findViewById(R.id.et_bike_code)).setText("999999");
        save(report);
        waitToast("请选择问题类型");

        // 最后一个类型 (其他故障) 要写故障内容
        tapType(report, 5);
        // Position 5 is the last type, which also requires text in `et_problem`.
        save(report);
        waitToast("请填写故障内容");

        // 服务器不认识的车号: 提示服务器的话, 页面不关
        ((EditText) report.findViewById(R.id.et_problem)).setText("车把松动");
        save(report);
        confirm("您将上报车辆故障!");
        waitToast("车辆不存在");
        // A server refusal shows the server's message and keeps the form open.
        assertTrue(!report.isFinishing());
    }
}
