/*
 * Shows a guide screen with two images. Each image opens ShowIntudenceActivity, passing
 * whichIntudence "1" for the app image and "2" for the car image.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quamerio.customer.R;

/**
 * 用户使用指南
 */

public class GuideActivity extends BaseActivity{
    private ImageView show_use_app;
    private ImageView show_use_car;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inductionce);
        initView();

    }

    private void initView() {
        initToolbar(true, "", "使用指南");
        show_use_app = (ImageView) findViewById(R.id.show_use_app);
        show_use_car = (ImageView) findViewById(R.id.show_use_car);


        // Both images open the same activity; only the whichIntudence value, "1" here and "2"
        // below, tells the two apart.
        show_use_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GuideActivity.this, ShowIntudenceActivity.class);
                intent.putExtra("whichIntudence", "1");
                startActivity(intent);
            }
        });

        show_use_car.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent(GuideActivity.this, ShowIntudenceActivity.class);
                                                intent.putExtra("whichIntudence", "2");
                                                startActivity(intent);
                                            }
                                        }
        );

    }
}
