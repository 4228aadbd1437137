package com.quamerio.customer;

import com.quamerio.customer.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 首页: 启动器打开 MainActivity, 主按钮按会员状态变化。 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Test
    public void launcherOpensLoggedOut() {
        MainActivity home = launch(MainActivity.class);
        waitText(home, R.id.btn_scan_list, "请登录");
    }
}
