/*
 * Shows one help topic as a web page chosen by the whichquestion extra and offers a dialog with
 * the service hotline. onCreate starts the hotline request, sets up the WebView with JavaScript on
 * and history and cache cleared, then loads the page mapped to the topic number. The hotline
 * arrives asynchronously in servicetel. showServerPhoneDialog reads that field when the call icon
 * is tapped, so opening the dialog before the response arrives shows an empty number. The request
 * handles status codes the same way as the help list, including a quickLogin retry on error code
 * 50001.
 */
package com.quamerio.customer.main;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.ServerPhoneAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 常见问题详情
 */
public class HelpDetActivity extends BaseActivity{
    private ImageView help_call;
    String[] sourceStrArray;
    private ServerPhoneAdapter serverPhoneAdapter;// 自定义的适配器
    /**
     * Empty until the hotline response arrives. The dialog text and the dial intent each read it
     * at the moment they run.
     */
    private String servicetel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rent_agreactivity);

        initToolbar(true, "", "常见问题");

        // Started first. The response writes only servicetel, which the dialog reads later, when
        // the user taps.
        getServerPhone();



        WebView webView = (WebView) findViewById(R.id.web_view);
        help_call=findViewById(R.id.help_call);
        // History and the cache, including disk files, are cleared so each visit loads the page
        // again.
        webView.clearHistory();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);



        // Returning false lets this WebView load the link itself instead of passing it to another
        // app.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 交给WebView自身加载
                return false;
            }

        });







        help_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServerPhoneDialog();
            }
        });
        // Topic numbers map to page numbers in order, not one to one: topic 3 loads the second
        // page and topic 9 loads the seventh. A number with no branch leaves the WebView empty.
        Intent intent = getIntent();
        String getweb = intent.getStringExtra("whichquestion");
        if (getweb.equals("1")){
            // Only topic 1 sets the call icon visible. For every other topic it keeps the
            // visibility given in the layout.
            help_call.setVisibility(View.VISIBLE);
            webView.loadUrl("http://app.bikeshare.example/static/help/question1.html");//问题1
        }
        else if (getweb.equals("3")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question2.html");//问题3
        }
        else if (getweb.equals("4")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question3.html");
        }
        else if (getweb.equals("5")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question4.html");
        }
        else if (getweb.equals("6")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question5.html");
        }
        else if (getweb.equals("7")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question6.html");
        }
        else if (getweb.equals("9")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question7.html");//问题9
        }
        else if (getweb.equals("10")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question8.html");
        }
        else if (getweb.equals("11")){
            webView.loadUrl("http://app.bikeshare.example/static/help/question9.html");
        }
    }

    /**
     * 获取服务热线
     */
    private void getServerPhone() {
        if (!NetUtil.isNetworkAvailable(HelpDetActivity.this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();

        } else {
            // The same request as in HelpActivity, so each screen fetches the hotline on its own.
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getCustomer.json");
            params.addBodyParameter("custid", MainActivity.custid);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String rsp) {
                    Log.i("客服信息", rsp);
                    try {
                        JSONObject jsonObject1 = new JSONObject(rsp);
                        String status = jsonObject1.optString("status");

                        switch (status) {
                            case "1":// 成功
                                JSONObject jsonObject2 = jsonObject1.optJSONObject("result");
                                JSONObject customer = jsonObject2.optJSONObject("customer");
                                servicetel = customer.optString("servicetel");
                                break;
                            case "0":// 错误
                                String errcode = jsonObject1.optString("errorcode");
                                if (errcode.equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean loadSuccess) {
                                            if (loadSuccess){
                                                getServerPhone();
                                            }else{
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String error = jsonObject1.optString("msg");
                                    ToastUtil.makeText(HelpDetActivity.this, error, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * 显示服务热线
     */
    public void showServerPhoneDialog() {
        // The custom view is put into the dialog's window after show(), so the builder itself
        // carries no content.
        AlertDialog.Builder builder = new AlertDialog.Builder(HelpDetActivity.this, R.style.CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.server_phone_layout, null);
        Button btn_sure = view.findViewById(R.id.btn_sure);
        TextView phone = view.findViewById(R.id.phone_list);
        serverPhoneAdapter = new ServerPhoneAdapter(HelpDetActivity.this, getDate());
        // The text view shows the full servicetel string, including any commas between numbers.
        phone.setText(servicetel);
        final Dialog dialog = builder.create();
        dialog.show();


        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(false);//触摸屏幕是否关闭
        // The dialog can be closed only with the confirm button, because touching outside does
        // nothing.
        dialog.getWindow().setGravity(Gravity.CENTER);

        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the number opens the dialer with "tel:" plus the whole servicetel
                // string. ACTION_DIAL only fills in the dialer and does not place the call.
                Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + servicetel));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        });
    }


    /**
     * 服务热线列表
     */
    private ArrayList<HashMap<String, Object>> getDate() {
        // Each comma-separated piece becomes one map under the key phone. For example,
        // "12345,67890" gives two entries, in the same order.
        sourceStrArray = servicetel.split(",");//按逗号拆分多个号码
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();//容器
        for (int i = 0; i < sourceStrArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("phone", sourceStrArray[i]);//数组下标从0开始，这里也从0开始不然会溢出
            list.add(map);
        }
        return list;

    }



}
