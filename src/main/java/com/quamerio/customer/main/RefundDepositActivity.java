/*
 * Lists refund deposit records fetched once when the screen opens. onCreate installs a
 * RefundDepAdapter over an empty list before queryRefundDeposit runs, so the handler always has an
 * adapter to refresh. A successful reply replaces refundList and posts REFUSH_OR_ADD. Error code
 * 50001 logs in again through quickLogin and retries, and other errors show the server's msg.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.adapter.RefundDepAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class RefundDepositActivity extends BaseActivity {

	private RefundDepAdapter adapter;
	private ListView refund_list;

	private int page = 1;

	private ArrayList<JSONObject> refundList = new ArrayList<JSONObject>();

	private final int REFASH_DATA = 6;
	private final int ADD_DATA = 7;
	private final int REFUSH_OR_ADD = 8;

	/**
	 * Bound to the main thread's looper; only REFUSH_OR_ADD is handled, and other codes are
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REFUSH_OR_ADD:
				adapter.refresh(refundList);
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refund_deposit);
		initView();
		initData();
		queryRefundDeposit();
	}

	private void initView() {
		initToolbar(true, "", "退保记录");

		setRecyclerView();
	}

	private void initData() {

	}

	private void setRecyclerView() {
		refund_list = (ListView) findViewById(R.id.refund_list);
		setRecyclerViewData(new ArrayList<JSONObject>());
	}

	/**
	 * Each call installs a new adapter; its list is updated later only through refresh from the
	 * handler.
	 */
	private void setRecyclerViewData(ArrayList<JSONObject> list) {
		adapter = null;
		adapter = new RefundDepAdapter(this, list);
		refund_list.setAdapter(adapter);
	}

	//退卡退押记录
	private void queryRefundDeposit() {
		// Single request: page is sent as "-1" with pageSize 15, and no further page is asked for.
		RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/account/queryRefundDeposit.json");
		params.addBodyParameter("page", "-1");
		params.addBodyParameter("pageSize", "15");
		DialogUtil.showProgress(RefundDepositActivity.this, "正在查询");
		doHttp(params, new NetUtil.CallBack() {

			@Override
			public void onResponse(String result) {
				DialogUtil.dismissProgress();
				JSONObject json;
				try {
					json = new JSONObject(result);
					// getString and getJSONArray throw JSONException when status or rows is
					// missing, so such a reply is only printed and the list stays unchanged.
					String state = json.getString("status");
					// Status "1" leads to the rows branch (case 0) and "0" to the error branch;
					// any other status does nothing.
					int status = -1;
					switch (state) {
						case "0":
							status = 1;
							break;
						case "1":
							status = 0;
							break;
					}
					switch (status) {
						case 0:
							JSONObject obj = json.optJSONObject("result");
							refundList = DataUtil.toJsonObjectList(obj.getJSONArray("rows"));
							handler.sendEmptyMessage(REFUSH_OR_ADD);
							break;
						case 1:
							if (json.optString("errorcode").equals("50001")) {
								quickLogin(new QuickLoadCallBack() {

									@Override
									public void doSomeThing(Boolean isSuccess) {
										if (isSuccess)
											queryRefundDeposit();
										else
											showLoad();
									}
								});
							} else {
								String error = json.optString("msg");
								ToastUtil.makeText(RefundDepositActivity.this, error, Toast.LENGTH_SHORT).show();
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
