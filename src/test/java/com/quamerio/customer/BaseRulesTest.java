/*
 * Checks rules that several screens rely on, against the app's own classes and the test server
 * `server`. The quick-login case calls the private `BaseActivity.quickLogin` through reflection
 * and reads the static `isLoad` flag the same way. It then checks the flag after a valid token, a
 * rejected token and a missing member name. The other cases call `TimeUtil`, `DataUtil` and
 * `BleDataParser` directly on hand-built inputs. Those inputs pin down countdown arithmetic,
 * little-endian unsigned byte decoding, per-packet fault text and a mileage scale that must not
 * drift when motor parameters arrive again.
 */
package com.quamerio.customer;

import com.quamerio.customer.ble.BleDataParser;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.main.BaseActivity;
import com.quamerio.customer.main.LoginActivity;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 各页面依赖的规则: 自动登录、替身服务器地址、倒计时、蓝牙数据的字节序。 */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest extends AppTestBase {
    static final String PHONE = "13800000004";

    /**
     * quickLogin: 保存的 token 有效 → true 且已登录; token 失效 → false; 没有保存 → 立即 false。
     * 它的地址是 https://app.bikeshare.example/..., 能得到替身服务器的回答说明 quamerio.server 替换了协议和主机。
     */
    @Test
    public void quickLoginAgainstStandIn() throws Exception {
        LoginActivity activity = launch(LoginActivity.class);
        loginAs(PHONE);
        assertEquals(Boolean.TRUE, quickLogin(activity));
        // `isLoad` is static, so the reflective read passes null as the instance.
        assertEquals(true, isLoad().get(null));
        assertEquals(server.memberToken(PHONE), prefs().getString("token", ""));

        // The server never issued this token, so the saved member fails the check and `isLoad`
        // drops back to false.
        prefs().edit().putString("token", "0123456789abcdef").apply();
        assertEquals(Boolean.FALSE, quickLogin(activity));
        assertEquals(false, isLoad().get(null));

        // Forcing the flag to true first means the next assertion proves that the empty-member
        // path itself clears it; without this, the false left over from the previous step would
        // pass on its own.
        isLoad().set(null, true);
        // An empty member name counts as "nothing saved", so the callback answers false without
        // depending on the server's reply.
        prefs().edit().putString("membername", "").apply();
        assertEquals(Boolean.FALSE, quickLogin(activity));
        assertEquals(false, isLoad().get(null));
    }

    /** getCountdown: {天, 时, 分, 秒}; 已过或无法解析时全 0。 */
    @Test
    public void countdown() {
        // Worked case: from 03-01 08:00:00 to 03-03 11:22:33 is 2 days plus 3 h 22 min 33 s, so
        // the result is {2, 3, 22, 33}.
        assertArrayEquals(new long[]{2, 3, 22, 33}, TimeUtil.getCountdown("2024-03-01 08:00:00", "2024-03-03 11:22:33"));
        // An end time earlier than the start clamps to all zeros rather than going negative.
        assertArrayEquals(new long[]{0, 0, 0, 0}, TimeUtil.getCountdown("2024-03-03 11:22:33", "2024-03-01 08:00:00"));
        // An empty start string cannot be parsed, which also yields all zeros instead of throwing.
        assertArrayEquals(new long[]{0, 0, 0, 0}, TimeUtil.getCountdown("", "2024-03-01 08:00:00"));
    }

    /** 蓝牙报文: 4 字节数值低位在前 (解析方按 4,3,2,1 传给 DataUtil), 字节无符号; 下发的剩余时间与 parseRunTime 读法一致。 */
    @Test
    public void bleByteOrder() {
        BleDataParser parser = new BleDataParser();
        byte[] charge = new byte[13];
        // Bytes 1..4 carry the total low byte first, so only byte 4 set to 0xE0 gives 0xE0000000 =
        // 3758096384. That value only comes out if the high byte is read unsigned.
        charge[4] = (byte) 0xE0; // 总电量 0xE0000000
        // Bytes 5..8 carry the remainder the same way: 0x70000000 = 1879048192, exactly half the
        // total, hence the expected 50%.
        charge[8] = (byte) 0x70; // 剩余电量 0x70000000
        String text = parser.parseCharge(charge);
        assertTrue(text, text.contains("总电量:3758096384"));
        assertTrue(text, text.contains("剩余电量:1879048192"));
        assertTrue(text, text.contains("剩余百分比:50%"));
        // The byte 224 is -32 as a signed Java byte, so this proves `bytesToInts` widens without
        // sign extension.
        assertEquals(224, DataUtil.bytesToInts(new byte[]{(byte) 224})[0]);
        // Round trip: bytes built by `timeToBytes` must read back unchanged, so the encoder and
        // `parseRunTime` agree on field order and width.
        assertEquals("300天5小时6分7秒", parser.parseRunTime(DataUtil.timeToBytes(300, 5, 6, 7)));
    }

    /** 故障每包重算; 通用版的霍尔系数只去掉一次 1.356, 电机参数重收后也一样, 速度不再除第二次。 */
    @Test
    public void bleFaultsAndHallRatio() {
        BleDataParser parser = new BleDataParser();
        parser.parseFaults(new byte[]{7, 1});
        // Feeding the same fault packet twice must still leave a single fault line, so the text is
        // rebuilt from each packet rather than appended to.
        parser.parseFaults(new byte[]{7, 1});
        assertEquals("故障\n电机缺相", parser.faultText);
        parser.parseFaults(new byte[]{7, 0});
        assertEquals("无故障", parser.faultText);
        // 通用版, 变速比 1:1, 极对数 1, 轮径 100; 总里程 1000 个霍尔计数
        byte[] motor = {2, 0, 0, 1, 1, 1, 100, 10, 1}, mileage = new byte[13];
        // Mileage bytes 1 and 2 are low byte first: 0xE8 + 3 × 256 = 1000 Hall counts, which with
        // these motor parameters comes to 1.33 km.
        mileage[1] = (byte) 0xE8;
        mileage[2] = 3;
        parser.parseMotorParams(motor);
        assertTrue(parser.parseMileage(mileage).contains("总里程:1.33公里"));
        // The speed reading uses the same ratio; if the 1.356 factor were divided out twice the
        // speed would fall below 9.58 km/h.
        assertTrue(parser.parseSpeed(new byte[]{8, 0, 1}).contains("9.58km/h"));
        // Sending the same motor parameters again must leave the mileage at 1.33 km, so the ratio
        // is recomputed from the packet rather than scaled further.
        parser.parseMotorParams(motor);
        assertTrue(parser.parseMileage(mileage).contains("总里程:1.33公里"));
    }

    /**
     * Runs the private quick-login and blocks until its callback fires, returning the Boolean it
     * was given.
     */
    private Boolean quickLogin(BaseActivity activity) throws Exception {
        // A one-element array lets the anonymous callback store its answer, since a captured local
        // must be effectively final; null means "not answered yet".
        final Boolean[] result = new Boolean[1];
        quickLoginMethod().invoke(activity, new QuickLoadCallBack() {
            public void doSomeThing(Boolean isLogin) {
                result[0] = isLogin;
            }
        });
        // The answer comes back only after an HTTP round trip, so the helper polls until the slot
        // is filled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    private static Method quickLoginMethod() throws Exception {
        // `quickLogin` is not public, so it is looked up on `BaseActivity` and opened with
        // `setAccessible` for each call.
        Method m = BaseActivity.class.getDeclaredMethod("quickLogin", QuickLoadCallBack.class);
        m.setAccessible(true);
        return m;
    }

    private static Field isLoad() throws Exception {
        Field f = BaseActivity.class.getDeclaredField("isLoad");
        f.setAccessible(true);
        return f;
    }
}
