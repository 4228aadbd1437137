/*
 * Walks SMS login from the logged-out home button through `LoginActivity`. A ten-digit number is
 * refused locally. The image captcha dialog first gets a wrong code, which leaves it open with the
 * server's message, then the code the test server last issued. The SMS code from the server
 * completes login. The test then checks the token and member name saved to preferences and that
 * home reopens showing the new member's unverified state.
 */
package com.quamerio.customer;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quamerio.customer.main.LoginActivity;
import com.quamerio.customer.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 短信登录: 手机号长度、图形验证码 (错的显示服务器的提示)、短信验证码, 成功后回到已登录的首页。 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    static final String PHONE = "13800000002";

    @Test
    public void smsLoginFromHome() {
        // The logged-out main button opens login; the intent it started is used to build that
        // activity.
        MainActivity home = homeShows("请登录");
        home.findViewById(R.id.btn_scan_list).performClick();
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        EditText phone = (EditText) login.findViewById(R.id.et_phone);
        // Ten digits, one short, is refused before any request is made.
        phone.setText("1380000000");
        login.findViewById(R.id.btn_send_msg).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        phone.setText(PHONE);
        login.findViewById(R.id.btn_send_msg).performClick();
        // The captcha dialog appears at once, but its image request is still in flight; waiting on
        // `lastCaptcha` ensures the server has issued a code.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.lastCaptcha() != null;
            }
        });
        View captcha = dialog.getWindow().getDecorView();
        EditText code = (EditText) captcha.findViewById(R.id.img_edit);
        final TextView error = (TextView) captcha.findViewById(R.id.tv_error);
        // A code that cannot match makes the server reject it, and its message shows inside the
        // dialog, which stays open.
        code.setText("0000"); // 验证码字符里没有 0
        captcha.findViewById(R.id.button_buy).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE && "图形验证码错误".equals(error.getText().toString());
            }
        });
        assertTrue(dialog.isShowing());

        // 签名由 SignUtil 生成, 替身服务器验签通过才会发短信
        code.setText(server.lastCaptcha());
        // The correct code makes the server send the SMS, and the dialog closes.
        captcha.findViewById(R.id.button_buy).performClick();
        waitToast("验证码已发送");
        assertTrue(!dialog.isShowing());

        ((EditText) login.findViewById(R.id.et_pswd)).setText(server.lastSmsCode(PHONE));
        // Confirming with the SMS code logs in; the token and member name are then saved to
        // preferences.
        login.findViewById(R.id.btn_confirm).performClick();
        waitToast("登录成功");
        assertEquals(server.memberToken(PHONE), prefs().getString("token", ""));
        assertEquals(PHONE, prefs().getString("membername", ""));
        intent = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The reopened home shows the unverified state because this member has not been verified.
        home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitText(home, R.id.btn_scan_list, "请认证");
    }
}
