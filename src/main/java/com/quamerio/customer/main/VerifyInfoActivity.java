/*
 * Lets a user submit identity verification: a student number, a name, a chosen district and a
 * photo of the card. On start it asks the server for the member record; for members not yet
 * verified it fills and unlocks the form and loads any stored card photo. Tapping the photo opens
 * the camera, and the result is compressed and previewed. The district control sends the city code
 * from the location callback to fetch a list to choose from, and save validates the form and posts
 * a multipart upload. UI actions go through handler messages, and studentCardPath, isCard,
 * firstcard and custid carry state between these steps.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ImageUtil;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.ToastUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Location updates arrive through onLocationChanged, which fills cityName before the district list
 * can be requested; locationClient and sp come from the base class.
 */
public class VerifyInfoActivity extends LocationBase2Activity {

    private EditText et_student_id, et_student_name;
    private TextView tv_choose_district, tv_district;
    private View tvPhoto;
    private Button btn_save;
    private ImageView iv_student_card_photo;

    /**
     * Trimmed form values, read again on each save attempt.
     */
    private String studentId = "", student_name = "";
    /**
     * Request code passed to the camera intent and matched in onActivityResult.
     */
    private final int REQUEST_STUDENT_CARD_PHOTO = 9901;
    private final int GET_STUDENT_CARD_PHOTO = 9903;

    private final int GET_CUSTOMER_INFO = 1;// 获取用户信息
    private final int GET_STUDENT_ID_PHOTO = 2;// 获取id信息
    private final int SET_STUDENT_ID_PHOTO = 3;// 保存id信息
    private final int SET_STUDENT_CARD_PHOTO = 9;// 保存学生证信息
    private final int COMPRESS_STUDENT_ID_PHOTO = 5;// 压缩证件照
    private final int COMPRESS_STUDENT_CARD_PHOTO = 8;// 压缩证件照
    private final int GET_DISTRICT_LIST = 6;// 获取区域列表
    private final int TAKE_STUDENT_CARD_PHOTO = 7;// 拍摄学生证照片
    /**
     * Posted by the download thread so the bitmap is applied to the view on the main thread.
     */
    private final int SHOW_CARD = 9909;// 学生证照片加载成功

    /**
     * Starts from the launching intent and is replaced by the server's verifystatus in
     * getCustomerInfo.
     */
    private String priority = " "; // 实名认证状态（"1" 为已认证）
    /**
     * Holds a local file path after a capture, or a full server address after getCustomerInfo;
     * save refuses an empty value.
     */
    private String studentCardPath = "";// 学生证图片路径
    private String cityName = "", districtName = "";// 城市/区域名称
    /**
     * Sized to distList when the district response arrives and filled in districtListDialog, so
     * index i matches distList.get(i).
     */
    private String[] districtArray;// 区域名称集合
    private double depositMoney = 0;// 保证金余额
    private ArrayList<JSONObject> distList = new ArrayList<JSONObject>();// 区域/客服名称

    String custid, memberid, truename, idnumber, verifysociety;
    /**
     * isCard is 1 only after a new photo has been captured, and only then is the file attached to
     * the upload. firstcard is 1 once any photo exists, captured or stored; save refuses while it
     * is 0.
     */
    int isID = 0, isCard = 0, firstid = 0, firstcard = 0;

    boolean isHttp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_info);
        initView();
        initData();
        initListener();
        // isOPen comes from the base class; when it returns false the user is only warned, and
        // loading continues without a location.
        if (!isOPen(this)) {
            ToastUtil.makeText(this, "请打开GPS定位,否则可能获取不到区域！", Toast.LENGTH_LONG).show();
        }
        // Posted rather than called directly, so the member request starts after onCreate returns,
        // once views and listeners are in place.
        handler.sendEmptyMessage(GET_CUSTOMER_INFO);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Dispatches on msg.what. SET_STUDENT_CARD_PHOTO and SET_STUDENT_ID_PHOTO both run the
        // same save method, and btn_save sends the first of them.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GET_CUSTOMER_INFO:// 获取用户信息
                    getCustomerInfo();
                    break;

                case SET_STUDENT_CARD_PHOTO:// 保存学生证信息
                    setStudentIdPhoto();
                    break;
                case SET_STUDENT_ID_PHOTO:// 保存证件照信息
                    setStudentIdPhoto();
                    break;
                case COMPRESS_STUDENT_CARD_PHOTO:// 压缩图片
                    // 将图片压缩，然后再上传
                    ImageUtil.compressImageFile(studentCardPath);
                    getStudentCardPhoto(studentCardPath);

                    break;
                case GET_DISTRICT_LIST:// 获取客服列表
                    getDistrictInfoByCity();
                    break;
                case TAKE_STUDENT_CARD_PHOTO:// 拍摄学生证照片
                    setStudentCardDialog();
                    break;
                case GET_STUDENT_CARD_PHOTO:// 加载学生证图片
                    // The download runs on a worker thread because getPhoto does blocking network
                    // I/O, which Android forbids on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Written on the worker thread and read in SHOW_CARD; the message is
                            // sent only after the assignment, so the handler sees the finished
                            // bitmap or null.
                            StudentCardBitmap = getPhoto(studentCardPath);
                            handler.sendEmptyMessage(SHOW_CARD);
                        }
                    }).start();
                    break;
                case SHOW_CARD:
                    // With an empty path, getPhoto fails on the URL and returns null, so nothing
                    // is drawn; with a failed download on a real path, a drawable built from null
                    // is set.
                    if (!studentCardPath.equals("")) {
                        BitmapDrawable bd = new BitmapDrawable(
                                StudentCardBitmap);
                        iv_student_card_photo.setBackground(bd);
                    }
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * Last downloaded card image, shared between the worker thread and the handler.
     */
    Bitmap StudentCardBitmap;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns another result code and is ignored, leaving isCard and
        // firstcard unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_STUDENT_CARD_PHOTO:
                    // Marks that a fresh local file exists, so save will attach it as idphoto.
                    isCard = 1;
                    handler.sendEmptyMessage(COMPRESS_STUDENT_CARD_PHOTO);
                    break;
            }
        }
    }

    private void initView() {
        // May be null when the launching intent carries no "priority" extra; the check below
        // guards that.
        priority = getIntent().getStringExtra("priority");
        initToolbar(true, "", "认证信息");
        et_student_id = (EditText) findViewById(R.id.et_student_id);
        et_student_name = (EditText) findViewById(R.id.et_student_name);
        tv_choose_district = (TextView) findViewById(R.id.tv_choose_district);
        tvPhoto = findViewById(R.id.tv_photo);
        tv_district = (TextView) findViewById(R.id.tv_district);
        iv_student_card_photo = (ImageView) findViewById(R.id.iv_student_id_photo);
        // Photo capture stays locked until getCustomerInfo finds the member unverified and enables
        // it.
        iv_student_card_photo.setEnabled(false);
        iv_student_card_photo.setClickable(false);
        btn_save = (Button) findViewById(R.id.btn_save);
        // Hides the photo section for members who are already verified ("1").
        if (priority != null && priority.equals("1")) {
            tvPhoto.setVisibility(View.GONE);
        }
    }

    private void initData() {
    }

    String studentIdString, studentCardString;

    /**
     * Each listener only posts a message code, so all work is done in handleMessage on the main
     * thread.
     */
    private void initListener() {
        // 增加学生证照
        iv_student_card_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(TAKE_STUDENT_CARD_PHOTO);
            }
        });
        // 保存
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(SET_STUDENT_CARD_PHOTO);
            }
        });
        // 选择区域
        tv_choose_district.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(GET_DISTRICT_LIST);
            }
        });
    }

    /**
     * 选择获取图片的方式
     */
    private void setStudentCardDialog() {
        // Offers a single option, so which is always 0 here.
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle("选择操作");
        final String[] studentCardStrings = new String[] {
                "拍摄照片"};
        build.setItems(studentCardStrings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:// 拍摄照片
                        // The path is returned and stored before the camera result arrives, so
                        // onActivityResult and the compress step can use it without reading the
                        // intent data.
                        studentCardPath = ImageUtil.capturePhoto(VerifyInfoActivity.this, REQUEST_STUDENT_CARD_PHOTO);
                        break;

                    default:
                        break;
                }
            }
        });
        build.show();
    }

    /**
     * Downloads and decodes an image from a URL; any failure, including an empty or malformed URL
     * or a non-HTTP connection, is caught and null is returned. Must run off the main thread.
     */
    public Bitmap getPhoto(String url) {
        Bitmap mbitmap = null;
        URLConnection con;
        try {
            URL imgUrl = new URL(url);
            con = imgUrl.openConnection();
            // Content length is -1 when the server does not send it, which picks the default-size
            // stream below.
            int length = ((HttpURLConnection) con).getContentLength();
            con.connect();
            InputStream is = con.getInputStream();
            // 未知长度时使用默认缓冲区大小
            BufferedInputStream bis = length > 0
                    ? new BufferedInputStream(is, length)
                    : new BufferedInputStream(is);
            mbitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mbitmap;
    }

    /**
     * Shows a local file as the preview through the xUtils image loader and marks that a photo is
     * present, so save is allowed.
     */
    private void getStudentCardPhoto(String pathString) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setPlaceholderScaleType(ImageView.ScaleType.MATRIX).setIgnoreGif(false)
                .setUseMemCache(false).setImageScaleType(ImageView.ScaleType.FIT_XY)
                .build();
        firstcard = 1;
        x.image().bind(iv_student_card_photo, pathString, imageOptions);
    }

    /**
     * 获取区域名称
     */
    private void getDistrictInfoByCity() {
        // Without a network the request is skipped and no progress dialog is shown.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.service.example/android/appmember/open/queryCustomer.json");
        // cityName is empty until a location fix or the stored fallback is received, in which case
        // an empty city code is sent.
        params.addBodyParameter("citycode", cityName);
        DialogUtil.showProgress(this, "正在获取区域信息");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                Log.i("客服信息", result);
                DialogUtil.dismissProgress();
                try {
                    JSONObject json = new JSONObject(result);
                    int status = -1;
                    // The server's status is mapped by string: "1" becomes 0 (success) and "0"
                    // becomes 1 (failure); any other value leaves -1, so nothing is shown.
                    switch (json.optString("status")) {
                        case "0":
                            status = 1;
                            break;
                        case "1":
                            status = 0;
                            break;

                        default:
                            break;
                    }
                    switch (status) {
                        case 0:// 成功
                            JSONObject jsonResult = json.optJSONObject("result");
                            // Replaces the previous list, and the name array is resized to match
                            // before the dialog fills it.
                            distList = DataUtil.toJsonObjectList(jsonResult.getJSONArray("customers"));
                            districtArray = new String[distList.size()];
                            districtListDialog(distList);
                            break;
                        case 1:// 失败
                            // On errorcode 50001, quickLogin is attempted; on success the same
                            // request is repeated, otherwise showLoad is called. The return skips
                            // the message toast.
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isOK) {
                                        if (isOK) {
                                            getDistrictInfoByCity();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = json.optString("msg");
                            ToastUtil.makeText(VerifyInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 选择区域
     *
     * @param districts
     */
    private void districtListDialog(final ArrayList<JSONObject> districts) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择区域");

        // Fills names in list order, so the item index chosen in the dialog also indexes
        // districts.
        for (int i = 0; i < districts.size(); i++) {
            districtArray[i] = districts.get(i).optString("custname");
        }

        builder.setItems(districtArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tv_district.setText(districtArray[which]);
                // Replaces the custid loaded from the member record; this value is sent as custid
                // on save.
                custid = districts.get(which).optString("custid");
            }
        });
        builder.show();
    }

    /**
     * 获取保证金，判断用户状态
     */
    private void getCustomerInfo() {
        // Sends no body parameters and shows no progress dialog, so this request runs silently and
        // also runs again after a successful save.
        RequestParams params = new RequestParams("https://app.service.example/android/appmember/member/getMemberInfo.json");
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String result) {
                Log.i("用户信息", result);
                try {
                    JSONObject json = new JSONObject(result);
                    int status = -1;
                    // Same mapping as the district request: "1" is success and "0" is failure.
                    switch (json.optString("status")) {
                        case "0":
                            status = 1;
                            break;
                        case "1":
                            status = 0;
                            break;

                        default:
                            break;
                    }
                    switch (status) {
                        case 0:// 成功
                            JSONObject jsonResult = json.optJSONObject("result");
                            JSONObject jsonMember = jsonResult.optJSONObject("member");
                            JSONObject jsonAccount = jsonResult.optJSONObject("account");
                            priority = jsonMember.optString("verifystatus");
                            custid = jsonMember.optString("custid");
                            // memberid takes the same custid value as custid.
                            memberid = jsonMember.optString("custid");
                            truename = jsonMember.optString("truename");
                            idnumber = jsonMember.optString("idnumber");
                            studentCardPath = jsonMember.optString("idphotopath");
                            // optDouble yields NaN when the account has no deposit value.
                            depositMoney = jsonAccount.optDouble("deposit");
                            // Only members not yet verified get an editable form; for "1" the
                            // fields keep their layout state and no photo is loaded.
                            if (!priority.equals("1")) {
                                tvPhoto.setVisibility(View.VISIBLE);
                                et_student_id.setEnabled(true);
                                et_student_id.setText(idnumber);
                                et_student_name.setText(truename);
                                et_student_name.setEnabled(true);
                                iv_student_card_photo.setEnabled(true);
                                iv_student_card_photo.setClickable(true);
                                tv_choose_district.setVisibility(View.VISIBLE);
                                if (!studentCardPath.equals("")) {
                                    // The stored photo path is relative, so it is prefixed with
                                    // the server base. firstcard is set so save accepts the form
                                    // without a new capture, while isCard stays 0, so the stored
                                    // photo is not uploaded again.
                                    studentCardPath = "https://app.service.example/" + studentCardPath;
                                    firstcard = 1;
                                }
                                // Sent even when the path is empty; the download then fails,
                                // returns null, and SHOW_CARD skips drawing.
                                handler.sendEmptyMessage(GET_STUDENT_CARD_PHOTO);
                            }
                            break;
                        case 1:// 失败
                            if (json.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isOK) {
                                        if (isOK) {
                                            getCustomerInfo();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = json.optString("msg");
                            ToastUtil.makeText(VerifyInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks in a fixed order (number, name, district, photo path, then firstcard) and shows the
     * first failing prompt only; an upload is made only when all of them pass.
     */
    private void setStudentIdPhoto() {
        studentId = et_student_id.getText().toString().trim();
        student_name = et_student_name.getText().toString().trim();

        if (studentId.equals("")) {
            ToastUtil.makeText(this, "请输入学号", Toast.LENGTH_SHORT).show();
        } else if (student_name.equals("")) {
            ToastUtil.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
        } else {
            // The district is read from the label that districtListDialog sets, so a district must
            // have been picked or set in the layout.
            districtName = tv_district.getText().toString().trim();
            if (TextUtils.isEmpty(districtName)) {
                ToastUtil.makeText(this, "请先选择区域", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(studentCardPath)) {
                ToastUtil.makeText(this, "请添加证件照", Toast.LENGTH_SHORT).show();
            } else {
                if (firstcard == 0) {
                    ToastUtil.makeText(this, "请添加证件照", Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtil.showProgress(this, "正在上传");
                    RequestParams params = new RequestParams(
                            "https://app.service.example/android/appmember/member/saveVerify.json");
                    // Multipart is needed because a File may be added as a body part.
                    params.setMultipart(true);
                    params.addBodyParameter("custid", custid); // 客服id
                    params.addBodyParameter("idnumber", studentId);
                    params.addBodyParameter("truename", student_name);

                    // A photo loaded from the server has isCard 0, so only the text fields are
                    // sent and no file is attached.
                    if (isCard == 1) {
                        params.addBodyParameter("idphoto", new File(studentCardPath));
                    }
                    doHttp(params, new NetUtil.CallBack() {

                        @Override
                        public void onResponse(String result) {
                            DialogUtil.dismissProgress();
                            Log.i("上传自拍", result);
                            try {
                                JSONObject json = new JSONObject(result);
                                int status = -1;
                                // Same status mapping as the other requests; unlike them, a
                                // failure here does not retry through quickLogin.
                                switch (json.optString("status")) {
                                    case "0":
                                        status = 1;
                                        break;
                                    case "1":
                                        status = 0;
                                        break;

                                    default:
                                        break;
                                }
                                switch (status) {
                                    case 0:// 成功
                                        // The refresh is queued on the handler, but finish()
                                        // follows in the same step, so this screen closes right
                                        // after.
                                        handler.sendEmptyMessage(GET_CUSTOMER_INFO);
                                        et_student_id.setEnabled(false);
                                        et_student_name.setEnabled(false);
                                        // Clears the capture flags so a later save does not upload
                                        // the same file again.
                                        isID = 0;
                                        isCard = 0;
                                        ToastUtil.makeText(VerifyInfoActivity.this, "上传成功,请耐心等待!", Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(
                                                VerifyInfoActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                        break;
                                    case 1:// 失败
                                        String errorDesc = json.optString("msg");
                                        ToastUtil.makeText(VerifyInfoActivity.this, errorDesc, Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        break;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Called by the location client from the base class; a null location is ignored.
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        if (aLocation != null) {
            if (aLocation.getErrorCode() == 0) {
                // On success cityName holds the city code, and location updates stop so later
                // fixes do not replace it.
                cityName = aLocation.getCityCode();
                locationClient.stopLocation();
            } else {
                // On failure, the "cityName" value stored in preferences is used, or an empty
                // string if none was stored; updates keep running, so a later success can replace
                // it.
                cityName = sp.getString("cityName", "");
                Log.e("jj", "定位失败," + aLocation.getErrorCode() + ": "
                        + aLocation.getErrorInfo());
            }
        }
    }

}
