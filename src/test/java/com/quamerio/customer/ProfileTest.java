/*
 * Robolectric tests for the settings screen and the two identity-verification flows, driven
 * through the UI against the in-process test server. Tests log in with loginAs and wait for
 * asynchronous replies with waitFor. They check both the screen text and the member record stored
 * on the server, which member reads back over HTTP. secondOperator adds an entry to the server's
 * customers list so that the district chooser has two choices. The package-visible static helpers
 * openSettings, itemDialog and started wait for the drawer, for a chooser dialog and for a started
 * activity, so other tests can call them.
 */
package com.quamerio.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.quamerio.customer.main.CardIDActivity;
import com.quamerio.customer.main.CustomerInfoActivity;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.VerifyInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 设置页 (姓名、认证状态、退出登录) 与两种实名认证。 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestBase {
    static final String PHONE = "13800000003";

    /** 人工认证: 姓名为空提示; 填号码、姓名, 从服务器列表选区域, 拍证件照后上传 → 待认证, 设置页显示姓名和状态。 */
    @Test
    public void manualVerificationShowsInSettings() throws Exception {
        loginAs(PHONE);
        MainActivity home = homeShows("请认证");
        // Before verification btn_scan_list offers verification; clicking it starts
        // VerifyInfoActivity, which is then built from the intent it was started with.
        home.findViewById(R.id.btn_scan_list).performClick();
        final VerifyInfoActivity verify = Robolectric.buildActivity(VerifyInfoActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(new Callable<Boolean>() {// getMemberInfo 的回复填好表单后才能编辑
            public Boolean call() {
                return verify.findViewById(R.id.iv_student_id_photo).isEnabled();
            }
        });
        ((EditText) verify.findViewById(R.id.et_student_id)).setText("330102199001011234");
        // Saving with an ID number but no name must stop at the name check.
        verify.findViewById(R.id.btn_save).performClick();
        waitToast("请输入姓名");
        ((EditText) verify.findViewById(R.id.et_student_name)).setText("张三");

        // The second operator is added before the chooser is opened, so the list shows two
        // operators and item 0 is the original one.
        secondOperator();
        verify.findViewById(R.id.tv_choose_district).performClick();
        // Item 0 is the first operator, 城东运营点, because secondOperator appended 城西运营点 after it.
        Shadows.shadowOf(itemDialog()).clickOnItem(0);
        assertEquals("城东运营点", ((TextView) verify.findViewById(R.id.tv_district)).getText().toString());
        verify.findViewById(R.id.tv_choose_district).performClick();
        itemDialog().cancel(); // 再打开不选: 仍是城东运营点

        verify.findViewById(R.id.iv_student_id_photo).performClick();
        Shadows.shadowOf(itemDialog()).clickOnItem(0); // 拍摄照片
        // Choosing the photo starts the camera for a result, and the test plays the camera's part.
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(verify).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // 相机应用写入 EXTRA_OUTPUT 指向的文件 (FileProvider 的 pictures 目录)
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the content URI back to a real file: its last path segment inside the app's
        // external pictures directory.
        File jpeg = new File(verify.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        // Writes a small 64 by 48 RGB JPEG so that the app finds a readable image at that path.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // RESULT_OK is delivered with no data intent, so the app has to read the photo from the
        // output file.
        Shadows.shadowOf(verify).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Gives the result handling time to finish before save is pressed.
        settle(100);

        verify.findViewById(R.id.btn_save).performClick();
        waitToast("上传成功,请耐心等待!");
        // The server stores status 3 for the uploaded request, and custid 1 is the first operator
        // chosen above.
        assertEquals("3", server.verifyStatus(PHONE));
        assertEquals("1", member().optString("custid"));
        // After the upload the activity starts MainActivity; building it from that intent lets the
        // home button show the new status.
        home = Robolectric.buildActivity(MainActivity.class, started(verify, MainActivity.class)).setup().get();
        waitText(home, R.id.btn_scan_list, "审核中");

        ActivityController<CustomerInfoActivity> settings = openSettings(home);
        waitText(settings.get(), R.id.tv_verify, "待认证");
        assertEquals("张三", ((TextView) settings.get().findViewById(R.id.tv_nickname)).getText().toString());
        server.approveVerify(PHONE);
        // Cycling pause and resume lets the screen refresh, so it picks up the approval without a
        // new activity.
        settings.pause().resume();
        waitText(settings.get(), R.id.tv_verify, "已认证");
    }

    /** 设置页退出: 确认后 token 清空, 首页显示请登录。 */
    @Test
    public void logOutFromSettings() {
        loginAs(PHONE);
        MainActivity home = homeShows("请认证");
        CustomerInfoActivity settings = openSettings(home).get();
        waitText(settings, R.id.tv_verify, "未认证");
        // On the settings screen btn_save is the log-out button.
        settings.findViewById(R.id.btn_save).performClick();
        confirm("确定要退出吗？");
        Intent intent = started(settings, MainActivity.class);
        // The default x tells a token that was cleared to an empty string apart from a missing
        // key.
        assertEquals("", prefs().getString("token", "x"));
        home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitText(home, R.id.btn_scan_list, "请登录");
    }

    /** 芝麻认证: 没有支付宝时提示安装; 装了支付宝, 刷脸通过前认证未通过, 通过后实名为所填的姓名和号码。 */
    @Test
    public void zhimaVerificationNeedsAlipayThenVerifies() throws Exception {
        loginAs(PHONE);
        // Builds CardIDActivity directly with priority "0" instead of going through the home
        // screen.
        Intent intent = new Intent(app, CardIDActivity.class).putExtra("priority", "0");
        final CardIDActivity card = Robolectric.buildActivity(CardIDActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {// 会员信息的回复会重置所选区域: 等它到达再填表
            public Boolean call() throws Exception {
                // custid stays null until the member reply arrives.
                return field(card, "custid") != null;
            }
        });
        ((EditText) card.findViewById(R.id.et_card_name)).setText("张三");
        ((EditText) card.findViewById(R.id.et_card_id)).setText("330102199001011234");
        secondOperator();
        card.findViewById(R.id.tv_choose_district).performClick();
        Shadows.shadowOf(itemDialog()).clickOnItem(0);
        card.findViewById(R.id.tv_choose_district).performClick();
        itemDialog().cancel();
        card.findViewById(R.id.btn_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing()
                        && "请先安装支付宝再进行验证！".equals(String.valueOf(Shadows.shadowOf(d).getMessage()));
            }
        });

        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "alipay";
        alipay.activityInfo.name = "alipay.Main";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setData(Uri.parse("alipays://")), alipay);
        card.findViewById(R.id.btn_confirm).performClick();
        // The face-verification start may follow a server round trip, so the wait polls with peek,
        // which leaves the intent queued for the get below.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Shadows.shadowOf(card).peekNextStartedActivityForResult() != null;
            }
        });
        Intent face = Shadows.shadowOf(card).getNextStartedActivityForResult().intent;
        assertTrue(face.getDataString().startsWith("alipays://platformapi/startapp?appId=20000067&url="));
        // The first result arrives before the server marks the check as passed, so the app reports
        // failure and stays open.
        Shadows.shadowOf(card).receiveResult(face, Activity.RESULT_OK, null);
        waitToast("认证未通过");
        server.passZhima(PHONE);
        // The same intent is delivered again after passZhima; this time the check succeeds and the
        // activity finishes.
        Shadows.shadowOf(card).receiveResult(face, Activity.RESULT_OK, null);
        waitToast("身份认证成功!");
        assertTrue(card.isFinishing());
        JSONObject member = member();
        // Status 1 and the name and ID number typed above show that the server recorded the
        // verification under operator custid 1.
        assertEquals("1", member.optString("verifystatus"));
        assertEquals("1", member.optString("custid"));
        assertEquals("张三", member.optString("truename"));
        assertEquals("330102199001011234", member.optString("idnumber"));
    }

    /**
     * Reads the stored member through the quick-login endpoint with the member's server-side
     * token, so the checks see the server's state. Any missing result or member object gives null
     * through optJSONObject.
     */
    private JSONObject member() throws Exception {
        return post("member/quickLogin.json", "membername=" + PHONE + "&token=" + server.memberToken(PHONE))
                .optJSONObject("result").optJSONObject("member");
    }

    /** 同城再加一个运营方, 排在列表最后。 */
    @SuppressWarnings("unchecked")
    private void secondOperator() throws Exception {
        List<Object> list = (List<Object>) field(server, "customers");
        // The copy of entry 0 keeps all its other fields; only custid and custname change.
        Map<String, Object> c = new HashMap<>((Map<String, Object>) list.get(0));
        c.put("custid", "2");
        c.put("custname", "城西运营点");
        list.add(c);
    }

    /** 抽屉第 3 项 "设置" 打开 CustomerInfoActivity。 */
    static ActivityController<CustomerInfoActivity> openSettings(MainActivity home) {
        // ib_user opens the drawer. Its RecyclerView binds rows after layout, so the code waits
        // for the holder at position 2 before clicking it.
        home.findViewById(R.id.ib_user).performClick();
        final RecyclerView menu = (RecyclerView) home.findViewById(R.id.rv_user_tools);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return menu.findViewHolderForAdapterPosition(2) != null;
            }
        });
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Returns the controller rather than the activity, so callers can drive its lifecycle, as
        // the pause and resume above do.
        return Robolectric.buildActivity(CustomerInfoActivity.class, started(home, CustomerInfoActivity.class)).setup();
    }

    /** 等一个带列表项的对话框 (进度框之后的选择框)。 */
    static AlertDialog itemDialog() {
        // A one-element array lets the anonymous Callable hand back the dialog it found.
        final AlertDialog[] dialog = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                dialog[0] = ShadowAlertDialog.getLatestAlertDialog();
                // A ProgressDialog is also an AlertDialog and can be the latest one while the list
                // loads; skipping it and requiring items waits for the chooser itself.
                return dialog[0] != null && !(dialog[0] instanceof ProgressDialog) && dialog[0].isShowing()
                        && Shadows.shadowOf(dialog[0]).getItems() != null;
            }
        });
        return dialog[0];
    }

    /** 等 activity 启动 cls, 返回那个 Intent。 */
    static Intent started(final Activity activity, final Class<?> cls) {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Drains every queued start and keeps the last one whose component class matches;
                // all other intents are discarded, so a caller cannot read them afterwards.
                for (Intent i; (i = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = i;
                    }
                }
                // False keeps waitFor polling until a matching start has been queued.
                return found[0] != null;
            }
        });
        return found[0];
    }
}
