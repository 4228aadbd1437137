/*
 * Runs the app's home map screen for renting shared bikes. It locates the user with the inherited
 * location client and queries bikes around that fix, or around the camera centre after the user
 * pans, drawing them as markers coloured by battery band. It also loads the member profile, which
 * decides what the main button, drawer, bike panel and dialogs offer. Network answers arrive in
 * doHttp callbacks and often continue through the handler's message codes, so the main chains are
 * onResume → GET_MEMBER → getMemberInfo → SHOW_MEMBER and location fix → GET_CAR_INFO →
 * getCarInfo. Shared flags such as isLoad, isRent, isPriority and depositMoney are read by every
 * click path, and each path sees whatever the last member or rent answer set. While a rent is
 * active, the server's return zones are drawn as red outlines and filled areas.
 */
package com.quamerio.customer.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.igexin.sdk.PushManager;
import com.quamerio.customer.R;
import com.quamerio.customer.adapter.ServerPhoneAdapter;
import com.quamerio.customer.adapter.UserMenuAdapter;
import com.quamerio.customer.callback.QuickLoadCallBack;
import com.quamerio.customer.util.AppConfig;
import com.quamerio.customer.util.CompassHelper;
import com.quamerio.customer.util.DataUtil;
import com.quamerio.customer.util.DialogUtil;
import com.quamerio.customer.util.NetUtil;
import com.quamerio.customer.util.TimeUtil;
import com.quamerio.customer.util.ToastUtil;
import com.quamerio.customer.util.UpdateUtil;
import com.quamerio.customer.zxing.activity.CaptureActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;

/**
 * Many members used here are not declared in this class: sp, editor, isLoad, isRent, readtime,
 * locationClient, doHttp, quickLogin, showLoad and isOPen. As camera listener the activity reloads
 * bikes after the map settles. The LocationSource methods are empty because the map's own location
 * layer is switched off in initAMap.
 */
public class MainActivity extends LocationBase2Activity implements AMap.OnCameraChangeListener, LocationSource {
    /**
     * Request codes compared in onActivityResult. A scan result opens the rent screen with the
     * cleaned plate, and a logout result asks for confirmation before calling the server.
     */
    private static final int REQUEST_LOGIN = 4;
    private static final int REQUEST_SCAN = 5;
    private static final int REQUEST_LOGIN_OUT = 6;
    private static final int UPDATE_MONEY = 1;
    private static final String TAG = "ADMobGen_Log";
    String[] sourceStrArray;
    UpdateUtil manager;
    Animation operatingAnim;
    private Polyline polyline;
    private Marker carMarker;
    /**
     * Bike markers now on the map. It stays null until setAMapMarker first gets a non-null list,
     * and after that each load swaps it for a new list. setRentMarker appends to it, so it needs
     * that first load to have happened.
     */
    private ArrayList<Marker> markers;
    private Marker myMarker;
    /**
     * Return-zone overlays. They are created in initData so every removal loop and setPolyline can
     * use them before any zone exists, and setPolyline appends one entry per zone it draws.
     */
    private ArrayList<Polyline> polylines;
    private Polygon polygon;
    private ArrayList<Polygon> polygons;
    /**
     * True while a bike marker is selected. onCameraChangeFinish skips the bike reload in that
     * state, so a refresh cannot wipe the chosen marker. Map touches and clicks reset it once
     * carMarker is non-null.
     */
    private boolean ismarker = false;
    /**
     * Device position from the last fix. It is replaced only when the fix differs from the stored
     * latitude or longitude strings; GET_CAR_INFO centres the map on it.
     */
    private LatLng myLatLng;
    private TextView tv_location;
    private ImageView img_loading;
    private MapView mapView;
    private Button btn_scan_list;
    private AMap aMap;
    private CompassHelper mSensorHelper;
    /**
     * Each is set to 1 when the user confirms the overdue notice or the time-left notice in
     * getRentInfo. Until then, that notice is shown again on every getRentInfo call that
     * qualifies.
     */
    private int rentoverline = 0;
    private int rentorderno = 0;
    private AMapLocationClientOption mLocationOption;
    /**
     * City code from the latest successful fix, sent as citycode by getCarInfo. It is null until a
     * fix arrives.
     */
    private String cityName;
    private JSONObject carInfo;
    private LinearLayout infoCarLayout;
    private Button info_go;
    private ImageView img_elc;
    private TextView car_number;
    private TextView car_money;
    private TextView car_elc;
    private TextView tvUnlogin;
    private LinearLayout llact;
    private ViewFlipper flipper;
    private LinearLayoutManager layoutManager;
    private ImageButton ibMess;

    protected RecyclerView rvUserTools;
    private UserMenuAdapter userMenuAdapter;

    private DrawerLayout drawer;
    private ImageButton ibUser;
    private ImageView ivUserImag;
    private TextView tvUserNom;
    private ImageView btn_control_car;
    private ImageView img_customer;
    private ImageView ivLocationFlag;
    //当前所选marker集合，用于上个和下个选中后清零控制
    final ArrayList<Marker> selectedMarkers = new ArrayList<>();
    /**
     * Last scanned plate after the whitespace and prefix are removed in onActivityResult; it is
     * handed to the rent screen.
     */
    String licencePlate;
    /**
     * Plate of the bike whose panel showTopDia opened most recently.
     */
    String location_bikecode;
    String password;
    private long exitTime = 0;
    /**
     * Query centre for getCarInfo, kept as strings. While either is empty, getCarInfo and
     * getBikeInfo send nothing. After the first camera settle they follow the camera target rather
     * than the device.
     */
    private String latitude = "";
    private String longitude = "";
    String userid;
    private String token = "";
    private String username = "";
    private String truename = "";
    /**
     * Static, so the value outlives this instance. getMemberInfo writes it from the member record
     * and getRentInfo overwrites it from the rent order.
     */
    public static String custid = "";
    /**
     * Figures from the member's account. moneyTotal is cashbalance plus voucher, for example 12.5
     * + 3.0 = 15.5, and is shown in the drawer and sent to the ride history screen. A depositMoney
     * of exactly 0 sends every rent action to the wallet.
     */
    private double payAccount = 0;
    private double depositMoney = 0;
    private double voucher = 0;
    private double moneyTotal = 0;
    /**
     * verifystatus text from the server. "1" sets isPriority and "2" sets isRefuse with the
     * failed-verification hint. "3" gets the under-review hint and button label.
     */
    private String priority = "";
    /**
     * Deposit amount from the customer record loaded by getCustomerInfo. It is passed to the
     * wallet screen next to the member's own deposit.
     */
    private double getDepositMoney = 0;
    private boolean isPriority = false;
    private boolean isRefuse = false;
    private boolean isLongRent = false;
    private boolean isLongRentFinisg = false;
    private int longrentbikes = 0;
    /**
     * Member credit from the last member load. getRentInfo hides the hint text on a no-rent answer
     * only when this is above 0.
     */
    private int credit = 100;
    /**
     * Headline notices from queryNotice. setNotice builds one flipper child per entry in the same
     * order, so a flipper child index is also an index into this list.
     */
    private ArrayList<JSONObject> messList = new ArrayList<>();
    private ArrayList<JSONObject> popupList = new ArrayList<>();
    private ArrayList<JSONObject> carInfoList;
    /**
     * Battery level of the marker held in selectedMarkers. It is kept so that marker's normal icon
     * can be restored when another marker is tapped.
     */
    int firstelcint = 0;

    private Boolean isShowPop = false;
    boolean isCreate = false;
    /**
     * Service phone from getCustomerInfo. It stays empty until that call succeeds, and the phone
     * dialog both shows and dials whatever it holds at that moment.
     */
    private static String servicetel = "";
    WindowManager wm;
    private ServerPhoneAdapter serverPhoneAdapter;
    /**
     * Codes dispatched by the handler below. Posting them instead of calling directly lets network
     * callbacks queue UI changes and follow-up requests on the main thread in arrival order.
     */
    private final int GET_CAR_INFO = 1;
    private final int SET_UPDATE = 2;
    private final int GET_MEMBER = 3;
    private final int SHOW_MEMBER = 7;
    private final int GET_RENT_INFO = 8;
    private final int UPDATE_CONTROL_SCAN = 9;
    private final int UPDATE_CONTROL_CONTROL = 10;
    private final int UPDATE_CONTROL_LOGIN = 17;
    private final int UPDATE_CONTROL_VERFY = 18;
    private final int UPDATE_CONTROL_DEPOSIT = 19;
    private final int SHOW_UNREAD_NOTICE = 21;
    private final int SET_NOTICE = 20;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Every case below can therefore touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CAR_INFO:
                    setMyLocation(myLatLng);
                    getCarInfo();
                    break;
                case GET_MEMBER:
                    getMemberInfo();
                    break;
                // Reached after a successful member load. It marks the user as logged in and picks
                // one state, checked in order: not verified, no deposit, renting, ready. It then
                // posts the matching button label. For example, a verified member with deposit 0
                // gets the deposit hint and UPDATE_CONTROL_DEPOSIT even while a rent exists.
                case SHOW_MEMBER:
                    isLoad = true;
                    if (!isPriority) {
                        handler.sendEmptyMessage(UPDATE_CONTROL_VERFY);
                        tvUnlogin.setVisibility(View.VISIBLE);
                        if (priority.equals("2")) {
                            tvUnlogin.setText("您的实名认证未通过，请重试！");
                        } else if (priority.equals("3")) {
                            tvUnlogin.setText("您的实名认证正在审核中！");
                        } else {
                            tvUnlogin.setText("请先完成实名认证，再租车！");
                        }
                    } else if (depositMoney == 0) {
                        tvUnlogin.setVisibility(View.VISIBLE);
                        tvUnlogin.setText("请先充值押金，再租车！");
                        handler.sendEmptyMessage(UPDATE_CONTROL_DEPOSIT);
                    } else if (isRent) {
                        handler.sendEmptyMessage(UPDATE_CONTROL_CONTROL);
                    } else {
                        tvUnlogin.setVisibility(View.INVISIBLE);
                        handler.sendEmptyMessage(UPDATE_CONTROL_SCAN);
                    }
                    // Runs on every member load, so the drawer picks up the new name and balance
                    // and is unlocked now that isLoad is true.
                    initdrawer();
                    break;
                case GET_RENT_INFO:
                    getRentInfo();
                    break;
                case UPDATE_CONTROL_SCAN:
                    btn_scan_list.setText("扫码租车");
                    break;
                case UPDATE_CONTROL_CONTROL:
                    btn_scan_list.setText("车辆控制");
                    break;
                case UPDATE_CONTROL_LOGIN:
                    btn_scan_list.setText("请登录");
                    break;
                case UPDATE_CONTROL_VERFY:
                    // Only status "3" gets the under-review label. Any other unverified status,
                    // "2" included, is asked to verify.
                    if (priority.equals("3")) {
                        btn_scan_list.setText("审核中");
                    } else {
                        btn_scan_list.setText("请认证");
                    }
                    break;
                case UPDATE_CONTROL_DEPOSIT:
                    btn_scan_list.setText("充押金");
                    break;
                case SET_NOTICE:
                    setNotice(messList);
                    break;
                default:
                    break;
            }
        }
    };
    // hides the location loading indicator
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The rotation started by the locate button is cleared before the view is hidden, so
            // it does not keep running on a gone view.
            img_loading.clearAnimation();
            img_loading.setVisibility(View.GONE);
        }
    };
    /**
     * False until the first camera-settle event, which onCameraChangeFinish ignores. Only later
     * settles move the query centre.
     */
    boolean firstCamer = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView gets the saved state before initView calls getMap on it.
        mapView.onCreate(savedInstanceState);
        handler.sendEmptyMessage(SET_UPDATE);
        manager = new UpdateUtil(this);
        PushManager.getInstance().initialize(this.getApplicationContext(), DemoPushService.class);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), DemoIntentService.class);
        // Only a warning is shown when GPS is off; setup continues either way.
        if (!isOPen(MainActivity.this)) {
            ToastUtil.makeText(this, "请打开GPS定位,否则将会导致定位不准！", Toast.LENGTH_LONG).show();
        }
        // initView must run before initListener, because the listeners are attached to the views
        // it looks up.
        initData();
        initView();
        initListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results return here, before the extras are read.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case REQUEST_SCAN:
                // Removes all whitespace and then a fixed address prefix, so a code holding that
                // prefix followed by the plate yields just the plate. For example, the prefix
                // followed by " 0012 34" becomes "001234"; text without the prefix only loses its
                // whitespace.
                licencePlate = data.getStringExtra("result").replaceAll("\\s*", "").replace("http://app.bikeshare.example/static/download/index.html?", "");
                Intent intent = new Intent(this, RentCarActivity.class);
                intent.putExtra("licence_plate", licencePlate);
                startActivity(intent);
                break;
            case REQUEST_LOGIN_OUT:
                // The server logout runs only after the user confirms; cancel does nothing.
                DialogUtil.showConfirmCancel("是否退出账号?", MainActivity.this, new DialogUtil.NoticeCallBack() {
                    @Override
                    public void confirm() {
                        getOutLogin();
                    }

                    @Override
                    public void cancel() {

                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView must receive each activity lifecycle call. onPause, onSaveInstanceState and
        // onDestroy below forward the others.
        mapView.onResume();
        // The member is reloaded every time the screen comes back to the front. Through the chain
        // this starts, that also refreshes the button label, drawer, notices and rent zones.
        handler.sendEmptyMessage(GET_MEMBER);
        // Any open bike panel is closed and the scan button shown again, since the selection may
        // be stale after another screen.
        infoCarLayout.setVisibility(View.GONE);
        btn_scan_list.setVisibility(View.VISIBLE);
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
        // Stopped here to balance the start in initAMap. The null check covers the case where
        // initAMap never reached its creation.
        if (mSensorHelper != null) {
            mSensorHelper.stop();
        }
    }

    @Override
    protected void onStop() {
        isCreate = false;
        super.onStop();
    }

    //点击两次退出
    @Override
    public void onBackPressed() {
        // A press more than 3000 ms after the last recorded one only shows the hint and restarts
        // the window. A press inside the window kills the whole process instead of finishing the
        // activity. For example, presses at 0 s and 2.5 s exit, while presses at 0 s and 4 s only
        // show the hint again.
        if ((System.currentTimeMillis() - exitTime) > 3000) {
            ToastUtil.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void initData() {
        // Restores the last stored member name and token, and the newest notice expiry already
        // seen, which comExpiredtime compares against.
        username = sp.getString("membername", "");
        token = sp.getString("token", "");
        readtime = sp.getLong("readtime", 0);
        // The overlay lists exist before any callback can run a removal loop or setPolyline over
        // them.
        polygons = new ArrayList<>();
        polylines = new ArrayList<>();
        AppConfig.init();
        editor.putBoolean("isfirstshowmap", true).apply();
    }

    private void initView() {
        // The map listeners set here use infoCarLayout and btn_scan_list, which are looked up just
        // below. They only fire on later map events, by which time those fields are set.
        initAMap();
        btn_scan_list = (Button) findViewById(R.id.btn_scan_list);
        img_loading = (ImageView) findViewById(R.id.img_loading);
        img_customer = (ImageView) findViewById(R.id.img_customer);
        // A linear interpolator keeps the loading spin at a constant speed.
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.anim);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        ivLocationFlag = (ImageView) findViewById(R.id.iv_location_flag);
        car_number = (TextView) findViewById(R.id.car_number);
        car_money = (TextView) findViewById(R.id.car_money);
        car_elc = (TextView) findViewById(R.id.car_elc);
        img_elc = (ImageView) findViewById(R.id.img_battary);
        info_go = (Button) findViewById(R.id.info_go);
        infoCarLayout = (LinearLayout) findViewById(R.id.info_car_layout);
        tvUnlogin = (TextView) findViewById(R.id.tv_unlogin_notice);
        llact = (LinearLayout) findViewById(R.id.ll_act);
        flipper = (ViewFlipper) findViewById(R.id.vf);
        ibMess = (ImageButton) findViewById(R.id.ib_mess);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        rvUserTools = (RecyclerView) findViewById(R.id.rv_user_tools);
        ibUser = (ImageButton) findViewById(R.id.ib_user);
        ivUserImag = (ImageView) findViewById(R.id.iv_user_image);
        tvUserNom = (TextView) findViewById(R.id.tv_user_num);
        // The drawer stays locked closed until initdrawer runs with isLoad true after a successful
        // member load, so guests cannot swipe it open.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void initdrawer() {
        // When isLoad is false the lock from initView stays, but the menu below is still built.
        if (isLoad) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        drawer.setScrimColor(getResources().getColor(R.color.drawerscrim));
        tvUserNom.setText(TimeUtil.maskPhone(username));
        userMenuAdapter = new UserMenuAdapter();
        // The title and icon arrays are parallel, and their order fixes the positions that
        // goToIntent switches on; for example, position 3 is the voucher entry. Adding or
        // reordering an entry means changing goToIntent to match.
        userMenuAdapter.setTittles(new int[]{R.string.wallet, R.string.travel, R.string.setting, R.string.voucher, R.string.credit, R.string.ride_card, R.string.long_rent, R.string.invite});
        userMenuAdapter.setIcons(new int[]{R.mipmap.main_icon7, R.mipmap.main_icon5, R.mipmap.main_icon3, R.mipmap.main_icon1, R.mipmap.main_icon2, R.mipmap.main_icon4, R.mipmap.main_icon6, R.mipmap.main_icon8});
        userMenuAdapter.setMoney(moneyTotal);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvUserTools.setLayoutManager(layoutManager);
        rvUserTools.setAdapter(userMenuAdapter);
        rvUserTools.setFocusable(false);
        userMenuAdapter.setOnItemClickLitener(new UserMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                goToIntent(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    private void initListener() {
        ibUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to login. Only logged-in members can toggle the drawer, which
                // also matches the unlock in initdrawer.
                if (isLoad) {
                    if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                    } else {
                        drawer.openDrawer(GravityCompat.START);
                    }
                } else {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }
            }
        });
        ibMess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MessActivity.class);
                startActivity(intent);
            }
        });

        btn_scan_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always closes the bike panel, then routes by state: guest to login, renting to
                // vehicle control, unverified to verification, zero deposit to the wallet, and
                // otherwise to the scanner. The scanner's result returns as REQUEST_SCAN. Renting
                // is checked first here, so a renting member always reaches vehicle control
                // whatever the other flags say.
                infoCarLayout.setVisibility(View.GONE);
                if (isLoad) {
                    if (isRent) {
                        Intent intent = new Intent(MainActivity.this, CarBleActivity.class);
                        startActivity(intent);
                    } else {
                        if (!isPriority) {
                            Intent intent = new Intent(MainActivity.this, VerifyInfoActivity.class);
                            startActivity(intent);
                        } else if (depositMoney == 0) {
                            Intent intent = new Intent(MainActivity.this, MyWalletActivity.class);
                            intent.putExtra("depositMoney", depositMoney);
                            intent.putExtra("getDepositMoney", getDepositMoney);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
                            startActivityForResult(intent, REQUEST_SCAN);
                        }
                    }
                } else {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }

        });

        flipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN acts: it stops the flipping and opens the shown notice's link
                // page, or the message list when the notice has no link. Returning true consumes
                // the whole gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (flipper.isFlipping()) {
                        flipper.stopFlipping();
                    }
                    // getDisplayedChild can index messList because setNotice adds one child per
                    // entry, in order.
                    if (flipper.getChildCount() > 0) {
                        int i = flipper.getDisplayedChild();
                        // optString gives "" for a missing linkurl, so such notices open the
                        // message list.
                        String linkurl = messList.get(i).optString("linkurl");
                        if (!linkurl.equals("")) {
                            Intent intent = new Intent(MainActivity.this, YouhuiActivity.class);
                            intent.putExtra("linkurl", linkurl);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainActivity.this, MessActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                return true;
            }
        });
        img_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoCarLayout.setVisibility(View.GONE);
                showBottomDia();
            }
        });
    }

    private void goToIntent(int position) {
        // Positions follow the arrays set in initdrawer. The wallet at 0 needs verification first;
        // unverified members go to the verification screen, with their status passed along.
        switch (position) {
            case 0:
                if (isPriority) {
                    Intent intent = new Intent(MainActivity.this, MyWalletActivity.class);
                    intent.putExtra("depositMoney", depositMoney);
                    intent.putExtra("getDepositMoney", getDepositMoney);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, VerifyInfoActivity.class);
                    intent.putExtra("priority", priority);
                    startActivity(intent);
                }
                break;
            case 1:
                Intent intent1 = new Intent(this, RentRecordActivity.class);
                intent1.putExtra("moneyTotal", moneyTotal);
                startActivity(intent1);
                break;
            case 2:
                Intent intentEdit = new Intent(MainActivity.this, CustomerInfoActivity.class);
                startActivity(intentEdit);
                break;
            case 3:
                startActivity(new Intent(MainActivity.this, VoucherActivity.class));
                break;
            case 4:
                startActivity(new Intent(MainActivity.this, ShowCreditActivity.class));
                break;
            case 5:
                startActivity(new Intent(MainActivity.this, BuyCardActivity.class));
                break;
            case 6:
                startActivity(new Intent(MainActivity.this, ShowRentActivity.class));
                break;
            case 7:
                startActivity(new Intent(MainActivity.this, InviteActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Finds the latest expiredtime among the notices, as parsed by TimeUtil.parseTime. If it is
     * newer than the stored readtime, it posts SHOW_UNREAD_NOTICE and persists the new value, so
     * the same batch triggers only once. For example, with 100 stored and notices at 90 and 150,
     * it posts and stores 150, and a repeat call with those notices does nothing. An empty list
     * leaves time at 0 and never posts.
     */
    private void comExpiredtime(ArrayList<JSONObject> messList) {
        long time = 0;
        for (int i = 0; i < messList.size(); i++) {
            long itime = TimeUtil.parseTime(messList.get(i).optString("expiredtime"));
            if (time < itime) {
                time = itime;
            }
        }
        if (readtime < time) {
            handler.sendEmptyMessage(SHOW_UNREAD_NOTICE);
            readtime = time;
            sp.edit().putLong("readtime", readtime).apply();
        }
    }

    /**
     * Rebuilds the flipper with one single-line orange TextView per notice title. The notice bar
     * is shown only when there is at least one notice. Flipping every 3000 ms starts after a 500
     * ms delay, and only for two or more notices, so a single notice stays still.
     */
    private void setNotice(final ArrayList<JSONObject> messList) {
        comExpiredtime(messList);
        // Old children go first so the child indexes line up with this list for the touch handler.
        flipper.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < messList.size(); i++) {
            TextView textView = new TextView(this);
            textView.setTextColor(Color.parseColor("#F3702E"));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setText(messList.get(i).optString("title"));
            textView.setSingleLine();
            flipper.addView(textView, i, params);
        }
        flipper.setInAnimation(this, R.anim.flipper_in_anim);
        flipper.setOutAnimation(this, R.anim.flipper_out_anim);
        flipper.setFlipInterval(3000);
        if (messList.size() > 0) {
            llact.setVisibility(View.VISIBLE);
        } else {
            llact.setVisibility(View.GONE);
        }
        flipper.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed check reads the list passed in, not the field, so a later
                // replacement of messList doesn't change this decision.
                if (messList.size() > 1) {
                    flipper.showNext();
                    flipper.startFlipping();
                }
            }
        }, 500);
    }

    /**
     * Fills the bike panel for a tapped marker. The battery text is the snippet value plus "%",
     * and the fare text arrives later from getBikeInfo. info_go gets a new listener on each call,
     * so it always captures the current plate.
     */
    public void showTopDia(final String licencePlate, String electricity, String meteredDesc) {
        getBikeInfo(licencePlate);
        btn_scan_list.setVisibility(View.INVISIBLE);
        car_number.setText(licencePlate);
        location_bikecode = licencePlate;
        car_elc.setText(electricity + "%");
        info_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same gates as the scan button, but renting is checked last: guest, then
                // unverified, then zero deposit, then rent if not renting, and otherwise a toast.
                if (!isLoad) {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else if (!isPriority) {
                    startActivity(new Intent(MainActivity.this, VerifyInfoActivity.class));
                } else if (depositMoney == 0) {
                    Intent intent = new Intent(MainActivity.this, MyWalletActivity.class);
                    intent.putExtra("depositMoney", depositMoney);
                    intent.putExtra("getDepositMoney", getDepositMoney);
                    startActivity(intent);
                } else if (!isRent) {
                    infoCarLayout.setVisibility(View.GONE);
                    btn_scan_list.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(MainActivity.this, RentCarActivity.class);
                    intent.putExtra("licence_plate", licencePlate);
                    startActivity(intent);
                } else if (isRent) {
                    ToastUtil.makeText(MainActivity.this, "您已经租车!", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    protected void initToolbar(boolean isMain, String leftString, String titleString) {
        super.initToolbar(isMain, leftString, titleString);
    }

    private void initAMap() {
        // Setup runs only once. After getMap returns, the guard skips everything, so listeners are
        // never stacked on repeat calls.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setOnCameraChangeListener(this);
            // Zoom 17 is used here and again in setMyLocation. The built-in location layer and
            // button stay off because setMyLocation draws its own position marker.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
            aMap.setMyLocationEnabled(false);
            aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            // Created before any fix arrives, because setMyLocation hands it each new position
            // marker.
            mSensorHelper = new CompassHelper(this);
            if (mSensorHelper != null) {
                mSensorHelper.start();
            }
            UiSettings mapSettings = aMap.getUiSettings();
            mapSettings.setZoomControlsEnabled(false);
            mapSettings.setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(false);
            aMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
                @Override
                public void onTouch(MotionEvent motionEvent) {
                    // A touch anywhere on the map ends the selected state once any marker exists,
                    // so the next camera settle reloads bikes again.
                    if (carMarker != null) {
                        ismarker = false;
                    }
                }
            });
            aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    infoCarLayout.setVisibility(View.GONE);
                    btn_scan_list.setVisibility(View.VISIBLE);
                    if (carMarker != null) {
                        ismarker = false;
                    }
                }
            });
            aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The title holds the plate and the snippet holds "electricity:metereddesc",
                    // both built in setAMapMarker or setRentMarker.
                    final String licencePlate = marker.getTitle();
                    // snippet holds "electricity:metereddesc"
                    String electricity = marker.getSnippet().substring(0, marker.getSnippet().indexOf(":"));
                    // Splits at the first colon and then strips colons from the rest. For "55:per
                    // ride", indexOf gives 2, electricity is "55", and ":per ride" becomes "per
                    // ride"; any colon inside the fare text is dropped as well. parseInt throws if
                    // the part before the colon is not an integer.
                    String meteredDesc = marker.getSnippet().substring(marker.getSnippet().indexOf(":"), marker.getSnippet().length()).replace(":", "");
                    int elcint = Integer.parseInt(electricity);
                    // At most one marker is ever selected. The previous one gets its normal icon
                    // back from its stored level, the list is cleared, and the new level is
                    // remembered for the next swap.
                    if (selectedMarkers.size() > 0) {
                        if (firstelcint < 40) {
                            selectedMarkers.get(0).setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car1));
                        } else if (firstelcint >= 40 && firstelcint < 70) {
                            selectedMarkers.get(0).setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car2));
                        } else if (firstelcint >= 70 && firstelcint < 100) {
                            selectedMarkers.get(0).setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car3));
                        } else if (firstelcint == 100) {
                            selectedMarkers.get(0).setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car4));
                        }
                        selectedMarkers.clear();
                        firstelcint = Integer.parseInt(electricity);
                    } else {
                        firstelcint = Integer.parseInt(electricity);
                    }
                    // Highlighted icons use the same bands as normal ones: below 40, 40–69, 70–99,
                    // and exactly 100. For example, 72 picks the third icon. A level above 100
                    // matches no band and keeps its current icon.
                    if (elcint < 40) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_pcar1));
                    } else if (elcint >= 40 && elcint < 70) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_pcar2));
                    } else if (elcint >= 70 && elcint < 100) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_pcar3));
                    } else if (elcint == 100) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_pcar4));
                    }
                    selectedMarkers.add(marker);
                    // Setting this stops the next camera settle from reloading bikes, which would
                    // remove this marker.
                    ismarker = true;
                    if (infoCarLayout.getVisibility() == View.GONE) {
                        infoCarLayout.setVisibility(View.VISIBLE);
                    }
                    showTopDia(licencePlate, electricity, meteredDesc);
                    carMarker = marker;
                    // Returning true reports the click as handled by this listener, and the panel
                    // shown above takes its place.
                    return true;
                }
            });

            aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            tv_location = (TextView) findViewById(R.id.tv_location);
            tv_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows a spinning indicator and asks for a new fix. onLocationChanged stops
                    // the client after one answer and hides the indicator a second later, on
                    // success or failure.
                    img_loading.setVisibility(View.VISIBLE);
                    if (operatingAnim != null) {
                        img_loading.startAnimation(operatingAnim);
                    }
                    locationClient.startLocation();
                }
            });


        }
    }

    /**
     * Replaces all bike markers. The old ones are removed, then one marker is added per entry with
     * the plate as title, "electricity:metereddesc" as snippet and an icon for its battery band. A
     * null list leaves the map untouched, while an empty list just clears it. Afterwards carMarker
     * and carInfo point at the last marker and entry.
     */
    private void setAMapMarker(ArrayList<JSONObject> lists) {

        if (lists != null) {
            if (markers != null) {
                for (int i = 0; i < markers.size(); i++) {
                    carMarker = markers.get(i);
                    carMarker.remove();
                }
                markers.clear();
            }
            markers = new ArrayList<>();
            for (int i = 0; i < lists.size(); i++) {
                carInfo = lists.get(i);
                LatLng latLng = new LatLng(carInfo.optDouble("lat"), carInfo.optDouble("lng"));
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.position(latLng);
                markerOption.title(carInfo.optString("bikecode"));
                markerOption.snippet(carInfo.optString("electricity") + ":" + carInfo.optString("metereddesc"));
                // electricity must be an integer string, or parseInt throws. For example, 39 picks
                // the first icon, 40 the second and 100 the fourth.
                int elcint = Integer.parseInt(carInfo.optString("electricity"));
                if (elcint < 40) {
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car1));
                } else if (elcint >= 40 && elcint < 70) {
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car2));
                } else if (elcint >= 70 && elcint < 100) {
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car3));
                } else if (elcint == 100) {
                    markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_battary_car4));
                }
                // carMarker ends as the last marker added, and the map touch and click listeners
                // test it to know that some marker exists.
                carMarker = aMap.addMarker(markerOption);
                markers.add(carMarker);
            }
        }
    }

    /**
     * Adds one marker with the fixed car icon, using the same title and snippet format so marker
     * clicks can parse it. It appends to markers, which must already exist from setAMapMarker.
     */
    private void setRentMarker(JSONObject rent) {

        LatLng latLng = new LatLng(rent.optDouble("lat"), rent.optDouble("lng"));
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.title(rent.optString("bikecode"));
        markerOption.snippet(rent.optString("electricity") + ":" + rent.optString("metereddesc"));
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.car));
        carMarker = aMap.addMarker(markerOption);
        markers.add(carMarker);
    }

    //自定义Marker图标
    private void setMyLocation(LatLng latlng) {
        // Only one position marker exists at a time. The previous one is removed before the camera
        // moves and a new one is added.
        if (myMarker != null) {
            myMarker.remove();
        }
        // Needs a non-null point. GET_CAR_INFO passes myLatLng, which the first successful fix
        // always sets because the stored strings start empty.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
        Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps_locked);
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.icon(des);
        // A centred anchor puts the icon's middle on the position. Z-index 10 keeps it above the
        // zone line drawn at 1.0, and the helper is given the new marker each time.
        markerOption.anchor(0.5f, 0.5f);
        markerOption.position(latlng);
        myMarker = aMap.addMarker(markerOption);
        myMarker.setClickable(false);
        myMarker.setZIndex(10);
        mSensorHelper.setMarker(myMarker);
    }


    //绘画范围
    private void setPolyline(ArrayList<LatLng> listRang) {
        // Draws one return zone: a red dotted line, 7 wide, and a filled area only while renting.
        // listRang needs at least one point, since get(0) below throws on an empty list.
        PolygonOptions polyOpt = new PolygonOptions();
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < listRang.size(); i++) {
            polyOpt.add(listRang.get(i));
            polylineOptions.add(listRang.get(i));
        }
        // Repeating the first point closes the outline; for example, points A, B, C are drawn as
        // A, B, C, A.
        polylineOptions.add(listRang.get(0));
        polylineOptions.width(7);
        polylineOptions.color(Color.RED);
        polylineOptions.zIndex(1.0f);
        polylineOptions.visible(true);
        polylineOptions.setDottedLine(true);
        polylineOptions.useGradient(true);
        polylineOptions.geodesic(true);
        polyline = aMap.addPolyline(polylineOptions);
        polylines.add(polyline);
        // Only during a rent is the zone filled. The fill is red at alpha 0x33, which is 51 of
        // 255, and the stroke alpha is 0, so only the dotted line outlines it.
        if (isRent) {
            polyOpt.strokeWidth(7).strokeColor(Color.argb(0, 235, 95, 69)).fillColor(Color.argb(0x33, 255, 19, 19));
            polygon = aMap.addPolygon(polyOpt);
            polygons.add(polygon);
        }
    }


    /**
     * Asks the server for bikes around the query centre in the current city, and sends nothing
     * until latitude and longitude are set by a fix or camera move. Status "1" with bikes replaces
     * all markers through setAMapMarker, while an empty bikes array removes them. Status "0" shows
     * the server message, and parse errors are only logged.
     */
    private void getCarInfo() {
        if (!latitude.equals("") && !longitude.equals("")) {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/bike/queryBikeByRange.json");
            params.addBodyParameter("citycode", cityName);
            params.addBodyParameter("lat", latitude);
            params.addBodyParameter("lng", longitude);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String response) {
                    DialogUtil.dismissProgress();
                    JSONObject jsonNow;
                    try {
                        jsonNow = new JSONObject(response);
                        switch (jsonNow.optString("status")) {
                            case "1":
                                JSONObject result = jsonNow.getJSONObject("result");
                                result.optJSONArray("districts");
                                JSONArray bikess = result.optJSONArray("bikes");
                                // carInfoList keeps the last non-empty result; an area with no
                                // bikes clears the map but not this list.
                                if (bikess.length() != 0) {
                                    carInfoList = DataUtil.toJsonObjectList(result.optJSONArray("bikes"));
                                    setAMapMarker(carInfoList);
                                } else {
                                    if (markers != null) {
                                        for (int i = 0; i < markers.size(); i++) {
                                            carMarker = markers.get(i);
                                            carMarker.remove();
                                        }
                                        markers.clear();
                                    }
                                }
                                break;
                            case "0":
                                String msg = jsonNow.optString("msg");
                                ToastUtil.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                            default:

                                break;
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Loads the first page, up to 10 headline notices, while a progress dialog shows. It stores
     * them in messList and posts SET_NOTICE, so setNotice rebuilds the flipper on the main thread.
     * Without a network it only shows a toast.
     */
    private void queryNotice() {
        if (!NetUtil.isNetworkAvailable(MainActivity.this)) {
            ToastUtil.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/queryHeadlineNotice.json");
            params.addBodyParameter("page", "1");
            params.addBodyParameter("pageSize", "10");
            DialogUtil.showProgress(this, "正在查询公告信息");

            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String response) {
                    DialogUtil.dismissProgress();
                    Log.i("正在查询公告信息", response);
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        switch (status) {
                            case "1":
                                JSONObject result = jsonObject.optJSONObject("result");
                                JSONArray array = result.getJSONArray("rows");
                                messList = DataUtil.toJsonObjectList(array);
                                handler.sendEmptyMessage(SET_NOTICE);
                                break;
                            case "0":
                                // One specific error code triggers quickLogin. Success runs the
                                // query again, and failure calls showLoad.
                                if (jsonObject.optString("errorcode").equals("50001")) {
                                    quickLogin(new QuickLoadCallBack() {
                                        @Override
                                        public void doSomeThing(Boolean result) {
                                            if (result) {
                                                queryNotice();
                                            } else {
                                                showLoad();
                                            }
                                        }
                                    });
                                } else {
                                    String msg = jsonObject.optString("msg");
                                    ToastUtil.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            default:
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
        }
    }

    /**
     * Fetches details for the tapped plate, only when a query centre is known. It writes the fare
     * description into the panel, removes the zone overlays unless a rent is active, and clears
     * all markers when the answer's bikes array is empty.
     */
    private void getBikeInfo(final String licencePlate) {
        if (!latitude.equals("") && !longitude.equals("")) {
            RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/bike/getBikeInfo.json");
            params.addBodyParameter("bikecode", licencePlate);
            doHttp(params, new NetUtil.CallBack() {
                @Override
                public void onResponse(String response) {
                    DialogUtil.dismissProgress();

                    JSONObject jsonNow;
                    try {
                        jsonNow = new JSONObject(response);
                        switch (jsonNow.optString("status")) {
                            case "1":
                                JSONObject result = jsonNow.getJSONObject("result");
                                JSONArray districts = result.optJSONArray("districts");
                                String meteredDesc = result.optString("metereddesc");
                                car_money.setText("车费说明: " + meteredDesc);
                                // While renting, the return zones stay visible behind the panel.
                                if (!isRent) {
                                    if (polygons != null) {
                                        for (int i = 0; i < polygons.size(); i++) {
                                            polygon = polygons.get(i);
                                            polygon.remove();
                                        }
                                    }
                                    if (polylines != null) {
                                        for (int i = 0; i < polylines.size(); i++) {
                                            polyline = polylines.get(i);
                                            polyline.remove();
                                        }
                                    }
                                }
                                JSONArray bikes = result.optJSONArray("bikes");
                                if (bikes.length() == 0) {
                                    if (markers != null) {
                                        for (int i = 0; i < markers.size(); i++) {
                                            carMarker = markers.get(i);
                                            carMarker.remove();
                                        }
                                        markers.clear();
                                    }
                                }

                                break;
                            case "0":
                                String msg = jsonNow.optString("msg");
                                ToastUtil.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Loads the member, account, verification and rent state. On success it sets isRent, redraws
     * or removes the return zones, and copies profile and balance fields. It then persists token
     * and name, maps verifystatus to flags, fetches the customer record and notices, and posts
     * SHOW_MEMBER. On status "0" with a specific error code it calls quickLogin and, on success,
     * calls itself again. Every other "0" answer treats the user as logged out, and the button
     * asks for login.
     */
    private void getMemberInfo() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/getMemberInfo.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    switch (jsonObject.optString("status")) {
                        case "1":
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONObject member = result.optJSONObject("member");
                            JSONObject account = result.optJSONObject("account");
                            JSONObject verify = result.optJSONObject("verify");
                            JSONObject rent = result.optJSONObject("rent");
                            JSONArray districts = result.optJSONArray("districts");
                            // A rent object in the answer means an active rent. GET_RENT_INFO is
                            // posted for the countdown check, and the zones from this answer are
                            // drawn at once after the old overlays are removed.
                            if (rent != null) {
                                isRent = true;
                                handler.sendEmptyMessage(GET_RENT_INFO);
                                tvUnlogin.setVisibility(View.VISIBLE);
                                tvUnlogin.setText("租车后地图(红色覆盖)区域为还车区域");

                                if (polygons != null) {
                                    for (int i = 0; i < polygons.size(); i++) {
                                        polygon = polygons.get(i);
                                        polygon.remove();
                                    }
                                }
                                if (polylines != null) {
                                    for (int i = 0; i < polylines.size(); i++) {
                                        polyline = polylines.get(i);
                                        polyline.remove();
                                    }
                                }
                                // Each district is an array of lat/lng nodes forming one zone, and
                                // each one goes through setPolyline separately.
                                for (int i = 0; i < districts.length(); i++) {
                                    JSONArray point = districts.getJSONArray(i);
                                    ArrayList<LatLng> list = new ArrayList();
                                    for (int j = 0; j < point.length(); j++) {
                                        JSONObject node = point.getJSONObject(j);
                                        list.add(new LatLng(node.optDouble("lat"), node.optDouble("lng")));
                                    }
                                    setPolyline(list);
                                }
                            } else {
                                // No rent: zones left from an earlier rent are removed from the
                                // map.
                                isRent = false;
                                if (polygons != null) {
                                    for (int i = 0; i < polygons.size(); i++) {
                                        polygon = polygons.get(i);
                                        polygon.remove();
                                    }
                                }
                                if (polylines != null) {
                                    for (int i = 0; i < polylines.size(); i++) {
                                        polyline = polylines.get(i);
                                        polyline.remove();
                                    }
                                }
                            }
                            priority = member.optString("verifystatus");
                            username = member.optString("membername");
                            truename = member.optString("truename");
                            custid = member.optString("custid");
                            // getCustomerInfo starts at once with the new custid. Its answer sets
                            // getDepositMoney and servicetel independently of the rest of this
                            // callback.
                            getCustomerInfo(custid);
                            token = member.optString("token");
                            credit = member.optInt("credit");
                            payAccount = account.optDouble("cashbalance");
                            voucher = account.optDouble("voucher");
                            // For example, cashbalance 8.0 and voucher 2.0 give moneyTotal 10.0. A
                            // missing deposit makes optDouble return NaN, which is not equal to 0,
                            // so the zero-deposit checks do not fire.
                            moneyTotal = payAccount + voucher;
                            depositMoney = account.optDouble("deposit");

                            Log.i("用户信息", "onResponse: " + depositMoney);
                            token = member.optString("token");
                            editor.putString("token", token);
                            editor.putString("membername", username);
                            editor.apply();
                            // Only "1" counts as verified. "2" is the refused case, and any other
                            // value, "3" included, leaves both flags false.
                            switch (priority) {
                                case "1":
                                    isPriority = true;
                                    isRefuse = false;
                                    break;
                                case "2":
                                    isPriority = false;
                                    isRefuse = true;
                                    break;
                                default:
                                    isPriority = false;
                                    isRefuse = false;
                                    break;
                            }
                            // SHOW_MEMBER is only queued, so the notice request and the label
                            // update proceed without waiting for each other.
                            queryNotice();
                            handler.sendEmptyMessage(SHOW_MEMBER);
                            break;
                        case "0":
                            // The login hint text is set for any status "0" answer, but it is
                            // shown only once login cannot be restored.
                            tvUnlogin.setText("请先登录，再租车！");
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            getMemberInfo();
                                        } else {
                                            isLoad = false;
                                            tvUnlogin.setVisibility(View.VISIBLE);
                                            handler.sendEmptyMessage(UPDATE_CONTROL_LOGIN);
                                        }
                                    }
                                });
                            } else {
                                isLoad = false;
                                tvUnlogin.setVisibility(View.VISIBLE);
                                handler.sendEmptyMessage(UPDATE_CONTROL_LOGIN);
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null location is ignored entirely, so the spinner stays until the next answer.
        if (aMapLocation != null) {
            // Error code 0 is success. The position and city code are persisted; the query centre
            // and myLatLng change only when a coordinate string differs; the client stops after
            // this one fix; and GET_CAR_INFO recentres the map and reloads bikes.
            if (aMapLocation.getErrorCode() == 0) {
                cityName = aMapLocation.getCityCode();
                editor.putString("latitude", aMapLocation.getLatitude() + "");
                editor.putString("longitude", aMapLocation.getLongitude() + "");
                editor.putString("cityName", cityName);
                editor.apply();
                // Comparing the same string forms that are stored keeps myLatLng unchanged when
                // the fix repeats the previous one. The bike reload below still runs.
                if (!longitude.equals(aMapLocation.getLongitude() + "") || !latitude.equals(aMapLocation.getLatitude() + "")) {
                    latitude = aMapLocation.getLatitude() + "";
                    longitude = aMapLocation.getLongitude() + "";
                    myLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                }
                Log.i("jj", aMapLocation.getAddress());
                // The same runnable is posted on both paths, so the spinner always disappears 1000
                // ms after any answer.
                handler.postDelayed(runnable, 1000);
                locationClient.stopLocation();
                handler.sendEmptyMessage(GET_CAR_INFO);
            } else {
                // On failure only the client is stopped and a generic toast is shown; the query
                // centre and markers stay as they were.
                handler.postDelayed(runnable, 1000);
                locationClient.stopLocation();
                String errorText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                ToastUtil.makeText(MainActivity.this, "网络定位失败，请开启网络和GPS并重试", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Logs the member out on the server. Status "1" clears every value written through editor,
     * opens the login screen and finishes this activity; status "0" shows the server message.
     */
    private void getOutLogin() {
        if (!NetUtil.isNetworkAvailable(this)) {
            ToastUtil.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/member/logout.json");
        DialogUtil.showProgress(this, "正在退出中");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                DialogUtil.dismissProgress();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    String msg = jsonObject.optString("msg");
                    switch (status) {
                        case "1":
                            // The stored token, member name, coordinates and city code all go with
                            // the clear, so the next start begins without them.
                            editor.clear().apply();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                            break;
                        case "0":
                            ToastUtil.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Any camera movement hides the bike panel. The selected marker keeps its highlighted icon
        // until another marker is tapped.
        infoCarLayout.setVisibility(View.GONE);
        btn_scan_list.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Settles are ignored while a marker is selected, and the first settle is ignored as well.
        // After that, the camera target becomes the query centre; for example, panning to (30.5,
        // 120.1) sends those values to getCarInfo.
        if (!ismarker) {
            if (!firstCamer) {
                firstCamer = true;
            } else {
                LatLng latLng = cameraPosition.target;
                latitude = latLng.latitude + "";
                longitude = latLng.longitude + "";
                getCarInfo();
            }
        }
    }

    /**
     * Left empty: fixes arrive through onLocationChanged instead of this source.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }

    @Override
    public void deactivate() {

    }

    /**
     * Fetches the active rent order. Status "1" keeps isRent true, copies custid from the order,
     * may show a countdown notice, and redraws the return zones with the renting hint. Status "0"
     * removes the zones. With a specific error code it tries quickLogin and retries on success;
     * otherwise the member is marked as not renting and the scan label is shown.
     */
    private void getRentInfo() {
        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/rent/getRentInfo.json");
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String s) {
                Log.e("租车信息", s);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(s);
                    switch (jsonObject.optString("status")) {
                        case "1":
                            isRent = true;
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONArray districts = result.optJSONArray("districts");
                            JSONObject order = result.optJSONObject("order");
                            String endtime = order.optString("endtime");
                            String servertime = result.optString("servertime");
                            custid = order.optString("custid");
                            String orderno = order.optString("orderno");
                            // The countdown is checked only when both times are present. The three
                            // elements of getCountdown are used as shown: [1] and [2] fill the
                            // hours and minutes of the message.
                            if (!endtime.equals("") && !servertime.equals("")) {
                                long[] time = TimeUtil.getCountdown(servertime, endtime);
                                // All three elements at zero counts as time up. The overtime
                                // notice from AppConfig is shown with literal backslash-n and
                                // backslash-t pairs turned into a newline and a tab, and it
                                // repeats until the user confirms.
                                if (time[0] == 0 && time[1] == 0 && time[2] == 0) {
                                    if (rentoverline == 0) {
                                        DialogUtil.showTitledConfirm("温馨提示", AppConfig.overtimeNotice.replace("\\n", "\n").replace("\\t", "\t"), MainActivity.this, new DialogUtil.NoticeCallBack() {
                                            @Override
                                            public void confirm() {
                                                rentoverline = 1;
                                            }

                                            @Override
                                            public void cancel() {
                                            }
                                        });
                                    }
                                } else {
                                    // Otherwise, when the first element is 0, a notice gives the
                                    // time left. For example, [0, 2, 15] reads as 2 hours 15
                                    // minutes, and it also repeats until confirmed. A non-zero
                                    // first element shows nothing.
                                    if (time[0] == 0 && time[1] >= 0 && time[2] >= 0) {
                                        if (rentorderno == 0) {
                                            String msg = "\t\t距离您长租结束还有" + time[1] + "小时" + time[2] + "分钟," + AppConfig.rentNotice.replace("\\n", "\n").replace("\\t", "\t");
                                            DialogUtil.showTitledConfirm("温馨提示", msg, MainActivity.this, new DialogUtil.NoticeCallBack() {
                                                @Override
                                                public void confirm() {
                                                    rentorderno = 1;
                                                }

                                                @Override
                                                public void cancel() {
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                                // Old zones are removed before the current ones are drawn, so
                                // repeat calls don't stack outlines on the map.
                                if (polygons != null) {
                                    for (int i = 0; i < polygons.size(); i++) {
                                        polygon = polygons.get(i);
                                        polygon.remove();
                                    }
                                }
                                if (polylines != null) {
                                    for (int i = 0; i < polylines.size(); i++) {
                                        polyline = polylines.get(i);
                                        polyline.remove();
                                    }
                                }
                                for (int i = 0; i < districts.length(); i++) {
                                    JSONArray array = districts.getJSONArray(i);
                                    ArrayList<LatLng> list = new ArrayList<LatLng>();
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject node = array.getJSONObject(j);
                                        LatLng latLng = new LatLng(node.optDouble("lat"), node.optDouble("lng"));
                                        list.add(latLng);
                                    }
                                    setPolyline(list);
                                }
                                tvUnlogin.setVisibility(View.VISIBLE);
                                tvUnlogin.setText("租车后地图(红色覆盖)区域为还车区域");

                            break;
                        case "0":
                            // The hint is hidden only when it is visible and credit is above 0.
                            if (tvUnlogin.getVisibility() == View.VISIBLE && credit > 0) {
                                tvUnlogin.setVisibility(View.GONE);
                            }
                            if (polygons != null) {
                                for (int i = 0; i < polygons.size(); i++) {
                                    polygon = polygons.get(i);
                                    polygon.remove();
                                }
                            }
                            if (polylines != null) {
                                for (int i = 0; i < polylines.size(); i++) {
                                    polyline = polylines.get(i);
                                    polyline.remove();
                                }
                            }

                            // For this error code the login label is shown first, then quickLogin
                            // is tried. Success calls getRentInfo again; failure keeps the login
                            // label and calls showLoad.
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                handler.sendEmptyMessage(UPDATE_CONTROL_LOGIN);
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (result) {
                                            getRentInfo();
                                        } else {
                                            handler.sendEmptyMessage(UPDATE_CONTROL_LOGIN);
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                // Any other "0" answer means no active rent.
                                isRent = false;
                                handler.sendEmptyMessage(UPDATE_CONTROL_SCAN);
                            }

                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the customer record for id, to get the deposit shown on the wallet screen and the
     * service phone. It runs on each member load. On a specific error code it tries quickLogin but
     * does not repeat this request; a failed login calls showLoad.
     */
    private void getCustomerInfo(String id) {
        if (!NetUtil.isNetworkAvailable(MainActivity.this) && !NetUtil.isNetworkAvailable(MainActivity.this)) {
            ToastUtil.makeText(MainActivity.this, "请连接网络", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams("https://app.bikeshare.example/android/appmember/open/getCustomer.json");
        params.addBodyParameter("custid", id);
        doHttp(params, new NetUtil.CallBack() {
            @Override
            public void onResponse(String result) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    String status = jsonObject.optString("status");
                    switch (status) {
                        case "1":
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            JSONObject customer = jsonResult.optJSONObject("customer");
                            getDepositMoney = customer.optDouble("deposit");
                            servicetel = customer.optString("servicetel");
                            break;
                        case "0":
                            if (jsonObject.optString("errorcode").equals("50001")) {
                                quickLogin(new QuickLoadCallBack() {
                                    @Override
                                    public void doSomeThing(Boolean result) {
                                        if (!result) {
                                            showLoad();
                                        }
                                    }
                                });
                            } else {
                                String msg = jsonObject.optString("msg");
                                ToastUtil.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a bottom sheet with four entries: help, service phone, guide and vehicle problem
     * report. Each entry dismisses the sheet, and for guests it shows a toast and opens login
     * instead.
     */
    public void showBottomDia() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_layout_mian, null);
        LinearLayout ll_user_problem = (LinearLayout) layout.findViewById(R.id.ll_user_problem);
        LinearLayout ll_user_kefu = (LinearLayout) layout.findViewById(R.id.ll_user_kefu);
        LinearLayout ll_user_info = (LinearLayout) layout.findViewById(R.id.ll_user_info);
        LinearLayout ll_user_car = (LinearLayout) layout.findViewById(R.id.ll_user_car);
        final Dialog dialog = builder.create();
        dialog.show();
        // The custom layout is placed on the dialog's window after show(), replacing the builder's
        // content. The window is then stretched to full width, pinned to the bottom and given its
        // animation style.
        dialog.getWindow().setContentView(layout);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.dlg_anim);


        ll_user_problem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isLoad) {
                    ToastUtil.makeText(MainActivity.this, "您尚未登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, HelpActivity.class));
                }
            }
        });
        ll_user_kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isLoad) {
                    ToastUtil.makeText(MainActivity.this, "您尚未登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    showServerPhoneDialog();
                }
            }
        });
        ll_user_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isLoad) {
                    ToastUtil.makeText(MainActivity.this, "您尚未登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, GuideActivity.class));
                }

            }
        });
        ll_user_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (!isLoad) {
                    ToastUtil.makeText(MainActivity.this, "您尚未登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, CarProblemActivity.class));
                }

            }
        });

    }

    ///透明状态栏
    private void customStatusBar() {
        // API 19 and later also get the translucent status flag. The tint manager then tints the
        // status and navigation bars with a fully transparent colour, since "#00000000" has alpha
        // 00.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        // enable navigation bar tint
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor("#00000000"));
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS and leaves every other window flag as it was: |=
     * adds the bit and &= ~bits removes it. It needs API 19, which customStatusBar checks before
     * calling it.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Shows servicetel in a centred dialog. Tapping the number opens the dialer prefilled with
     * "tel:" plus the number, without placing the call.
     */
    public void showServerPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        View layout = LayoutInflater.from(this).inflate(R.layout.server_phone_layout, null);
        final Button btn_sure = (Button) layout.findViewById(R.id.btn_sure);
        final TextView phone_list = (TextView) layout.findViewById(R.id.phone_list);
        phone_list.setText(servicetel);
        final Dialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setContentView(layout);
        // Touches outside the dialog don't close it; the confirm button does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        phone_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + servicetel));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }
}
