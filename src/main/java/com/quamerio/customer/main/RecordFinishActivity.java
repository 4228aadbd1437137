/*
 * Shows a finished trip's summary from Intent extras: the amount after discount, balance, ride
 * time, bike code and order number. The help link opens DoAppealActivity with the order number and
 * id. initData must run after initView because it writes into the views found there.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quamerio.customer.R;
import com.quamerio.customer.util.DataUtil;

public class RecordFinishActivity extends BaseActivity{
		
	/**
	 * Filled from the Intent in initData; count holds the parsed discount.
	 */
	private double balance=0.0;
	double count;
	private String userTime="";
	private String bikecode="";
	private double totalamount=0.0;
	private String orderno;
	private String orderid;
	private String discount;

	protected TextView rf_money;
	protected TextView rf_car_number;
	protected TextView rf_usertime;
	protected TextView rf_balance;
	protected TextView rf_help;
	protected TextView rf_car_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_record_finish);
		initView();
		initData();
	}

	private void initView() {
		initToolbar(true,"","行程订单");

		rf_money=(TextView)findViewById(R.id.rf_money);
		rf_car_number=(TextView)findViewById(R.id.rf_car_number);
		rf_usertime=(TextView)findViewById(R.id.rf_usetime);
		rf_balance=(TextView)findViewById(R.id.rf_balance);
		rf_help=(TextView)findViewById(R.id.rf_help);
		rf_car_no = (TextView) findViewById(R.id.rf_car_no);
		rf_help=(TextView)findViewById(R.id.rf_help);
		rf_help.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RecordFinishActivity.this, DoAppealActivity.class);
				intent.putExtra("orderno", orderno);
				intent.putExtra("orderid", orderid);
				startActivity(intent);
			}

		});
	}

	private void initData() {
		Intent mIntent=getIntent();
		balance=mIntent.getDoubleExtra("balance", 0);
		userTime=mIntent.getStringExtra("userTime");
		bikecode=mIntent.getStringExtra("bikecode");
		totalamount=mIntent.getDoubleExtra("totalamount", 0);
		orderno = mIntent.getStringExtra("orderno");
		orderid = mIntent.getStringExtra("orderid");
		discount = mIntent.getStringExtra("discount");
		// An empty or "0" discount counts as zero, and any other string is parsed, so a
		// non-numeric one throws NumberFormatException. Example: totalamount 5.0 with discount
		// "1.5" passes 3.5 to formatNumber with 2 places.
		if (discount.equals("")){
			count = 0.0;
		}else if (discount.equals("0")){
			count = 0.0;
		}else{
			count = Double.parseDouble(discount);
		}

		rf_money.setText("¥"+DataUtil.formatNumber(totalamount-count, 2));
		// The balance is concatenated unformatted, so 12.5 shows as "¥ 12.5".
		rf_balance.setText("¥ "+balance);
		rf_usertime.setText(userTime);
		rf_car_number.setText("车号: "+bikecode);
		rf_car_no.setText("订单号: "+ orderno);

	}



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes getIntent return the newest Intent; the views are filled from extras only in
		// onCreate.
		setIntent(intent);
	}

}
