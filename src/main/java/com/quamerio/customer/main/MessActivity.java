/*
 * Shows a paged list of notices, five per request, with pull-to-refresh and load-more on an
 * XListView. Pull gestures wait one second, then post a request message to the handler, which
 * calls queryNotice for page 1 or page+1. Each reply goes back through the handler as
 * REFUSH_OR_ADD with its page number. Only there does page advance and the adapter get replaced or
 * extended. Opening the screen stamps readtime with the current time, and a tap opens the notice
 * link or shows its text in a dialog.
 */
package com.quamerio.customer.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.MessAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;
import com.quamerio.customer.view.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class MessActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * Last page applied to the adapter; 0 until the first reply arrives.
     */
    private int page = 0;
    private XListView message_list;
    private MessAdapter adapter;
    /**
     * Rows from the latest reply; the same list is handed to the handler as msg.obj.
     */
    private ArrayList<JSONObject> messList = new ArrayList<>();


    private final int REFASH_DATA = 6;
    private final int ADD_DATA = 7;
    private final int REFUSH_OR_ADD = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mess);
        initView();
        initData();
        initListener();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Refresh asks for page 1, load-more for the page after the last one shown.
                case REFASH_DATA:
                    queryNotice(1);
                    // onLoad stops the refresh and load-more indicators as soon as the request is
                    // issued, not when the reply arrives.
                    onLoad();
                    break;
                case ADD_DATA:
                    queryNotice(page + 1);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    // Page 1 replaces the adapter contents and later pages append. The page and its
                    // rows come with the message; page advances only here.
                    if (msg.arg1 != 1 && msg.arg1 != page + 1) {
                        break;// a late or repeated reply: only page 1 or the next page is applied
                    }
                    // Example: with page 3 shown, a reply for page 4 is appended and page becomes
                    // 4; a repeated reply for page 3 is then dropped, and a page-1 reply always
                    // replaces the list and resets page to 1.
                    page = msg.arg1;
                    if (page == 1) {
                        adapter.refresh((ArrayList<JSONObject>) msg.obj);
                    } else {
                        adapter.addData((ArrayList<JSONObject>) msg.obj);
                    }
                    break;
            }
        }
    };

    private void initView() {
        initToolbar(true, "", "活动中心");
        setRecyclerView();
    }

    private void initData() {
        // readtime is the last time notices were viewed; a stored value older than now is
        // overwritten with the current time, which covers the 0 written at login.
        long read_time = sp.getLong("readtime", 0);
        long now_times = System.currentTimeMillis();
        if (read_time < now_times) {
            sp.edit().putLong("readtime", now_times).apply();
        }
        queryNotice(1);
    }
    private void initListener() {
        message_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The -1 maps list positions to adapter indices: the list's first row is not a
                // data row.
                JSONObject json = adapter.getData().get(position - 1);
                // An item with a non-empty linkurl opens it in YouhuiActivity; otherwise its title
                // and content are shown in a dialog.
                if (!json.optString("linkurl").equals("")){
                    Log.e("jj", "linkurl"+json.optString("linkurl"));
                    Intent intent = new Intent(MessActivity.this,YouhuiActivity.class);
                    intent.putExtra("linkurl",json.optString("linkurl"));
                    startActivity(intent);
                }else {
                    showPopupwindow(json.optString("title"),json.optString("content"));
                }
            }
        });
    }

    /**
     * pageNo is final because the reply callback both tags the result with it and reuses it for
     * the retry after re-login.
     */
    private void queryNotice(final int pageNo) {
        if (!NetUtil.isNetworkAvailable(MessActivity.this)) {
            ToastUtil.makeText(MessActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/queryNotice.json");
            // Page numbers start at 1; pageSize is always 5.
            params.addBodyParameter("page", pageNo + "");
            params.addBodyParameter("pageSize", "5");
            DialogUtil.showProgress(MessActivity.this, "正在查询公告信息");
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String response) {
                    DialogUtil.dismissProgress();
                    Log.i("正在查询公告信息", response);
                    try {
                        JSONObject result = new JSONObject(response);
                        // getString throws if status is missing; that JSONException is caught and
                        // only logged.
                        String state = result.getString("status");
                        switch (state) {
                            case "0":
                                String errorCode = result.optString("errorcode");
                                // 50001 triggers quickLogin, and the same page is requested again
                                // if it succeeds.
                                if (errorCode.equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean result) {
                                            if (result) {
                                                queryNotice(pageNo);
                                            } else {
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String msg = result.optString("msg");
                                    ToastUtil.makeText(MessActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "1":
                                JSONObject object = result.optJSONObject("result");
                                JSONArray arr = object.getJSONArray("rows");
                                messList = DataUtil.toJsonObjectList(arr);
                                // The page number rides in arg1 so the handler can apply or drop
                                // the rows in order.
                                handler.obtainMessage(REFUSH_OR_ADD, pageNo, 0, messList).sendToTarget();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            });
        }

    }

    private void setRecyclerView() {
        message_list = (XListView) this.findViewById(R.id.message_list);
        message_list.setDividerHeight(0);
        // Load-more stays enabled with no check for a last page; an empty reply simply appends
        // nothing.
        message_list.setPullLoadEnable(true);
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    private void setRecyclerViewData(ArrayList<JSONObject> data) {
        // A new adapter is created on an empty list; later replies go through refresh or addData
        // on this instance.
        adapter = null;
        adapter = new MessAdapter(MessActivity.this, data);
        message_list.setAdapter(adapter);
        message_list.setXListViewListener(this);

    }

    @Override
    public void onRefresh() {
        // page changes only when the requested page arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(REFASH_DATA);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // Same one-second delay as refresh, then ADD_DATA requests page+1.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        message_list.stopRefresh();
        message_list.stopLoadMore();
        message_list.setRefreshTime("刚刚");
    }

    //-------------------------------------弹窗提示----------------------------------------------------
    private void showPopupwindow(String title, String content){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.CustomDialog);
        View itemView = LayoutInflater.from(this).inflate(R.layout.content_nomal, null);
        RelativeLayout rlClose = (RelativeLayout) itemView.findViewById(R.id.iv_close);
        // A fresh dialog is built for each tap; its custom view is set after show() so
        // AlertDialog's own layout does not replace it.
        final Dialog dialog = builder.create();
        if (!dialog.isShowing()){
            dialog.show();
            dialog.getWindow().setContentView(itemView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setGravity(Gravity.CENTER);

            TextView tv_title = (TextView) itemView.findViewById(R.id.iv_title);
            TextView tv_content = (TextView) itemView.findViewById(R.id.iv_content);

            tv_title.setText(title);
            tv_content.setText(content);
            rlClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

}
