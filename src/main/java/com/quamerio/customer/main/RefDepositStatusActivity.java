/*
 * Shows a status screen titled 提现 whose only button closes it; RecodDetailActivity opens it for
 * refund rows whose status is WAIT.
 */
package com.quamerio.customer.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quamerio.customer.R;

public class RefDepositStatusActivity extends BaseActivity implements View.OnClickListener {

    protected Button btnSure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_ref_deposit_status);
        initView();
    }

    @Override
    public void onClick(View v) {
        // Only btn_sure is registered with this listener, and pressing it closes the screen.
        if (v.getId() == R.id.btn_sure) {
            finish();
        }
    }

    private void initView() {
        initToolbar(true, "", "提现");

        btnSure = (Button) findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(this);
    }
}
