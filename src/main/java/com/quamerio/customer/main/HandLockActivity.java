/*
 * Lets the user type a vehicle number by hand and passes it on to RentCarActivity. onCreate
 * inflates the layout, initView finds the input and button and gives the input focus, and
 * initListener attaches the button handler, which checks for empty input before handing off.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quamerio.customer.R;
import com.quamerio.customer.util.ToastUtil;

public class HandLockActivity extends BaseActivity {

    private EditText hand_edit;
    private Button hand_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_lock);
        initView();
        initData();
        initListener();
    }

    private void initView(){
        initToolbar(true,"","手动开锁");
        hand_edit=findViewById(R.id.hand_edit);
        hand_ok=findViewById(R.id.hand_ok);

        hand_edit.setFocusable(true);//设置输入框可聚集
        hand_edit.setFocusableInTouchMode(true);//设置触摸聚焦
        hand_edit.requestFocus();//请求焦点
    }



    private void initData(){

    }
    private void initListener(){

        hand_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is used exactly as typed. Only a completely empty string is rejected,
                // so input made only of spaces passes through.
                String  managerlicenceplate=hand_edit.getText().toString();
                if (managerlicenceplate.equals("")){
                    ToastUtil.makeText(HandLockActivity.this, "请先输入电动车编号", Toast.LENGTH_SHORT).show();
                } else{

                    // The number reaches RentCarActivity as the licence_plate extra. finish() then
                    // removes this screen, so pressing back from the rental screen does not return
                    // here.
                    Intent intent=new Intent(HandLockActivity.this,RentCarActivity.class);
                    intent.putExtra("licence_plate",managerlicenceplate);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
