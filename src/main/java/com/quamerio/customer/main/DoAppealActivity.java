/*
 * Lets the user file an appeal against one order: it loads the appeal types from the server into a
 * grid, tracks which cell is chosen, and posts the chosen type with a typed reason. pos holds the
 * chosen grid position and is shared by the grid click handler, the layout listener, the load
 * response and the save button. A pos of -1 means nothing is chosen, and its starting value 0
 * preselects the first type once the types arrive. Submission runs only after a fast-click check,
 * the checks in onClick and a confirm dialog. Both requests repeat themselves after a successful
 * quick login when the server answers with error code 50001.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.OrderProblemAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;
import com.quamerio.customer.view.CustomGridView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class DoAppealActivity extends BaseActivity implements View.OnClickListener{

    protected TextView tvOrderno;
    protected CustomGridView gvQuestions;
    protected EditText etProblem;
    protected TextView tvWordLimit;
    protected Button btnSave;

    /**
     * Static, so the one-second double-click window is shared by every instance of this activity
     * and survives the activity being recreated.
     */
    private static long lastClickTime;

    private String orderid = "";
    private String orderno = "";
    /**
     * Key of the chosen appeal type, as sent in the appealtype parameter; empty while no cell is
     * selected.
     */
    private String problemType = "";
    private OrderProblemAdapter orderProblemAdapter;
    private boolean svStatus = false;
    /**
     * Grid position of the chosen type, or -1 for none; starts at 0 so the first type is selected
     * once loaded.
     */
    private int pos = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_repair);
        initView();
        // Runs after initView so the views and listeners exist before the adapter is attached and
        // the types are requested.
        iniData();
    }

    private void initView() {
        initToolbar(true,"","订单问题");
        tvOrderno = (TextView) findViewById(R.id.tv_orderno);
        gvQuestions = (CustomGridView) findViewById(R.id.gv_questions);
        etProblem = (EditText) findViewById(R.id.et_problem);
        tvWordLimit = (TextView) findViewById(R.id.tv_word_limit);
        btnSave = (Button) findViewById(R.id.btn_save);

        btnSave.setOnClickListener(this);
        etProblem.setScrollContainer(true);
        final LinearLayout llDoAppeal = (LinearLayout) findViewById(R.id.ll_do_appeal);
        etProblem.addTextChangedListener(new TextWatcher() {
            private CharSequence text;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the latest text so afterTextChanged can show its length.
                this.text = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against 150; for example, 12 characters gives
                // (12/150字).
                tvWordLimit.setText("(" + text.length() + "/150字)");
            }
        });

        gvQuestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a selected cell clears the choice, and tapping an unselected one takes
                // its key from the adapter, so problemType follows the last tap.
                if (view.isSelected()) {
                    view.setSelected(false);
                    problemType = "";
                } else {
                    problemType = orderProblemAdapter.getProblemKeys().get(position);
                    view.setSelected(true);
                }
                // Reads the selection state after the toggle, so position is kept only when the
                // cell is now selected and becomes -1 otherwise.
                DoAppealActivity.this.pos = view.isSelected() ? position : -1;
            }
        });

        // Runs on every layout pass, including when the soft keyboard resizes the screen, and
        // re-marks the chosen cell so its highlight survives the relayout.
        llDoAppeal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 高度差较大时软键盘处于弹出状态
                int heightDiff = llDoAppeal.getRootView().getHeight() - llDoAppeal.getHeight();
                // Skipped until the types have loaded and while nothing is chosen, since there is
                // then no cell at pos to mark.
                if (gvQuestions.getCount() != 0 && pos != -1) {
                    // A difference of at most 100 px counts as keyboard hidden and also clears
                    // svStatus; both branches re-mark the cell.
                    if (heightDiff <= 100) {
                        svStatus = false;
                        gvQuestions.getChildAt(pos).setSelected(true);
                    } else {
                        gvQuestions.getChildAt(pos).setSelected(true);
                    }
                }
            }
        });
    }

    private void iniData() {
        // Both ids come from the launching Intent; orderno is only displayed, while orderid is
        // what appeal sends.
        orderno = getIntent().getStringExtra("orderno");
        orderid = getIntent().getStringExtra("orderid");
        tvOrderno.setText(orderno);
        orderProblemAdapter = new OrderProblemAdapter();
        gvQuestions.setAdapter(orderProblemAdapter);
        getProblem();
    }

    @Override
    public void onClick(View view) {
        // Clicks arriving within a second of the last accepted one are dropped before any check.
        if (isFastDoubleClick())return;
        switch (view.getId()) {
            case R.id.btn_save:
                if (pos == -1) {
                    ToastUtil.makeText(this,"请选择问题类型",Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Returns silently when the types have not loaded yet, since no position can
                    // then be valid.
                    if (gvQuestions.getCount() == 0)
                        return;
                    // The last type in the grid needs a written reason. For example, with 5 types,
                    // pos 4 requires non-blank text after trimming, while pos 0 to 3 may be sent
                    // with an empty reason.
                    if (pos == gvQuestions.getAdapter().getCount() - 1) {
                        if (etProblem.getText().toString().trim().equals("")) {
                            ToastUtil.makeText(this,"请填写原因",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                // appeal runs only on confirm; cancel leaves the form as it is.
                DialogUtil.showConfirmCancel("您将提交订单申诉!", this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        appeal();
                    }

                    @Override
                    public void cancel() {

                    }
                });
                break;
        }
    }

    private void getProblem(){
        if (!NetUtil.isNetworkAvailable(this)){
            ToastUtil.makeText(this,"请连接网络",Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://app.rental.example/android/appmember/open/getConfig.json";
        RequestParams params = new RequestParams(url);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    int s = -1;
                    // Maps status "1" to success and "0" to failure; any other status leaves s at
                    // -1 and the response is ignored. A missing status makes getString throw,
                    // which is caught and printed.
                    switch (status){
                        case "1":
                            s = 0;
                            break;
                        case "0":
                            s = 1;
                            break;
                    }
                    switch (s){
                        case 0://成功
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONObject orderAppealTypes = result.optJSONObject("orderAppealTypes");
                            orderProblemAdapter.setAppealTypes(orderAppealTypes);
                            orderProblemAdapter.notifyDataSetChanged();
                            // Passes pos to the adapter and reads the matching key, so with the
                            // initial pos 0 problemType becomes the first returned key.
                            orderProblemAdapter.setPos(pos);
                            problemType = orderProblemAdapter.getProblemKeys().get(pos);
                            break;
                        case 1:
                            String errorcode = jsonObject.optString("errorcode");
                            // Error 50001 triggers quickLogin; on success the same request runs
                            // again, otherwise showLoad is called.
                            if (errorcode.equals("50001")){
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if (flag){
                                            getProblem();
                                        }else {
                                            showLoad();
                                        }
                                    }
                                });
                            }else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(DoAppealActivity.this,msg,Toast.LENGTH_SHORT).show();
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
     * Returns true when the previous accepted click was less than 1000 ms ago. Only accepted
     * clicks move lastClickTime, so after one at 5000 ms a click at 5600 is ignored and one at
     * 6100 is accepted. A zero or negative gap, as after a clock change, counts as accepted.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    private void appeal() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        DialogUtil.showProgress(this, "提交中");
        String url = "https://app.rental.example/android/appmember/rent/appeal.json";
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("orderid", orderid);
        params.addBodyParameter("appealtype", problemType);
        // Trimmed the same way onClick checks it, so whitespace-only text is sent as empty.
        params.addBodyParameter("reason", etProblem.getText().toString().trim());
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                // Dismisses the progress dialog first thing in the response, before parsing, so it
                // closes even when the JSON fails to parse.
                DialogUtil.dismissProgress();
                Log.i("i",response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    int s = -1;
                    switch (status) {
                        case "1":
                            s = 0;
                            break;
                        case "0":
                            s = 1;
                            break;
                    }
                    switch (s) {
                        case 0://成功
                            ToastUtil.makeText(DoAppealActivity.this, "申诉成功！",Toast.LENGTH_SHORT).show();
                            // Closes the screen only on success; failures keep the form and its
                            // input for another try.
                            finish();
                            break;
                        case 1:
                            String errorcode = jsonObject.optString("errorcode");
                            // Same 50001 handling as getProblem, but the retry resubmits the
                            // appeal with the current form values.
                            if (errorcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean flag) {
                                        if (flag) {
                                            appeal();
                                        } else {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(DoAppealActivity.this, msg,Toast.LENGTH_SHORT).show();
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
