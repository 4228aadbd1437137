/*
 * Drives the rental flow in Robolectric. A verified member with a deposit reaches the home screen,
 * then scans or types a bike code to open the rent screen. That screen enables confirmation only
 * after a Bluetooth LE scan callback reports the bike's address. Camera frames are built in memory
 * with ZXing and passed to the capture screen's preview callback. Scan results are injected by
 * calling each registered LE callback. The static helpers member, rentBike, confirmRent,
 * scanCallbacks and seeBike are reused by ReturnTest, which starts from a finished rental.
 */
package com.quamerio.customer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quamerio.customer.main.CarBleActivity;
import com.quamerio.customer.main.HandLockActivity;
import com.quamerio.customer.main.MainActivity;
import com.quamerio.customer.main.MyWalletActivity;
import com.quamerio.customer.main.RentCarActivity;
import com.quamerio.customer.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 租车: 扫码或手动输入车号打开租车页, 蓝牙扫描看到车辆后才能确认租车。 */
@RunWith(RobolectricTestRunner.class)
public class RentTest extends AppTestBase {
    /**
     * BIKE is the code put into the licence_plate extra. MAC is the address that confirmRent
     * reports as seen. ReturnTest reads all three constants through this class.
     */
    static final String PHONE = "13900000001", BIKE = "100234", MAC = "A1:B2:C3:D4:E5:F1";

    @Test
    public void scannedCodeRentsBikeOnceBluetoothSeesIt() throws Exception {
        member(this);
        MainActivity main = home();
        main.findViewById(R.id.btn_scan_list).performClick();
        // The scan screen is started for a result. receiveResult below reuses this intent, so the
        // request code asserted here is the one the home screen gets back.
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5, scan.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The camera is read through the field helper, so the test can fire preview frames at it
        // directly.
        Camera camera = (Camera) field(capture, "camera");
        // The preview size sets the frame dimensions; frame only fits its 240-pixel code, drawn at
        // a 20-pixel offset, into previews at least 260 pixels on each side.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // 没有二维码的帧被忽略, 有二维码的帧返回其文字
        Shadows.shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        assertFalse(capture.isFinishing());
        // The bike code is the query part of the URL. The assertions below expect the home screen
        // to pass exactly that part, 100234, as licence_plate.
        String url = "http://app.bikeshare.example/static/download/index.html?" + BIKE;
        Shadows.shadowOf(camera).invokePreviewCallback(frame(url, size.width, size.height));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(capture).getResultCode());
        // Robolectric does not route the capture screen's result back on its own, so the result
        // intent is handed to the home screen here.
        Shadows.shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Shadows.shadowOf(capture).getResultIntent());
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(RentCarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BIKE, open.getStringExtra("licence_plate"));
        // Clearing the queue stops this intent from being returned by later getNextStartedActivity
        // calls.
        Shadows.shadowOf(main).clearNextStartedActivities();

        RentCarActivity rent = Robolectric.buildActivity(RentCarActivity.class, open).setup().get();
        // Only the last character differs from MAC. The button stays disabled, so a device at
        // another address does not count as the bike.
        seeBike("A1:B2:C3:D4:E5:F2");
        assertFalse(rent.findViewById(R.id.btn_confirm_rent).isEnabled());
        Intent control = confirmRent(rent);
        // Confirming the rental leaves the isLock preference set to true.
        assertTrue(prefs().getBoolean("isLock", false));
        // 服务器上这辆车已租给该会员: 车辆控制页从 getRentInfo 显示车号
        CarBleActivity car = Robolectric.buildActivity(CarBleActivity.class, control).setup().get();
        waitText(car, R.id.tv_licence_plate, "车号:" + BIKE);
    }

    @Test
    public void handInputOpensRentScreen() {
        member(this);
        MainActivity main = home();
        main.findViewById(R.id.btn_scan_list).performClick();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                Shadows.shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Choosing manual input finishes the capture screen and starts the manual entry screen
        // instead of returning a result.
        capture.findViewById(R.id.btn_hand_input).performClick();
        assertTrue(capture.isFinishing());
        HandLockActivity hand = Robolectric.buildActivity(HandLockActivity.class,
                Shadows.shadowOf(capture).getNextStartedActivity()).setup().get();
        // Clears intents left from earlier steps, so the null check below sees only what the empty
        // submit started.
        Shadows.shadowOf(app).clearNextStartedActivities();
        hand.findViewById(R.id.hand_ok).performClick();
        // An empty code gives a toast and starts nothing.
        waitToast("请先输入电动车编号");
        assertEquals(null, Shadows.shadowOf(hand).getNextStartedActivity());
        ((EditText) hand.findViewById(R.id.hand_edit)).setText("100235");
        hand.findViewById(R.id.hand_ok).performClick();
        Intent open = Shadows.shadowOf(hand).getNextStartedActivity();
        assertEquals(RentCarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("100235", open.getStringExtra("licence_plate"));
    }

    @Test
    public void rentScreenSendsUnverifiedAndUnpaidMembersAway() {
        // The member is logged in but neither verified nor paid, so the rent screen should turn
        // them away.
        loginAs(PHONE);
        bindBle(app);
        RentCarActivity rent = rentScreen(app, BIKE);
        // Verification is checked before the deposit: the first visit shows the identity dialog,
        // and its positive button opens the card ID screen.
        clickDialog("您的身份未认证,暂时不能租车", DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.quamerio.customer.main.CardIDActivity",
                Shadows.shadowOf(rent).getNextStartedActivity().getComponent().getClassName());
        // Once verified, the same rent screen asks for the deposit instead, and its positive
        // button opens the wallet.
        server.approveVerify(PHONE);
        rent = rentScreen(app, BIKE);
        clickDialog("请充值保证金", DialogInterface.BUTTON_POSITIVE);
        assertEquals(MyWalletActivity.class.getName(),
                Shadows.shadowOf(rent).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unseenBikeOffersOneRetryThenGivesUp() {
        member(this);
        ActivityController<RentCarActivity> first = Robolectric.buildActivity(RentCarActivity.class,
                new Intent(app, RentCarActivity.class).putExtra("licence_plate", BIKE)).setup();
        RentCarActivity rent = first.get();
        // Waits until scanning has started but never reports a device, so detection can only time
        // out.
        scanCallbacks();
        // 检测中切到后台再回来: 租车按钮仍不可用, 检测重新计时
        first.pause().stop().restart().resume();
        assertFalse(rent.findViewById(R.id.btn_confirm_rent).isEnabled());
        // Moving the main looper clock 15 seconds ahead lets the detection timeout fire.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        clickDialog("车况检测失败，请重新尝试！", DialogInterface.BUTTON_POSITIVE);
        Intent again = Shadows.shadowOf(rent).getNextStartedActivity();
        // The retry relaunches the rent screen with isAgainEnt set to 1 and the same plate. The
        // second failure uses that flag to give up.
        assertEquals(1, again.getIntExtra("isAgainEnt", 0));
        assertEquals(BIKE, again.getStringExtra("licence_plate"));
        // The first screen is destroyed before the retry screen is built, so only the retry screen
        // is running during the second timeout.
        first.destroy();
        rent = Robolectric.buildActivity(RentCarActivity.class, again).setup().get();
        scanCallbacks();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        clickDialog("车辆故障，请换一辆再试！", DialogInterface.BUTTON_POSITIVE);
        // On the second failure the positive button closes the rent screen instead of offering
        // another retry.
        assertTrue(rent.isFinishing());
    }

    // ------------------------------------------------------------ 共用: 会员、蓝牙车辆

    /** 已认证、已交押金的会员, 并让应用能绑定蓝牙服务。 */
    static void member(AppTestBase test) {
        // Takes any AppTestBase so other test classes can set up the same member. The deposit is
        // set to 199, and bindBle lets the rent screen bind its Bluetooth service.
        test.loginAs(PHONE);
        test.server.approveVerify(PHONE);
        test.server.setDeposit(PHONE, 199);
        bindBle(test.app);
    }

    /** 首页等到会员信息到达: 布局里的主按钮本就写着 扫码租车, 提示条由 gone 变为 invisible 才说明已读到押金。 */
    static MainActivity home() {
        // The loop waits for the notice bar to become INVISIBLE. Checking the button text alone
        // would pass before member data arrives, because the layout already shows that text.
        final MainActivity main = launch(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.tv_unlogin_notice).getVisibility() == View.INVISIBLE;
            }
        });
        waitText(main, R.id.btn_scan_list, "扫码租车");
        return main;
    }

    /** 会员从租车页租下车辆 BIKE, 返回打开车辆控制页的 intent。 */
    static Intent rentBike(AppTestBase test) {
        // Used by ReturnTest: sets up the member, opens the rent screen for BIKE and confirms. The
        // result is the intent that starts CarBleActivity.
        member(test);
        return confirmRent(rentScreen(test.app, BIKE));
    }

    static RentCarActivity rentScreen(Context context, String bikecode) {
        // The bike code goes in the licence_plate extra, the same key the scan and manual-entry
        // paths fill. setup runs create, start and resume.
        Intent intent = new Intent(context, RentCarActivity.class).putExtra("licence_plate", bikecode);
        return Robolectric.buildActivity(RentCarActivity.class, intent).setup().get();
    }

    /** 扫描看到车辆后确认租车, 等车辆控制页打开。 */
    static Intent confirmRent(final RentCarActivity rent) {
        // Reporting MAC is what enables the confirm button, so it must come before the enabled
        // check.
        seeBike(MAC);
        assertTrue(rent.findViewById(R.id.btn_confirm_rent).isEnabled());
        // 两秒内的重复点击被丢弃 (静态的上次点击时间), 点到出现确认框为止
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The loop clicks only while no confirm dialog is showing, so a click that lands
                // never opens a second dialog.
                if (dialog("确认租车?") == null) {
                    rent.findViewById(R.id.btn_confirm_rent).performClick();
                }
                return dialog("确认租车?") != null;
            }
        });
        clickDialog("确认租车?", DialogInterface.BUTTON_POSITIVE);
        // After the positive button, waits for the screen the rent screen starts, then checks it
        // is CarBleActivity.
        Intent control = waitStarted(rent);
        assertEquals(CarBleActivity.class.getName(), control.getComponent().getClassName());
        return control;
    }

    static BluetoothAdapter adapter() {
        // Gets the adapter from the application's BluetoothManager, the same service object the
        // app sees.
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
    }

    /** 等到应用开始蓝牙扫描。 */
    static ArrayList<BluetoothAdapter.LeScanCallback> scanCallbacks() {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Shadows.shadowOf(adapter()).getLeScanCallbacks().isEmpty();
            }
        });
        // Returns a copy of the registered callbacks, so seeBike can call them even if a callback
        // starts or stops a scan while the loop runs.
        return new ArrayList<>(Shadows.shadowOf(adapter()).getLeScanCallbacks());
    }

    /** 扫描看到该地址的设备。 */
    static void seeBike(String address) {
        for (BluetoothAdapter.LeScanCallback callback : scanCallbacks()) {
            // Each callback gets the device at this address with an RSSI of -60 and an empty scan
            // record.
            callback.onLeScan(adapter().getRemoteDevice(address), -60, new byte[0]);
        }
        // Runs the work the callbacks posted to the main thread, so callers can assert on the UI
        // right away.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** 相机预览帧 (NV21): 白底, text 不为空时印上它的二维码。 */
    static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter resolution
        // each, so width*height*3/2 bytes are needed. A 640x480 preview gives 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Filling with 0xFF makes every luma byte white. A frame with no text then holds nothing
        // to decode.
        Arrays.fill(nv21, (byte) 0xFF);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        // Each dark module pixel becomes a black luma byte, shifted 20 pixels
                        // right and down. With width 640, module pixel (0,0) lands at 20*640+20 =
                        // 12820.
                        nv21[(y + 20) * width + x + 20] = 0;
                    }
                }
            }
        }
        return nv21;
    }
}
