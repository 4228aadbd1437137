/*
 * Reads QR codes from the camera preview and hands the first decoded text back to the caller. The
 * camera is opened in onResume or when permission is granted, and released in onPause. Preview
 * starts only once both the camera and the surface exist, with whichever arrives second calling
 * startPreview. Each preview frame is decoded in the callback, and the first success releases the
 * camera, sets the result and finishes; a hand-input button opens HandLockActivity instead.
 */
package com.quamerio.customer.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quamerio.customer.R;
import com.quamerio.customer.main.HandLockActivity;
import com.quamerio.customer.util.ToastUtil;

import java.io.IOException;
import java.util.List;

/**
 * 扫描二维码：相机预览的每一帧交给 zxing 识别，识别到的文本以 "result" 返回（RESULT_OK）。
 * 返回键结束时为 RESULT_CANCELED。
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA = 1;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface = false;
    private Camera camera;
    private int previewWidth, previewHeight;
    /**
     * One reader serves every frame, so its state is reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        Button btn_hand_input = (Button) findViewById(R.id.btn_hand_input);
        // 故障上报扫码时不提供手动输入
        if ("carproblem".equals(getIntent().getStringExtra("whichActivity"))) {
            btn_hand_input.setVisibility(View.GONE);
        }
        btn_hand_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish without setResult leaves RESULT_CANCELED for the caller.
                startActivity(new Intent(CaptureActivity.this, HandLockActivity.class));
                finish();
            }
        });
        // Only requests here; the camera opens from onRequestPermissionsResult on grant, or from
        // onResume when permission was already held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause frees the camera whenever the screen leaves the
        // foreground; onResume reopens it.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                ToastUtil.makeText(this, "请开启相机权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openCamera() {
        // onResume and the permission callback can both reach here, so an already open camera is
        // kept.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open opens the first back-facing camera; it throws when the camera is
            // unavailable and returns null when there is none, and both cases end in the toast
            // below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            ToastUtil.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // The decode size is whatever preview size the camera reports, not the view size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Rotates only the on-screen image; frames given to onPreviewFrame keep the sensor
        // orientation.
        camera.setDisplayOrientation(90);//竖屏
        camera.setPreviewCallback(this);
        // Preview starts here only if the surface already exists; otherwise surfaceCreated starts
        // it.
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame arrives after release; nulling
            // camera lets openCamera reopen it later.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * 预览帧（NV21，前 width*height 字节为亮度）
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The crop is the whole frame, so only the leading width*height luminance bytes are read,
        // e.g. 921600 for 1280x720.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                0, 0, previewWidth, previewHeight, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Releasing first stops further frames from being decoded after a hit.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (ReaderException e) {
            // 这一帧没有识别到，等下一帧
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Whichever of surface creation and camera opening comes last starts the preview.
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag changes; the preview stops through releaseCamera in onPause.
        hasSurface = false;
    }
}
