/*
 * Shows a balance top-up screen with four amount options and pays the chosen amount through Alipay
 * or WeChat. Loading happens in a chain: onCreate fetches member info, and its success posts a
 * message that fetches the recharge rules. The rules' success posts another message that labels
 * the options and selects the first one. Picking an option stores its amount in money, and the pay
 * button later sends that amount to the server to create an order for the selected channel. The
 * shared handler runs these loading steps and receives the Alipay result from its worker thread.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.quamerio.customer.R;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class RechargeActivity extends LocationBaseActivity implements View.OnClickListener {
	private IWXAPI api;
	private Button btnPay;
    private ArrayList<TextView> gift;
	private ArrayList<TextView> rbs;
    private TextView tvRecharge1, tvRecharge2, tvRecharge3, tvRecharge4;
	protected ImageView ivAliChecked;
	protected RelativeLayout rlAlipay;
	protected ImageView ivWxChecked;
	protected RelativeLayout rlWxpay;
    /**
     * Recharge rules from the server, one JSON object per option in the same order as rbs; null
     * until the rules request succeeds.
     */
    private ArrayList<JSONObject> rules;

	private String token = "";
	private String username = "";
	private double payAccount = 0;
	private double depositMoney = 0;
	private int getDepositMoney = 0;
	/**
	 * Cash balance plus voucher, computed when member info arrives.
	 */
	private double moneyTotal = 0;
    private double voucher = 0;
	private String custid = "";
	/**
	 * Amount string of the selected rule, sent as totalamount when an order is created.
	 */
	private String money;
	private int payTpye = 0;// 0-支付宝,1-微信

	private final int GET_RECHARGE_RULES = 0x01;
	private final int SET_RECHARGE_RULES = 0x02;
	private static final int ALIPAY_HANDLER = 0x03;
	private static final int PAYINFO_HANDLER = 0x04;
	private static final int CREATE_RENT = 0x05;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_RECHARGE_RULES:
					getRechargeRules();
					break;
				case SET_RECHARGE_RULES:
					initData();
					break;
				case ALIPAY_HANDLER:
					// msg.obj is the raw result string returned by PayTask.pay in the thread
					// started by pay.
					PayResult payResult = new PayResult((String) msg.obj);
					payResult.parseResult();
					String resultStatus = payResult.getResultStatus();
					// Only 9000 closes the screen, with RESULT_OK; 8000 shows a pending toast and
					// leaves the screen open; any other status shows a failure toast.
					if (TextUtils.equals(resultStatus, "9000")) {
						ToastUtil.makeText(RechargeActivity.this, "支付成功",
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					} else if (TextUtils.equals(resultStatus, "8000")) {
						ToastUtil.makeText(RechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					} else {
						ToastUtil.makeText(RechargeActivity.this, "支付失败",Toast.LENGTH_SHORT).show();
					}
					break;
				case CREATE_RENT:
					// payTpye starts at 0, so Alipay is used if neither payment row was tapped.
					if (payTpye == 0) {// 0-支付宝,1-微信
						createRentMoneyOrder();
					} else if (payTpye == 1) {// 0-支付宝,1-微信
						payMoneyByWx();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);super.setContentView(R.layout.activity_recharge);
		// 微信
		api = WXAPIFactory.createWXAPI(this, null);
		initView();
		// Starts the loading chain; the rules are requested only after member info succeeds.
		getMemberInfo();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_recharge1) {
			setSelected(tvRecharge1);
		} else if (v.getId() == R.id.tv_recharge2) {
			setSelected(tvRecharge2);
		} else if (v.getId() == R.id.tv_recharge3) {
			setSelected(tvRecharge3);
		} else if (v.getId() == R.id.tv_recharge4) {
			setSelected(tvRecharge4);
		} else if (v.getId() == R.id.btn_pay) {
			// Order creation goes through the handler, reaching the payTpye switch in its
			// CREATE_RENT case.
			handler.sendEmptyMessage(CREATE_RENT);
		} else if (v.getId() == R.id.rl_alipay) {
			// Swap the check marks so only the chosen channel appears selected.
			payTpye = 0;
            ivWxChecked.setBackgroundResource(R.mipmap.icon_duihao_no);
            ivAliChecked.setBackgroundResource(R.mipmap.icon_duihao);
		} else if (v.getId() == R.id.rl_wxpay) {
			payTpye = 1;
            ivAliChecked.setBackgroundResource(R.mipmap.icon_duihao_no);
            ivWxChecked.setBackgroundResource(R.mipmap.icon_duihao);
		} else if (v.getId() == R.id.tv_recharge_agre) {
			startActivity(new Intent(this, RechargeAgreActivity.class));
		}
	}

	private void initView() {
		initToolbar(true, "", "余额充值");
        tvRecharge1 = (TextView) findViewById(R.id.tv_recharge1);
        tvRecharge1.setOnClickListener(this);
        tvRecharge2 = (TextView) findViewById(R.id.tv_recharge2);
        tvRecharge2.setOnClickListener(this);
        tvRecharge3 = (TextView) findViewById(R.id.tv_recharge3);
        tvRecharge3.setOnClickListener(this);
        tvRecharge4 = (TextView) findViewById(R.id.tv_recharge4);
        tvRecharge4.setOnClickListener(this);
        // rbs holds the option views in the index order that matches rules, which initData and
        // setSelected rely on.
        rbs = new ArrayList<>();
        rbs.add(tvRecharge1);
        rbs.add(tvRecharge2);
        rbs.add(tvRecharge3);
        rbs.add(tvRecharge4);

        gift = new ArrayList<>();

		btnPay = (Button) findViewById(R.id.btn_pay);
		btnPay.setOnClickListener(this);
		ivAliChecked = (ImageView) findViewById(R.id.iv_ali_checked);
		rlAlipay = (RelativeLayout) findViewById(R.id.rl_alipay);
		rlAlipay.setOnClickListener(this);
		ivWxChecked = (ImageView) findViewById(R.id.iv_wx_checked);
		rlWxpay = (RelativeLayout) findViewById(R.id.rl_wxpay);
        rlWxpay.setOnClickListener(this);
		findViewById(R.id.tv_recharge_agre).setOnClickListener(this);
	}

	private void initData() {
        // "###.##" drops trailing zeros and keeps at most two decimals, so 100.0 shows as 100 and
        // 50.5 as 50.5.
        DecimalFormat df = new DecimalFormat("###.##");

        // Expects at least four rules. Each option first gets the plain amount label, which is
        // overwritten when its gift is positive; for example, amount 100 with gift 20 gives 充100
        // 送20元.
        for (int i = 0; i < 4; i++) {
            rbs.get(i).setText(df.format(rules.get(i).optDouble("amount")) + "元");

            if (rules.get(i).optDouble("gift") > 0) {
                if (i == 0) {
                    tvRecharge1.setText("充" + df.format(rules.get(0).optDouble("amount")) + " 送" + df.format(rules.get(0).optDouble("gift")) + "元");
                }
                if (i == 1) {
                    tvRecharge2.setText("充" + df.format(rules.get(1).optDouble("amount")) + " 送" + df.format(rules.get(1).optDouble("gift")) + "元");
                }
                if (i == 2) {
                    tvRecharge3.setText("充" + df.format(rules.get(2).optDouble("amount")) + " 送" + df.format(rules.get(2).optDouble("gift")) + "元");
                }
                if (i == 3) {
                    tvRecharge4.setText("充" + df.format(rules.get(3).optDouble("amount")) + " 送" + df.format(rules.get(3).optDouble("gift")) + "元");
                }
            }
        }

        // Selects the first option by default so money holds an amount before the pay button is
        // used.
        setSelected(tvRecharge1);
    }

	/**
	 * 设置选中的rb
	 *
	 * @param rb 被选中的充值金额选项
	 */
	private void setSelected(TextView rb) {
        // Before the rules arrive this does nothing, so taps on options neither highlight them nor
        // set money.
        if (rules != null) {
            for (int i = 0; i < rbs.size(); i++) {
                if (rbs.get(i) == rb) {
                    rb.setTextColor(getResources().getColor(R.color.icon));
                    rb.setSelected(true);
                    // The same index links the tapped view to its rule; optString keeps the amount
                    // as the server sent it.
                    money = rules.get(i).optString("amount"); // 保存充值金额
                } else {
                    rbs.get(i).setTextColor(getResources().getColor(R.color.icons));
                    rbs.get(i).setSelected(false);
                }
            }
        }
	}

    // 获取充值规则
    private void getRechargeRules() {
        // With no network only the toast is shown; nothing is sent.
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;

        }

        String url = "https://app.bikeshare.example/android/appmember/member/account/getMemberAccountInfo.json";
        RequestParams params = new RequestParams(url);
        // Status 1 stores the rules and posts SET_RECHARGE_RULES. Status 0 with errorcode 50001
        // runs quickLogin and repeats this request if the login succeeds. Any other status 0 shows
        // the server's msg.
        doHttp(params, new NetUtil.CallBack() {

            @Override
            public void onResponse(String response) {
                try {
                    // A response that is not valid JSON only has its stack trace printed by the
                    // catch below.
                    JSONObject jsonObject = new JSONObject(response);

                    switch (jsonObject.optString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            rules = DataUtil.toJsonObjectList(result.optJSONArray("rechargeRules")); // 获得充值规则
                            Log.d("rules", rules.toString() + "");

                            handler.sendEmptyMessage(SET_RECHARGE_RULES);
                            break;
                        case "0":
                            if(jsonObject.optString("errorcode").equals("50001")){ // 自动登录
                                quickLogin(new QuickLoadCallBack() {

                                    @Override
                                    public void doSomeThing(Boolean isLogin) {
                                        if(isLogin){
                                            getRechargeRules();
                                        }else{
                                            isLoad = false;
                                        }
                                    }
                                });
                            }else{
                                isLoad = false;
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(RechargeActivity.this, msg, Toast.LENGTH_SHORT)
                                        .show();
                            }
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

	// 获取会员信息
	private void getMemberInfo() {
		if (!NetUtil.isNetworkAvailable(this)) {
			ToastUtil
					.makeText(this, "请连接网络", Toast.LENGTH_SHORT).show();
			return;

		}

		String url = "https://app.bikeshare.example/android/appmember/member/getMemberInfo.json";
		RequestParams params = new RequestParams(url);
		doHttp(params, new NetUtil.CallBack() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);

					// Status handling mirrors getRechargeRules, except that a successful
					// quickLogin repeats this member request.
					switch (jsonObject.optString("status")) {
						case "1":
							JSONObject result = jsonObject.optJSONObject("result"); // 获得result下的数据
							JSONObject member = result.optJSONObject("member");
							JSONObject account = result.optJSONObject("account");
							result.optJSONObject("verify");

							custid = member.optString("custid"); // 保存用户id
							username = member.optString("membername"); // 保存用户名
							token = member.optString("token"); // token
							payAccount = account.optDouble("cashbalance"); // 现金余额
							depositMoney = account.optDouble("deposit"); // 保证金
                            voucher = account.optDouble("voucher"); // 代金券
							// The refreshed token is stored through the inherited editor.
							editor.putString("token", token); // 存储token用来验证登录
							editor.apply();
							// The deposit is not counted as available; for example, cashbalance
							// 12.5 and voucher 5 give 17.5.
							moneyTotal = payAccount + voucher; // 计算可用余额
							// Posting instead of calling directly moves the rules request onto the
							// handler's thread.
							handler.sendEmptyMessage(GET_RECHARGE_RULES);
							break;
						case "0":
							if(jsonObject.optString("errorcode").equals("50001")){ // 自动登录
								quickLogin(new QuickLoadCallBack() {

									@Override
									public void doSomeThing(Boolean isLogin) {
										if(isLogin){
											getMemberInfo();
										}else{
											isLoad = false;
										}
									}
								});
							}else{
								isLoad = false;
								String msg = jsonObject.optString("msg");
								ToastUtil.makeText(RechargeActivity.this, msg, Toast.LENGTH_SHORT)
										.show();
							}
							break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 检验微信是否安装
	private boolean isWebchatAvaliable() {
		boolean isAppValid = true;
		try {
			// getPackageInfo throws when the package is absent; the catch turns that into false.
			getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			isAppValid = false;
		}
		return isAppValid;
	}

	// 生成支付宝充值订单
	private void createRentMoneyOrder() {
		if (!NetUtil.isNetworkAvailable(this)) {
			ToastUtil.makeText(this, "请连接网络",
					Toast.LENGTH_SHORT).show();

		} else {
			String url = "https://app.bikeshare.example/android/appmember/member/account/alipayRecharge.json";
			RequestParams params = new RequestParams(url);
			// The server answers with a url field that pay passes to Alipay as the order string.
			params.addBodyParameter("totalamount", money);
			doHttp(params, new NetUtil.CallBack() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);

						switch (jsonObject.optString("status")) {
							case "1":
								JSONObject result = jsonObject.optJSONObject("result");
								String url = result.optString("url");
								pay(url);
								break;
							case "0":
								String msg = jsonObject.optString("msg");
								ToastUtil.makeText(RechargeActivity.this, msg, Toast.LENGTH_SHORT)
										.show();
								break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	// 生成微信充值订单
	private void payMoneyByWx() {
		if (!NetUtil.isNetworkAvailable(this)) {
			ToastUtil.makeText(this, "请连接网络",
					Toast.LENGTH_SHORT).show();

		} else if (!isWebchatAvaliable()) {
			ToastUtil.makeText(this, "请先安装微信", Toast.LENGTH_LONG).show();
		} else {
			String url = "https://app.bikeshare.example/android/appmember/member/account/wxpayRecharge.json";
			RequestParams params = new RequestParams(url);
			params.addBodyParameter("totalamount", money);
			ToastUtil.makeText(this, "获取订单中...", Toast.LENGTH_SHORT).show();

			doHttp(params, new NetUtil.CallBack() {

				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);

						switch (jsonObject.optString("status")) {
							case "1":
								JSONObject result = jsonObject.optJSONObject("result");
								// The wxpay field is itself a JSON string, which wxpay parses
								// again.
								String WXpay = result.optString("wxpay");
								wxpay(WXpay);
								break;
							case "0":
								String msg = jsonObject.optString("msg");
								ToastUtil.makeText(RechargeActivity.this, msg, Toast.LENGTH_SHORT)
										.show();
								break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void pay(final String orderInfo) {
		// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and its result
		// returns through handler.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(RechargeActivity.this);
				String result = alipay.pay(orderInfo, true);
				Message msg = new Message();
				msg.what = ALIPAY_HANDLER;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private void wxpay(String resultInfo) throws JSONException {
		JSONObject json = new JSONObject(resultInfo);

		// A retcode field marks an error reply, and its retmsg is shown; otherwise the fields are
		// copied into a PayReq.
		if (null != json && !json.has("retcode")) {
			String appId = json.optString("appid");
			// The app id is registered with the WeChat API before the request is sent.
			api.registerApp(appId);
			PayReq req = new PayReq();
			req.appId = appId;
			req.partnerId = json.optString("partnerid");
			req.prepayId = json.optString("prepayid");
			req.nonceStr = json.optString("noncestr");
			req.timeStamp = json.optString("timestamp");
			req.packageValue = json.optString("package");
			req.sign = json.optString("sign");
			api.sendReq(req);
			// The screen closes right after handing the request to WeChat, without waiting here
			// for the payment result.
			finish();
		} else {
			ToastUtil.makeText(this, "返回错误" + json.getString("retmsg"), Toast.LENGTH_SHORT).show();
		}
	}

}
