/*
 * Shows the return area for one bike on an AMap map. onCreate forwards the saved state to the
 * MapView, reads the plate number and makes the overlay lists, then sets up the map and compass
 * and requests the bike's data. Each district in the response is drawn as a dotted red outline
 * over a translucent red fill, and the overlays are kept in lists so the next response can take
 * the old ones off the map. Location callbacks from the base class centre the map on a marker for
 * the user and then stop locating. MapView lifecycle calls are forwarded from the matching
 * activity callbacks.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quamerio.customer.R;
import com.quamerio.customer.ble.BleBase2Activity;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.CompassHelper;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

public class ShowLocatoinActivity extends BleBase2Activity{

    /**
     * The user's position marker. It is replaced on each successful fix and handed to the compass
     * helper.
     */
    private Marker myMarker;
    private AMap aMap;
    private MapView mapView;
    private CompassHelper mSensorHelper;

    /**
     * The last fix as strings, or the values saved in sp when a fix fails.
     */
    private String latitude;
    private String longitude;
    private Polyline polyline;
    private Polygon polygon;
    /**
     * Every polygon and polyline drawn so far, so a later bike response can remove them from the
     * map before drawing new ones.
     */
    private ArrayList<Polygon> polygons;
    private ArrayList<Polyline> polylines;
    private JSONObject bikeInfo;
    private final int GET_CUSTOMER_INFO = 1;
    private final int GET_BLE_INFO = 2;

    private String licencePlate="";
    /**
     * Only what == GET_CUSTOMER_INFO is handled; it starts getCustomerInfo, and any other message
     * code is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CUSTOMER_INFO:
                    getCustomerInfo();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载布局
        setContentView(R.layout.activity_show_location);
        mapView = (MapView) findViewById(R.id.map);
        //加载地图
        mapView.onCreate(savedInstanceState);
        // initData must run first: getBike reads licencePlate and setPolyline adds to the lists it
        // creates.
        initData();
        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AMap's MapView needs the activity's resume, pause, save and destroy calls forwarded to
        // it to manage its rendering and state.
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
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Stops the compass helper started in initAMap.
        if (mSensorHelper != null) {
            mSensorHelper.stop();
        }
    }

    private void initData() {
        licencePlate = getIntent().getStringExtra("licencePlate");

        polygons = new ArrayList<Polygon>();
        polylines = new ArrayList<Polyline>();

    }

    private void initView() {

        initToolbar(true, "", "还车区域");

        //设置高德地图
        initAMap();
        getBike(licencePlate);
    }

    private void initListener() {

    }

    /**
     * 初始化AMap对象
     */
    private void initAMap() {
        // The null check makes setup run only once, even if this is called again.
        if (aMap == null) {
            aMap = mapView.getMap();
            // Starts fully zoomed in; the first location fix later resets the zoom to 17 around
            // the user.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(21f));//设置放大倍数
            // 设置定位的类型为定位模式 ，可以由定位、跟随或地图根据面向方向旋转几种
            aMap.setMyLocationEnabled(true);
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            //设置UI部件
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);   //隐藏缩放条
            uiSettings.setMyLocationButtonEnabled(false);  //隐藏默认的定位按钮
            // The helper runs from here until onDestroy, and setMyLocation gives it the marker it
            // works on.
            mSensorHelper = new CompassHelper(this);
            if (mSensorHelper != null) {
                mSensorHelper.start();
            }
        }
    }

    private void getBike(String licencePlate) {
        // Posts the plate number as "bikecode". The response's result object holds "bike" and
        // "districts".
        final RequestParams params = new RequestParams("https://app.bikerent.example/android/appmember/bike/getBikeInfo.json");
        params.addBodyParameter("bikecode", licencePlate);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("车辆信息",result);
                try {
                    JSONObject responseJson = new JSONObject(result);
                    // Status "1" draws the areas and "0" shows the server's msg as a toast; any
                    // other status does nothing.
                    switch (responseJson.optString("status")) {
                        case "1":
                            JSONObject resultobj= responseJson.optJSONObject("result");

                            bikeInfo = resultobj.optJSONObject("bike");
                            // Nothing is drawn or removed unless the response has a "bike" object.
                            if(bikeInfo!=null){
                                //请求成功
                                JSONArray districts = resultobj.optJSONArray("districts");
                                //设置多边形
                                //先移除原来的
                                if (polygons != null) {
                                    // Only the map overlays are removed here; setPolyline adds the
                                    // new ones to the same lists.
                                    for (int j = 0; j < polygons.size(); j++) {
                                        polygon = polygons.get(j);
                                        polygon.remove();
                                    }
                                }
                                if (polylines != null) {
                                    for (int j = 0; j < polylines.size(); j++) {
                                        polyline = polylines.get(j);
                                        polyline.remove();
                                    }
                                }
                                // districts is an array of point arrays, one per area. For example
                                // [[{lat,lng},{lat,lng},{lat,lng}]] gives a single triangle.
                                for (int i = 0; i < districts.length(); i++) {
                                    JSONArray district = districts.getJSONArray(i);
                                    ArrayList<LatLng> arrayList = new ArrayList<>();
                                    for (int j = 0; j < district.length(); j++) {
                                        JSONObject object = district.getJSONObject(j);
                                        // optDouble gives NaN for a missing lat or lng key.
                                        LatLng latLng = new LatLng(object.optDouble("lat"), object.optDouble("lng"));
                                        arrayList.add(latLng);
                                    }
                                    setPolyline(arrayList);
                                }
                            }
                            break;
                        case "0":
                            String msg = responseJson.optString("msg");
                            ToastUtil.makeText(ShowLocatoinActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * An AMap error code of 0 means the fix succeeded. Both branches stop the client, so each
     * start of locating yields just one fix. A failed fix moves no marker and only reads the last
     * saved coordinates, with "" as the default.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        super.onLocationChanged(aMapLocation);
        if (aMapLocation.getErrorCode() == 0) {
            latitude = aMapLocation.getLatitude()+"";
            longitude = aMapLocation.getLongitude()+"";
            setMyLocation(new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude()));
            locationClient.stopLocation();
        } else {
            latitude = sp.getString("latitude","");
            longitude = sp.getString("longitude","");
            locationClient.stopLocation();
        }
    }

    /**
     * Replaces the old marker rather than adding another. The anchor 0.5,0.5 centres the icon on
     * the point, and z-index 10 keeps it above the area outlines at z-index 1.
     */
    private void setMyLocation(LatLng latLng) {
        if (myMarker != null) {
            myMarker.remove();
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        BitmapDescriptor myLocationIcon = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getResources(), R.mipmap.navi_map_gps_locked));
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(myLocationIcon);
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.position(latLng);
        myMarker = aMap.addMarker(markerOptions);
        myMarker.setClickable(false);
        myMarker.setZIndex(10);
        mSensorHelper.setMarker(myMarker);
    }

    /**
     * 获取顾客信息
     */
    private void getCustomerInfo() {
        RequestParams params = new RequestParams("https://app.bikerent.example/android/appmember/member/getMemberInfo.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                Log.i("用户信息",result);
                try {
                    JSONObject responseJson = new JSONObject(result);
                    String status = responseJson.optString("status");
                    int statename = -1;
                    switch (status){
                        case "1":
                            statename = 0;
                            break;
                        case "0":
                            statename = 1;
                            break;
                    }
                    switch (statename){
                        case 0:
                            JSONObject resultJson =  responseJson.optJSONObject("result");
                            JSONObject member =  resultJson.optJSONObject("member");
                            JSONObject account =  resultJson.optJSONObject("account");
                            JSONObject verify =  resultJson.optJSONObject("verify");
                            break;
                        case 1:
                            String errorcode = responseJson.optString("errorcode");
                            if(errorcode.equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean bo) {
                                        if (bo)
                                            getCustomerInfo();
                                        else {
                                            showLoad();
                                        }
                                    }
                                });
                            }else {
                                String msg = responseJson.optString("msg");
                                ToastUtil.makeText(ShowLocatoinActivity.this,msg,Toast.LENGTH_SHORT).show();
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
     * Builds a polygon and a polyline from the same points. The list must not be empty, because
     * get(0) is called. The polyline repeats the first point to close the outline; for points A,
     * B, C, D it runs A, B, C, D, A, while the polygon uses the four points and closes itself.
     */
    private void setPolyline(ArrayList<LatLng> arrayList) {
        PolygonOptions polygonOptions = new PolygonOptions();
        PolylineOptions polylineOptions = new PolylineOptions();
        //给多边形设置坐标点
        for(int i = 0;i<arrayList.size();i++){
            LatLng latLng = arrayList.get(i);
            polygonOptions.add(latLng);
            polylineOptions.add(latLng);
        }
        polylineOptions.add(arrayList.get(0));//首尾闭合
        //设置线的宽度
        polylineOptions.width(7);
        //设置线的颜色
        polylineOptions.color(Color.RED);
        //设置线的层级
        polylineOptions.zIndex(1);
        //设置线是否可见
        polylineOptions.visible(true);
        //画虚线
        polylineOptions.setDottedLine(true);
        //画平滑圆弧
        polylineOptions.useGradient(true).geodesic(true);

        polyline = aMap.addPolyline(polylineOptions);
        polylines.add(polyline);

        //设置多边形的线宽
        polygonOptions.strokeWidth(7).strokeColor(Color.argb(0, 235, 95, 69)).fillColor(Color.argb(51, 255, 19, 19));
        polygon = aMap.addPolygon(polygonOptions);
        polygons.add(polygon);
    }
    /**
     * Static, so the click window is shared by all instances of this activity.
     */
    private static long lastClickTime;
    /**
     * Returns true when called within 2000 ms of the last accepted call. The time is updated only
     * when it returns false, so the window is measured from the last accepted click. If one click
     * is accepted at 0 ms, a click at 1500 ms returns true and a click at 2500 ms returns false
     * and becomes the new start. A gap of 0 or less counts as not fast.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < 2000 ) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
