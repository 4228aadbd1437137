/*
 * Lets a user report a faulty bike. The bike code is typed or filled in from a scan result, up to
 * three problem types are picked from a grid loaded from the server config, and a description is
 * entered. The save handler validates these in order and builds a comma-joined list of problem
 * keys from the selected grid positions. After confirmation it posts bikecode, errortype and
 * description. Selections live in selectType and are shared by the grid click handler and the save
 * handler. Both the save button and the limit toast are gated by the static isFastDoubleClick, so
 * they share one timestamp.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.CarProblemAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;
import com.quamerio.customer.view.CustomGridView;
import com.quamerio.customer.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * 故障上报
 */
public class CarProblemActivity extends BaseActivity {

    /**
     * Request code passed to the scan screen and matched in onActivityResult.
     */
    private static final int REQUEST_SCAN = 1;
    protected EditText etBikeCode;
    protected ImageView ivScan;
    protected CustomGridView gvQuestions;
    protected EditText etProblem;
    protected TextView tvWordLimit;
    protected Button btnSave;
    private CarProblemAdapter carProblemAdapter;
    /**
     * Set by the save handler just before the confirm dialog; appeal reads it, so appeal only
     * makes sense after that handler has run.
     */
    private String bikeCode = "";
    /**
     * Comma-joined problem keys built from selectType by the save handler and sent as errortype.
     */
    private String problemType = "";
    private boolean svStatus = false;
    private int pos = 0;
    /**
     * Selected grid positions stored as decimal strings in the order they were tapped, at most
     * three of them. Because they are strings, remove("2") removes the value 2, not the element at
     * index 2.
     */
    private ArrayList<String> selectType = new ArrayList<>();
    /**
     * Static, so the timestamp is shared by every instance and by both click handlers that call
     * isFastDoubleClick.
     */
    private static long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_car_problem);
        initView();
        iniListener();
        iniData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan is handled; any other result leaves the bike code field
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SCAN:
                    String scanResult = data.getStringExtra("result");
                    // Strips a fixed link prefix so the remaining text is used as the bike code; a
                    // scan result without that prefix is used unchanged.
                    scanResult = scanResult.replace("http://www.bikerental.example/index.php/Rental/AppCustomer/download/", "");
                    etBikeCode.setText(scanResult);
                    // Marks the field as not clickable once it has been filled from a scan.
                    etBikeCode.setClickable(false);
                    break;
            }
        }
    }

    private void initView() {
        initToolbar(true, "", "故障上报");
        etBikeCode = (EditText) findViewById(R.id.et_bike_code);
        ivScan = (ImageView) findViewById(R.id.iv_scan);
        gvQuestions = (CustomGridView) findViewById(R.id.gv_questions);
        etProblem = (EditText) findViewById(R.id.et_problem);
        tvWordLimit = (TextView) findViewById(R.id.tv_word_limit);
        btnSave = (Button) findViewById(R.id.btn_save);
        etProblem.setScrollContainer(true);

    }

    private void iniListener() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within a second is ignored, which keeps the confirm dialog from
                // opening twice.
                if (isFastDoubleClick()) {
                    return;
                }
                String bikeCode1 = etBikeCode.getText().toString().trim();
                // Checks run in order (bike code, then problem type, then description), and only
                // the first failing one is reported.
                if (bikeCode1.equals(""))
                    ToastUtil.makeText(CarProblemActivity.this, "请输入车牌号", Toast.LENGTH_SHORT).show();
                else {
                    bikeCode = bikeCode1;
                    if (selectType.size() == 0) {
                        ToastUtil.makeText(CarProblemActivity.this, "请选择问题类型", Toast.LENGTH_SHORT).show();
                    } else {
                        // Reset before rebuilding so a repeated save does not append to the keys
                        // from an earlier attempt.
                        problemType = "";
                        for (int i = 0; i < selectType.size(); i++) {
                            String s = selectType.get(i);
                            if (i == 0) {
                                // Each stored position indexes the adapter's key list; example:
                                // selections "2" then "0" with keys [a, b, c] give "c,a".
                                problemType = carProblemAdapter.getProblemKeys().get(Integer.parseInt(s));
                            } else {
                                problemType = problemType + "," + carProblemAdapter.getProblemKeys().get(Integer.parseInt(s));
                            }
                        }
                        // An empty grid, for example before the config has loaded, ends the
                        // handler without a message.
                        if (gvQuestions.getCount() == 0) return;
                        // The last grid position is the one entry that requires a written
                        // description; other types may be sent with an empty one.
                        if (selectType.contains((gvQuestions.getCount() - 1) + "") && etProblem.getText().toString().trim().equals("")) {
                            ToastUtil.makeText(CarProblemActivity.this, "请填写故障内容", Toast.LENGTH_SHORT).show();
                        } else {

                            DialogUtil.showConfirmCancel("您将上报车辆故障!", CarProblemActivity.this, new DialogUtil.NoticeCallBack() {
                                @Override
                                public void confirm() {
                                    // The report is posted only after the user confirms.
                                    appeal();
                                }

                                @Override
                                public void cancel() {

                                }
                            });

                        }
                    }
                }

            }
        });
        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CarProblemActivity.this, CaptureActivity.class);
                intent.putExtra("whichActivity", "carproblem");
                // The extra tells the scan screen which caller it serves; the result comes back
                // through onActivityResult with REQUEST_SCAN.
                startActivityForResult(intent, REQUEST_SCAN);
            }
        });

        etProblem.addTextChangedListener(new TextWatcher() {
            // Holds the latest text from onTextChanged so afterTextChanged can show its length.
            private CharSequence text;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                text = s;
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Example: 12 characters show "(12/150字)"; this handler only displays the count.
                tvWordLimit.setText("(" + text.length() + "/150字)");
            }
        });


        gvQuestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tvProblem = (TextView) view.findViewById(R.id.tv_problem);
                // Once three types are selected, only taps on an already selected item (to
                // deselect it) are accepted.
                if (selectType.size() == 3 && !selectType.contains(position + "")) {
                    // Gating the toast also updates the shared timestamp, so a tap on the save
                    // button right after this toast is ignored.
                    if (!isFastDoubleClick())
                        ToastUtil.makeText(CarProblemActivity.this, "最多选择三个", Toast.LENGTH_SHORT).show();
                } else {
                    if (selectType.contains(position + "")) {
                        // Deselects by string value and restores the normal background of the
                        // tapped item's view.
                        selectType.remove(position + "");
                        tvProblem.setBackground(getResources().getDrawable(R.drawable.flow_bg_normal));
                    } else {
                        tvProblem.setBackground(getResources().getDrawable(R.drawable.flow_bg_selected));
                        selectType.add(position + "");
                    }
                }


            }
        });
    }


    private void iniData() {
        // The adapter starts empty and is filled when the getProblem response arrives.
        carProblemAdapter = new CarProblemAdapter();
        gvQuestions.setAdapter(carProblemAdapter);
        getProblem();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void getProblem() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getConfig.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                int i;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws if status is missing; the exception is caught below and
                    // nothing is shown.
                    String status = jsonObject.getString("status");

                    switch (status) {
                        case "0":
                            i = 1;
                            break;
                        case "1":
                            i = 0;
                            break;
                        default:
                            i = -1;
                            break;
                    }
                    switch (i) {
                        case 0:
                            JSONObject resultObj = jsonObject.optJSONObject("result");
                            JSONObject bikeErrorTypes = resultObj.optJSONObject("bikeErrorTypes");
                            // The error types from the config response are given to the adapter
                            // and the grid is redrawn; selections refer to these positions.
                            carProblemAdapter.setAppealTypes(bikeErrorTypes);
                            carProblemAdapter.notifyDataSetChanged();
                            break;
                        case 1:

                            // For errorcode "50001", quickLogin runs, and a successful login
                            // reloads the types; otherwise showLoad is called.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean b) {
                                        if (b)
                                            getProblem();
                                        else
                                            showLoad();
                                    }
                                });
                                break;
                            }
                            String errorMsg = jsonObject.optString("msg");
                            ToastUtil.makeText(CarProblemActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true for a call less than 1000 ms after the last accepted one, without moving the
     * timestamp. Example: accepted at 0, then 500 returns true, then 1200 returns false and
     * becomes the new reference.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // The lower bound makes a call in the same millisecond, or after the clock moved
        // backwards, count as a new click.
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 故障申述
     */
    private void appeal() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress dialog is dismissed as soon as any response arrives, before it is parsed.
        DialogUtil.showProgress(this, "提交中");
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/bike/reportBikeError.json");
        // Sends the values stored by the save handler, with the description trimmed as it was when
        // validated.
        params.addBodyParameter("bikecode", bikeCode);
        params.addBodyParameter("errortype", problemType);
        params.addBodyParameter("description", etProblem.getText().toString().trim());
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                int i;
                DialogUtil.dismissProgress();
                Log.i("i", result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    switch (status) {
                        case "0":
                            i = 1;
                            break;
                        case "1":
                            i = 0;
                            break;
                        default:
                            i = -1;
                            break;
                    }
                    switch (i) {
                        case 0:
                            ToastUtil.makeText(CarProblemActivity.this, "上报成功！", Toast.LENGTH_SHORT).show();
                            // A successful report toasts and closes the screen.
                            finish();
                            break;
                        case 1:

                            // Same errorcode "50001" handling, but a successful login reposts the
                            // report with the same stored values.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean b) {
                                        if (b)
                                            appeal();
                                        else
                                            showLoad();
                                    }
                                });
                                break;
                            }
                            String errorMsg = jsonObject.optString("msg");
                            ToastUtil.makeText(CarProblemActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
