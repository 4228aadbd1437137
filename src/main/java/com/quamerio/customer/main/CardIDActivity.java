package com.quamerio.customer.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * locationClient, sp, doHttp, initToolbar, quickLogin and showLoad are inherited, and location
 * fixes are delivered to onLocationChanged below.
 */
public class CardIDActivity extends LocationBase2Activity {

    protected EditText et_card_name;
    protected EditText et_card_id;
    protected Button btn_confirm;
    /**
     * Replaced in initData by the launching intent's "priority" extra and forwarded unchanged to
     * VerifyInfoActivity.
     */
    private String priority = "0";
    private String districtName = "";
    protected TextView rf_help;
    private TextView tv_choose_district;
    private TextView tv_district;
    /**
     * Labels shown in the district dialog; index i matches distList entry i, so a tapped index
     * maps straight back to that entry's custid.
     */
    private String[] districtArray;
    /**
     * Customer id posted with the verification request; set first from the member record, then
     * overwritten by whichever district the user picks.
     */
    String custid;
    /**
     * A non-empty value triggers getCustomer to show the member's current district.
     */
    String memberid;
    private ArrayList<JSONObject> distList = new ArrayList<>();
    /**
     * City code from the latest successful location fix, or the saved "cityName" preference when
     * locating fails; empty until either happens.
     */
    private String cityName="";
    /**
     * Verification URL from the last successful init response.
     */
    private String getUrl="";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_idcard);
        initView();
        initData();
        // Starts the async member lookup, whose callback may chain to getCustomer and write
        // tv_district, so views are bound before this call.
        getCustomerInfo();
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
        }
    }

    private void initView() {
        initToolbar(true,"","实名认证");
        et_card_name = (EditText) findViewById(R.id.et_card_name);
        et_card_id = (EditText) findViewById(R.id.et_card_id);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        rf_help = (TextView) findViewById(R.id.rf_help);
        tv_choose_district = (TextView) findViewById(R.id.tv_choose_district);
        tv_district = (TextView) findViewById(R.id.tv_district);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // Checks run in the order name, ID, district, each
                                               // stopping with a toast; verification starts only
                                               // when all three are present. Name and ID are
                                               // compared untrimmed, so whitespace-only input
                                               // counts as filled.
                                               if(et_card_name.getText().toString().equals("")) {
                                                   ToastUtil.makeText(CardIDActivity.this, "请输入姓名", Toast.LENGTH_SHORT).show();
                                                   return;
                                               }
                                               if(et_card_id.getText().toString().equals("")) {
                                                   ToastUtil.makeText(CardIDActivity.this, "请输入身份证", Toast.LENGTH_SHORT).show();
                                                   return;
                                               }
                                               // The district comes from the label, which
                                               // getCustomer or the picker fills; an empty label
                                               // means none was loaded or chosen.
                                               districtName = tv_district.getText().toString().trim();
                                               if (TextUtils.isEmpty(districtName)){
                                                   ToastUtil.makeText(CardIDActivity.this, "请先选择区域", Toast.LENGTH_SHORT).show();
                                                   return;
                                               }

                                               inmVerify();

                                           }
                                       }
        );

        rf_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CardIDActivity.this, VerifyInfoActivity.class);
                intent.putExtra("priority", priority);
                startActivity(intent);
            }
        });

        tv_choose_district.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDistrictInfoByCity();

            }
        });

    }

    private void initData() {
        Intent intent = getIntent();
        // getStringExtra yields null when the extra is absent.
        priority = intent.getStringExtra("priority");
    }
    /**
     * Posts custid with the typed name and ID number to start verification; "returnurl" gives the
     * external app a scheme to come back to. On status 1 the result URL goes to doVerify; on
     * status 0 the server message is shown with an offer of manual verification, which opens
     * VerifyInfoActivity with priority. Any other status only dismisses the progress dialog.
     */
    private void inmVerify(){
        if(!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(CardIDActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String,String> result = new HashMap<>();
        RequestParams params = new RequestParams("https://api.example/android/appmember/member/zhimaVerifySocietyInit.json");
        params.addBodyParameter("custid",custid);
        params.addBodyParameter("truename",et_card_name.getText().toString());
        params.addBodyParameter("studentid",et_card_id.getText().toString());
        params.addBodyParameter("returnurl","zhimasociety://");
        DialogUtil.showProgress(this,"正在验证中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(final String response) {
                Log.i("身份证验证",response);
                // Progress is dismissed before parsing, so a JSONException does not leave it on
                // screen.
                DialogUtil.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            getUrl = jsonResult.optString("url");
                            doVerify(getUrl);
                            break;
                        case "0":
                            DialogUtil.showConfirmCancel(jsonObject.optString("msg")+"\n是否进行人工认证?", CardIDActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {

                                    Intent intent = new Intent(CardIDActivity.this, VerifyInfoActivity.class);
                                    intent.putExtra("priority", priority);
                                    startActivity(intent);
                                }

                                @Override
                                public void cancel() {
                                }
                            });
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("jj", "requestCode " + requestCode + "   data " + data);
        // Request code 1 is the one doVerify uses; the outcome query runs whatever resultCode or
        // data comes back, so the result is read only from the server response.
        switch (requestCode) {
            case 1:
                Log.e("jj", "2 ");
                zhimaVerifySocietyFinish();
                break;
            default:
        }
    }
    /**
     * Fetches the member record. Status 0 with errorcode 50001 runs quickLogin and repeats this
     * call if it reports success, or calls showLoad if not; other status 0 errors toast msg. On
     * status 1 the verify object's custid fills both memberid and custid, and a non-empty value
     * chains to getCustomer.
     */
    private void getCustomerInfo(){

        RequestParams params = new RequestParams("https://api.example/android/appmember/member/getMemberInfo.json");

        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                Log.i("用户信息",response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    switch (status){
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if(errorcode.equals("50001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if(flag){
                                            getCustomerInfo();
                                        }else {
                                            showLoad();
                                        }
                                    }
                                });
                                // Returning here skips the msg toast while the login retry is in
                                // progress.
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(CardIDActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONObject member = result.optJSONObject("member");
                            JSONObject account = result.optJSONObject("account");
                            JSONObject verify = result.optJSONObject("verify");
                            memberid = verify.optString("custid");
                            custid = verify.optString("custid");
                            if (!memberid.equals("")){
                                getCustomer();
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Lists the customers for cityName and opens the picker, with the same 50001
     * re-login-and-retry handling as getCustomerInfo. On status 1 the "customers" array becomes
     * distList and districtArray is resized to match before districtListDialog fills it.
     * getJSONArray throws when the key is missing, which ends in the catch with no dialog shown.
     */
    private void getDistrictInfoByCity() {
        if(!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(CardIDActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://api.example/android/appmember/open/queryCustomer.json");
        params.addBodyParameter("citycode",cityName);
        DialogUtil.showProgress(this,"正在获取区域信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(final String response) {
                Log.i("客服信息",response);
                DialogUtil.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if(errorcode.equals("50001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if(flag){
                                            getDistrictInfoByCity();
                                        }else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(CardIDActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            //当前城市的运营商
                            distList = DataUtil.toJsonObjectList(jsonResult.getJSONArray("customers"));

                            districtArray = new String[distList.size()];
                            districtListDialog(distList);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * 获取区域信息
     */
    private void getCustomer() {
        // Looks up the customer for memberid and writes its custname into tv_district, so an
        // already bound district shows without picking; errorcode 50001 re-logs in and retries
        // this call.
        if(!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(CardIDActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://api.example/android/appmember/open/getCustomer.json");
        params.addBodyParameter("custid",memberid);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(final String response) {
                Log.i("区域信息",response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    switch (status){
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if(errorcode.equals("50001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if(flag){
                                            getCustomer();
                                        }else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(CardIDActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            JSONObject customer = jsonResult.optJSONObject("customer");
                            String custname = customer.optString("custname");
                            tv_district.setText(custname);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Fills districtArray from each entry's custname and shows the names as a list; a tap sets the
     * label and takes custid from the same index of districts, replacing any id from the member
     * record. districtArray must already hold at least districts.size() slots.
     */
    private void districtListDialog(final ArrayList<JSONObject> districts) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(CardIDActivity.this);
        alertDialog.setTitle("选择区域");
        // 初始化区域列表
        for (int i = 0; i < districts.size(); i++) {
            districtArray[i] = districts.get(i).optString("custname");
        }
        alertDialog.setItems(districtArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                tv_district.setText(districtArray[which]);
                custid = districts.get(which).optString("custid");
            }
        });
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null location is ignored. Error code 0 takes the city code and stops the client, so
        // only the first good fix is used; any other code falls back to the saved preference and
        // does not stop the client.
        if (null != aMapLocation) {
            if (aMapLocation.getErrorCode() == 0) {
                cityName=aMapLocation.getCityCode();
                locationClient.stopLocation();
            } else {
                cityName=sp.getString("cityName","");
                Log.e("jj", "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
            }
        }
    }
    /**
     * 打开支付宝进行验证
     */
    private void doVerify(String url){
        if(hasApplication()){
            Intent alipayIntent = new Intent(Intent.ACTION_VIEW);
            alipayIntent.setData(Uri.parse("alipays://platformapi/startapp?appId=20000067&url="+ URLEncoder.encode(url)));
            startActivityForResult(alipayIntent,1);
        }else{
            new AlertDialog.Builder(this).setTitle("提示").setMessage("请先安装支付宝再进行验证！").
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).show();
        }
    }

    /**
     * 判断是否安装支付宝程序
     * @return 安装true
     */
    private boolean hasApplication() {
        PackageManager manager = getPackageManager();
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse("alipays://"));
        List<ResolveInfo> list = manager.queryIntentActivities(action, PackageManager.GET_RESOLVED_FILTER);
        return list != null && list.size() > 0;
    }

    /**
     * 查询芝麻信用的结果
     */
    private void zhimaVerifySocietyFinish(){
        // Posts with no body parameters. Status 1 toasts success and finishes the activity; status
        // 0 either re-logs in and retries on errorcode 50001 or toasts msg.
        if(!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(CardIDActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://api.example/android/appmember/member/zhimaVerifySocietyFinish.json");
        DialogUtil.showProgress(this,"正在查询认证信息");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(final String response) {
                Log.i("客服信息",response);
                DialogUtil.dismissProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.optString("status");
                    switch (status){
                        case "0":
                            String errorcode = jsonObject.optString("errorcode");
                            if(errorcode.equals("50001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if(flag){
                                            zhimaVerifySocietyFinish();
                                        }else {
                                            showLoad();
                                        }
                                    }
                                });
                                return;
                            }
                            String msg = jsonObject.optString("msg");
                            ToastUtil.makeText(CardIDActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        case "1":
                            ToastUtil.makeText(CardIDActivity.this, "身份认证成功!", Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
