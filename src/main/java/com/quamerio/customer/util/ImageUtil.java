/*
 * Handles camera capture and in-place image shrinking. capturePhoto starts the camera with a
 * FileProvider URI for a new file and returns that file's path. The caller keeps the path until
 * the camera returns and can then pass it to compressImageFile.
 */
package com.quamerio.customer.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照与图片压缩
 */
public class ImageUtil {

    /**
     * 打开相机拍照, 照片保存到返回的路径; 打不开相机时返回 ""
     */
    public static String capturePhoto(Activity activity, int requestCode) {
        // getExternalFilesDir returns null when external storage is unavailable, so the cache dir
        // is used instead.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        // A timestamped name gives each capture its own file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 相机应用通过 FileProvider 写入照片
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {// 没有相机应用
            Log.w("ImageUtil", e);
            return "";
        }
        // The path is returned before the file exists; the camera app writes it later.
        return file.getAbsolutePath();
    }

    /**
     * 压缩图片(最长边不超过 1280, JPEG 质量 75), 覆盖原文件; 文件不存在时不处理
     */
    public static void compressImageFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file leaves the size at -1, so the method returns without
        // changes.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        int sampleSize = 1;
        // For example, for a 4000x3000 image: 4000 and 2000 exceed 1280 but 1000 does not, so
        // sampleSize becomes 4 and the result is about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 1280) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }
        try {
            // Overwrites the original file and always writes JPEG, whatever the source format.
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Recycling in finally frees the pixels even when writing fails.
            bitmap.recycle();
        }
    }
}
