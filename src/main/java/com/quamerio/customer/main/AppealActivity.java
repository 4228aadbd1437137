/*
 * Lists the user's submitted appeals in a pull-to-refresh XListView, fetched from the server 15
 * per page. All loading goes through the handler: REFASH_DATA requests page 1, ADD_DATA requests
 * the page after the last one applied, and each successful reply returns as REFUSH_OR_ADD carrying
 * its page number. The handler applies a reply only if it is for page 1 or the next page; it then
 * replaces or appends the adapter's rows and only then advances page. Pull gestures post these
 * messages after a one-second delay, and error code 50001 triggers quickLogin followed by a retry
 * of the same page.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.AppealRequestAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;
import com.quamerio.customer.view.XListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class AppealActivity extends BaseActivity implements XListView.IXListViewListener {
    protected XListView xlv;
    private AppealRequestAdapter adapter;
    private ArrayList<JSONObject> appealList;
    /**
     * Handler message codes: REFASH_DATA reloads from page 1, ADD_DATA loads the next page, and
     * REFUSH_OR_ADD applies a fetched page to the adapter.
     */
    private final int REFASH_DATA = 0x006;
    private final int ADD_DATA = 0x007;
    private final int REFUSH_OR_ADD = 0x008;
    private int page = 0;// 已显示到第几页, 收到该页时才前进

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_appeal);
        initView();
        // The first page is requested as soon as the views are ready.
        handler.sendEmptyMessage(REFASH_DATA);
    }

    private void initView() {
        initToolbar(true, "", "反馈记录");
        xlv = (XListView) findViewById(R.id.xlv);
        setRecyclerView();
    }

    // 设置RecyclerView
    private void setRecyclerView() {
        xlv.setDividerHeight(0);
        xlv.setPullLoadEnable(true);
        xlv.setPullRefreshEnable(true);
        // Starts with an empty adapter so the list and its pull listener exist before any reply
        // arrives.
        setRecyclerViewData(new ArrayList<JSONObject>());
    }

    // 设置数据
    private void setRecyclerViewData(ArrayList<JSONObject> list) {
        // Replaces the adapter and re-registers this activity as the pull listener each time it is
        // called.
        adapter = null;
        adapter = new AppealRequestAdapter(this, list);
        xlv.setAdapter(adapter);
        xlv.setXListViewListener(this);
    }

    // 获取用户反馈列表
    private void getAppealList(final int pageNo) {
        // Without a network, no request is sent and page stays as it was.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams requestParams = new RequestParams("https://app.bikeshare.example/android/appmember/rent/queryAppeal.json");
            requestParams.addBodyParameter("page", pageNo + "");
            // Page size is fixed at 15 rows per request.
            requestParams.addBodyParameter("pageSize", "15");
            DialogUtil.showProgress(this, "正在查询反馈信息");
            doHttp(requestParams, new NetUtil.CallBack() {
                @Override
                public void onResponse(String response) {
                    DialogUtil.dismissProgress();
                    Log.i("反馈信息", response);
                    try {
                        JSONObject object = new JSONObject(response);
                        switch (object.getString("status")) {
                            case "0":
                                if (object.optString("errorcode").equals("50001")) { // 错误码50001时先快速登录再重试
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean isLogin) {
                                            if (isLogin) {
                                                // Retries the same page number, so a successful
                                                // login resumes the request that failed.
                                                getAppealList(pageNo);
                                            } else {
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String msg = object.optString("msg");
                                    ToastUtil.makeText(AppealActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "1":
                                JSONObject result = object.optJSONObject("result");
                                // getJSONArray throws if rows is missing, which lands in the catch
                                // below and leaves the list unchanged.
                                appealList = DataUtil.toJsonObjectList(result.getJSONArray("rows"));
                                Log.i("反馈信息11", appealList.toString());
                                // The page number travels in arg1 so the handler can decide
                                // whether this reply is still the one it expects.
                                handler.obtainMessage(REFUSH_OR_ADD, pageNo, 0, appealList).sendToTarget();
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
     * Created without a Looper argument, so it runs on the thread that builds the activity, and
     * every adapter change happens there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFASH_DATA:
                    getAppealList(1);
                    // Stops the refresh indicators right after the request is sent, not when the
                    // reply arrives.
                    onLoad();
                    break;
                case ADD_DATA:
                    // With page still 0 before any reply, this asks for page 1.
                    getAppealList(page + 1);
                    onLoad();
                    break;
                case REFUSH_OR_ADD:
                    if (msg.arg1 != 1 && msg.arg1 != page + 1) {
                        break;// a late or repeated reply: only page 1 or the next page is applied
                    }
                    // For example, with page 2 shown, a reply for page 3 is applied and page
                    // becomes 3, and a second reply for page 3 is then ignored; a page-1 reply
                    // always resets both the list and page.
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

    @Override
    public void onRefresh() {
        // Waits one second before reloading.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                handler.sendEmptyMessage(REFASH_DATA);
            }

        }, 1000);
    }

    @Override
    public void onLoadMore() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(ADD_DATA);
            }
        }, 1000);
    }

    private void onLoad() {
        xlv.stopRefresh();
        xlv.stopLoadMore();
        xlv.setRefreshTime("刚刚");
    }
}
