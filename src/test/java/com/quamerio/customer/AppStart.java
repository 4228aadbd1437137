/*
 * Launches MainActivity under Robolectric against the StubServer that AppTestBase starts and lets
 * startup run. It then prints the main button text, the notice banner and the number of titled map
 * markers, and renders the window to target/start.png.
 */
package com.quamerio.customer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.quamerio.customer.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * 启动: mvn -q test -Pstart. 启动替身服务器, 以启动器方式打开 MainActivity, 打印首页并截图。
 * 只做宿主的事, 不驱动任何业务。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity home = launch(MainActivity.class);
        // There is no condition to wait on, so this pumps the main looper for three seconds,
        // letting startup requests complete before views are read.
        settle(3000);
        Button main = (Button) home.findViewById(R.id.btn_scan_list);
        TextView banner = (TextView) home.findViewById(R.id.tv_unlogin_notice);
        MapView map = (MapView) home.findViewById(R.id.map);
        System.out.println("stand-in server: http://127.0.0.1:" + server.port());
        System.out.println("main button: " + main.getText());
        System.out.println("banner: " + (banner.getVisibility() == View.VISIBLE ? banner.getText() : "(hidden)"));
        int bikes = 0;
        for (Marker marker : map.getMap().getMarkers()) {
            if (marker.getTitle() != null) {// 车辆标记有车号, 定位标记没有
                bikes++;
            }
        }
        System.out.println("bike markers: " + bikes);
        View root = home.getWindow().getDecorView();
        // Draws the decor view at its laid-out size; the class's NATIVE graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory, and the target directory must
        // already exist.
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start.png");
    }
}
