/*
 * Shows one store on an AMap map, with its address and phone below it. The address, phone and
 * coordinates come from the launching intent's extras and are applied once in initView, which
 * places a marker and centres the camera. Tapping the phone opens the dialer. The MapView must
 * receive the activity's lifecycle calls, which onCreate, onResume, onPause, onSaveInstanceState
 * and onDestroy forward to it.
 */
package com.quamerio.customer.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.quamerio.customer.R;

/**
 * 门店位置：地图上标出门店，下面显示地址和电话，点击电话拨号。
 */
public class LocationShopActivity extends BaseActivity {

    private MapView mapView;
    private AMap aMap;
    /**
     * Kept in a field because the click listener reads it later.
     */
    private String servicetel;//门店电话

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_shop);
        initToolbar(true, "", "门店位置");
        mapView = (MapView) findViewById(R.id.map);
        // mapView.onCreate must run before initView calls getMap.
        mapView.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        String storeaddress = intent.getStringExtra("storeaddress");
        servicetel = intent.getStringExtra("servicetel");
        // Missing coordinate extras default to 0, which puts the marker at latitude 0, longitude
        // 0.
        LatLng latLng = new LatLng(intent.getDoubleExtra("storelat", 0), intent.getDoubleExtra("storelng", 0));

        ((TextView) findViewById(R.id.tv_address)).setText(storeaddress);
        TextView tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvPhone.setText(servicetel);
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed; a missing extra gives "tel:null".
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + servicetel));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // 门店标记
        aMap = mapView.getMap();
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.title(storeaddress);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car));
        aMap.addMarker(markerOption);
        // Centres on the store at zoom level 17.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
