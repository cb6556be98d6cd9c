/*
 * Main screen for driving a height-adjustable desk bound to the logged-in account through an HTTP
 * backend, and for putting a new device on Wi-Fi with the Esptouch library. After a login check,
 * initDevice loads the bound device and starts polls on a shared two-thread executor: online state
 * every 5 s, height every second and malfunction every 60 s. A separate 5 s tick adds elapsed
 * seconds to the current sit or stand counter and uploads it. Each height reading goes through
 * MainHandler to modifyMode and setupTimerTask, which pick sit or stand around a height of 90,
 * save the mode to prefs and rebuild a reminder Timer. OkHttp callbacks run off the UI thread, so
 * every view change goes through runOnUiThread or mainHandler.
 */
package com.welnoria.deskup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.bean.DeviceHeightInfo;
import com.welnoria.deskup.bean.DeviceMalfunctionInfo;
import com.welnoria.deskup.bean.DeviceOnlineState;
import com.welnoria.deskup.bean.ErrorBean;
import com.welnoria.deskup.bean.SmartDevice;
import com.welnoria.deskup.network.LocalOkHttp;
import com.welnoria.deskup.utils.MyConstant;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of Message.what handled by MainHandler.handleMessage; each selects one branch of its
     * switch.
     */
    public static final int CHANGE_TIEMER_TASK = 1;
    public static final int JUDGE_MODE = 17;
    public static final int OBTAIN_DEVICE = 16;
    public static final int OBTAIN_HEIGHT = 6;
    public static final int OBTAIN_TIME = 4;
    public static final int SIT_TO_LONG = 3;
    public static final int STAND_TO_LONG = 2;
    public static final int UPDATE_CUR_DEV_HEIGHT = 5;
    /**
     * Static, and reassigned in every onCreate, so it always points at the handler of the newest
     * instance; because it is built on the main thread it runs its messages on the main looper.
     */
    public static MainHandler mainHandler;

    public Context mContext;
    public Resources res;

    private Button btnOneKeyConfig;
    private Button btnSetting;
    private Button btnDeskUp;
    private Button btnDeskDown;
    private Button btnMode1;
    private Button btnMode2;
    private Button btnMode3;
    private Button btnMode4;
    private TextView txCurDeviceHeight;
    private TextView txDeviceMalfunction;
    private ImageView ivDesk;

    private Spinner mSpinnerTaskCount;
    private Button btnConfig;
    private EditText etSsidPassword;
    private TextView txSsid;

    private ConstraintLayout clDesk;
    /**
     * One pool shared by every periodic poll below; two threads run the 1 s, 5 s and 60 s jobs,
     * and onDestroy's shutdownNow stops all of them together.
     */
    private ScheduledExecutorService mExecutor = new ScheduledThreadPoolExecutor(2);
    /**
     * Double-press-to-exit state for onBackPressed: whether a first press is pending, and when it
     * happened.
     */
    private boolean isFirstPress = false;
    private long firstPressTime;

    /**
     * Stays null until initDevice's response is parsed; CHANGE_TIEMER_TASK refuses to build
     * reminders while it is null.
     */
    private SmartDevice curDevice;
    private boolean devOnline;
    private String devStatus;

    /**
     * Mode codes stored in curMode and in prefs; curMode 0 means no mode has been picked yet, and
     * setupTimerTask sets it back to 0 whenever the height reads as 0.
     */
    private final int STAND_MODE = 0x11;
    private final int SIT_MODE = 0x12;
    private int curMode;
    /**
     * Rebuilt on each CHANGE_TIEMER_TASK, because a cancelled Timer cannot schedule again;
     * notifyTask is the task setTimerTask creates for the current mode.
     */
    private Timer mTimer;
    private TimerTask notifyTask;
    /**
     * Reminder intervals in milliseconds, read from prefs in CHANGE_TIEMER_TASK; the hour and
     * minute parts are added, so 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms.
     */
    long standHour;
    long standMin;
    long sitHour;
    long sitMin;
    /**
     * Whole seconds spent in each mode since the last upload; restoreUseTime adds to them and
     * setupTimerTask sends the current mode's counter, then resets it to 0.
     */
    int standCountTime;
    int sitCountTime;
    /**
     * Reference point for restoreUseTime; set when polling starts and moved forward on every call,
     * so each stretch of time is counted once.
     */
    public long startTime;
    /**
     * Last parsed desk height; 0 means no reading or a bad one, and sets the mode back to none.
     */
    private int curHeight = 0;

    /**
     * When true, the next STAND_TO_LONG or SIT_TO_LONG message is dropped instead of shown.
     */
    boolean isFirstStartTimer = true;
    /**
     * Makes sure initDevice sends its first CHANGE_TIEMER_TASK only once for this instance.
     */
    boolean isStartTimerTask = false;
    /**
     * Gates the 1 s height poll so only one height request is out at a time; cleared in both
     * callbacks.
     */
    private boolean isPosting = false;
    /**
     * Gates the 5 s online-state poll the same way; cleared on failure, on response and on
     * exception.
     */
    private boolean isExecutive = false;

    private EspWifiAdminSimple mWifiAdmin;
    /**
     * The Esptouch task calls this for each device it finds; the result is passed to
     * onEsptoucResultAddedPerform to bind that device.
     */
    private IEsptouchListener myListener = new IEsptouchListener() {

        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };


    /**
     * The listener can fire on a worker thread, so the binding request is started from the UI
     * thread. The found device's BSSID goes to keyConfig. After the error check, body "1"
     * refreshes the device button, while "0", "2" and "3" each show their own prompt. Any other
     * body shows nothing.
     */
    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String text = result.getBssid();
                showMessage("配网提示", "已成功获取设备号，即将开始绑定");
                // A failed request shows its IOException text; showMessage moves to the UI thread
                // by itself, so calling it from this callback thread works.
                LocalOkHttp.keyConfig(text).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(MyConstant.TAG, "onFailure: " + e.getMessage());
                        showMessage("提示", "绑定异常(" + e.getMessage() + ")");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An OkHttp body can be read only once, so the text is kept in body for all
                        // the checks below.
                        String body = response.body().string();
                        if (!showErrorWithStatus(body)) {
                            return;
                        }
                        if (body.equals("1")) {
                            // The success branch has to touch views through showBindDeviceInfo's
                            // callbacks, so it is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("提示", "配网成功，当前账户已绑定设备！");
                                    showBindDeviceInfo();
                                }
                            });
                        } else if (body.equals("0")) {
                            showMessage("提示", "绑定失败");
                        } else if (body.equals("2")) {
                            showMessage("提示", "设备不存在");
                        } else if (body.equals("3")) {
                            showMessage("提示", "设备已被其他账户绑定！");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        res = getResources();
        mainHandler = new MainHandler();

        mWifiAdmin = new EspWifiAdminSimple(this);
        initView();
        checkAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume so the config dialog shows the Wi-Fi the phone is joined to
        // now; null becomes an empty label.
        String ssid = mWifiAdmin.getWifiConnectedSsid();
        if (ssid != null) {
            txSsid.setText(ssid);
        } else {
            txSsid.setText("");
        }
        boolean isApSsidEmpty = TextUtils.isEmpty(ssid);
        // With no SSID (null or empty) the dialog's start button is disabled, so provisioning
        // cannot start without a network.
        btnConfig.setEnabled(!isApSsidEmpty);
    }

    /**
     * ArrayAdapter needs objects, so the resource's int[] is boxed into Integer[] first. Selection
     * 1 picks the second entry. At click time the selected position, not the shown integer, is
     * passed on as the result count, so the default gives a count of 1.
     */
    private void initSpinner() {
        int[] spinnerItemsValue = getResources().getIntArray(R.array.taskResultCount);
        int length = spinnerItemsValue.length;
        Integer[] spinnerItems = new Integer[length];
        for (int i = 0; i < length; i++)
            spinnerItems[i] = spinnerItemsValue[i];
        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
                android.R.layout.simple_list_item_1, spinnerItems);
        mSpinnerTaskCount.setAdapter(adapter);
        mSpinnerTaskCount.setSelection(1);
    }

    /**
     * Binds the main controls, builds the shared message dialog and the provisioning dialog, sizes
     * several views after layout, and connects the touch and click listeners.
     */
    private void initView() {
        btnOneKeyConfig = findViewById(R.id.btn_one_key_config);
        btnSetting = findViewById(R.id.btn_setting);
        btnDeskUp = findViewById(R.id.btn_desk_up);
        btnDeskDown = findViewById(R.id.btn_desk_down);

        btnMode1 = findViewById(R.id.btn_mode1);
        btnMode2 = findViewById(R.id.btn_mode2);
        btnMode3 = findViewById(R.id.btn_mode3);
        btnMode4 = findViewById(R.id.btn_mode4);

        txCurDeviceHeight = findViewById(R.id.tx_cur_height);
        txDeviceMalfunction = findViewById(R.id.tx_device_malfuncation);
        ivDesk = findViewById(R.id.iv_desk);
        clDesk = findViewById(R.id.cl_desk);

        // Asks at once whether the account's device is online, so the one-key button can show the
        // device name and lock itself before the first poll.
        showBindDeviceInfo();

        // This single dialog is reused by every showMessage call; a new message replaces the text
        // of one already open.
        dialog = new AlertDialog.Builder(mContext).create();
        // The provisioning widgets live in this inflated view, not in the activity layout, so they
        // are found through configView and kept as fields for onResume and onClick.
        final View configView = LayoutInflater.from(mContext).inflate(R.layout.dialog_key_config_layout, null);
        btnConfig = configView.findViewById(R.id.btn_dialog_config);
        etSsidPassword = configView.findViewById(R.id.et_config_password);
        txSsid = configView.findViewById(R.id.tx_config_ssid);
        mSpinnerTaskCount = configView.findViewById(R.id.sp_config_task_count);
        initSpinner();
        btnConfig.setOnClickListener(this);
        mConfigDialog = new AlertDialog.Builder(mContext).
                setView(configView).create();

        final LinearLayout linearLayout = findViewById(R.id.ll_model);
        final LinearLayout llMain = findViewById(R.id.ll_main);
        // Posted so it runs after layout, when getWidth is no longer 0. The four mode buttons
        // share the row minus 30 px; for a 1030 px row each becomes (1030 − 30) / 4 = 250 px
        // square.
        linearLayout.post(new Runnable() {
            @Override
            public void run() {
                //计算出模式按钮的尺寸
                int width = (linearLayout.getWidth() - 30) / 4;
                btnMode1.setWidth(width);
                btnMode1.setHeight(width);
                btnMode2.setWidth(width);
                btnMode2.setHeight(width);
                btnMode3.setWidth(width);
                btnMode3.setHeight(width);
                btnMode4.setWidth(width);
                btnMode4.setHeight(width);
                //计算出桌子尺寸
                int height = (int) (getWindow().getDecorView().getDisplay().getHeight() / 3.7);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) ivDesk.getLayoutParams();
                mlp.height = height;
                mlp.width = height;
                ivDesk.setLayoutParams(mlp);
            }
        });
        llMain.post(new Runnable() {
            @Override
            public void run() {
                //计算出升降控制按钮的尺寸
                int size = (int) (llMain.getHeight() / 4.5) - 20;
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) btnDeskUp.getLayoutParams();
                mlp.height = size;
                mlp.width = size;
                mlp.leftMargin = 20;
                mlp.bottomMargin = 20;
                btnDeskUp.setLayoutParams(mlp);
                mlp = (ViewGroup.MarginLayoutParams) btnDeskDown.getLayoutParams();
                mlp.height = size;
                mlp.width = size;
                mlp.rightMargin = 20;
                mlp.bottomMargin = 20;
                btnDeskDown.setLayoutParams(mlp);
            }
        });

        // Finger down sends one command and finger up sends a second one, the same release command
        // the down button uses. Returning false leaves the event unconsumed, so the button still
        // gets its usual pressed-state handling.
        btnDeskUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendCommand("st_fo_ov");
                        break;
                    case MotionEvent.ACTION_UP:
                        sendCommand("st_pa_ov");
                        break;
                }
                return false;
            }
        });

        // Same press and release pattern as the up button, with a different press command and the
        // shared release command.
        btnDeskDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendCommand("st_ba_ov");
                        break;
                    case MotionEvent.ACTION_UP:
                        sendCommand("st_pa_ov");
                        break;
                }
                return false;
            }
        });

        btnOneKeyConfig.setOnClickListener(this);
        btnSetting.setOnClickListener(this);

        btnMode1.setOnClickListener(this);
        btnMode2.setOnClickListener(this);
        btnMode3.setOnClickListener(this);
        btnMode4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read on every click; an empty string is passed along when no account number is saved.
        final String phoneNumber = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, "");
        switch (v.getId()) {
            case R.id.btn_one_key_config:
                // Asks the server whether this account already has a device. "1" shows a prompt to
                // unbind first, "0" opens the provisioning dialog on the main thread, and a
                // network failure is ignored.
                LocalOkHttp.judgeUserHasDev(phoneNumber).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String body = response.body().string();
                            if (!showErrorWithStatus(body)) {
                                return;
                            }
                            if (body.equals("1")) {
                                showMessage("提示", "当前账户已配对设备，请解除配对后继续执行操作");
                            } else if (body.equals("0")) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mConfigDialog.show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.btn_dialog_config:
                // The SSID comes from the label onResume filled, and the BSSID is read fresh from
                // the Wi-Fi manager.
                String apSsid = txSsid.getText().toString();
                String apPassword = etSsidPassword.getText().toString();
                String apBssid = mWifiAdmin.getWifiConnectedBssid();

                String taskResultCountStr = Integer
                        .toString(mSpinnerTaskCount.getSelectedItemPosition());
                Log.d(MyConstant.TAG, "mBtnConfirm is clicked, mEdtApSsid = " + apSsid);
                // Arguments are read by position in doInBackground: SSID, BSSID, password,
                // hidden-SSID flag (only "YES" counts as hidden), result count.
                new EsptouchAsyncTask3().execute(apSsid, apBssid, apPassword,
                        "NO", taskResultCountStr);
                break;
            case R.id.btn_setting:
                startActivity(new Intent(mContext, SettingActivity.class));
                break;
            // The four mode buttons each send their own command string through sendCommand's
            // warning check.
            case R.id.btn_mode1:
                sendCommand("st_p1_ov");
                break;
            case R.id.btn_mode2:
                sendCommand("st_p2_ov");
                break;
            case R.id.btn_mode3:
                sendCommand("st_p3_ov");
                break;
            case R.id.btn_mode4:
                sendCommand("st_p4_ov");
                break;
        }
        // Commits whatever edits are pending on the shared prefs editor; in the branches above,
        // none of them adds an edit.
        MyConstant.sEditor.commit();
    }

    /**
     * Without a saved logged-in flag it opens HomeActivity and starts no polling. Otherwise it
     * loads the device and sets the time reference, then every 5 s on the executor it adds elapsed
     * seconds to the current mode and uploads that counter. For example, 5 s spent standing makes
     * standCountTime 5, it is sent, and it goes back to 0.
     */
    private void checkAccount() {
        if (!MyConstant.sharePre.getBoolean(MyConstant.SP_ACCOUNT_STATUS, false)) {
            startActivity(new Intent(mContext, HomeActivity.class));
            return;
        }
        initDevice();
        startTime = System.currentTimeMillis();
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                restoreUseTime();
                setupTimerTask();
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Fetches the account's bound device and, based on it, decides which polls start. The
     * malfunction poll at the end is scheduled at once and does not wait for this response.
     */
    private void initDevice() {
        final String phoneNumber = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, "");
        Call call = LocalOkHttp.obtaincurAccountBindDevice(phoneNumber);
        callList.add(call);

        try {
            call.enqueue(new MyCallback() {
                @Override
                public void onResponse(Call callDevice, Response response) throws IOException {
                    try {
                        Gson gson = new Gson();
                        String body = response.body().string();
                        if (!showErrorWithStatus(body)) {
                            return;
                        }
                        // Gson returns null for an empty body, which leads to the no-device branch
                        // below.
                        curDevice = gson.fromJson(body, new TypeToken<SmartDevice>() {
                        }.getType());
                        if (curDevice != null) {
                            //定时获取当前设备在线状态
                            mExecutor.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (isExecutive) {
                                            return;
                                        }
                                        isExecutive = true;
                                        final Call call = LocalOkHttp.obtainDeviceOnlineState(phoneNumber);

                                        callList.add(call);
                                        call.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                isExecutive = false;
                                                Log.d(MyConstant.TAG, "onFailure: " + e.getMessage());
                                            }

                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                isExecutive = false;
                                                Gson gson = new Gson();
                                                String body = response.body().string();
                                                if (showErrorWithStatus(body)) {
                                                    DeviceOnlineState data = gson.fromJson(body, new TypeToken<DeviceOnlineState>() {
                                                    }.getType());

                                                    // ONLINE turns the controls back on only when the
                                                    // device status is "0". Any other answer, including
                                                    // a missing status, marks the device offline and
                                                    // disables them.
                                                    if (data != null && !TextUtils.isEmpty(data.getStatus()) && data.getStatus().equals("ONLINE")) {
                                                        devOnline = true;
                                                        if (curDevice.getDevice_status().equals("0")) {
                                                            switchButtonEnable(true);
                                                        }
                                                    } else {
                                                        devOnline = false;
                                                        switchButtonEnable(false);
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        isExecutive = false;
                                        e.printStackTrace();
                                    }
                                }
                            }, 0, 5, TimeUnit.SECONDS);

                            // Status "0" starts the reminder timer once and the 1 s height poll.
                            // Any other status shows a prompt, disables the controls and never
                            // starts the height poll.
                            if (curDevice.getDevice_status().equals("0")) {
                                if (!isStartTimerTask) {
                                    isStartTimerTask = true;
                                    mainHandler.obtainMessage(CHANGE_TIEMER_TASK).sendToTarget();
                                }
                                //每秒钟获取一次桌子的高度
                                mExecutor.scheduleAtFixedRate(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            obtainHeight();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 0, 1, TimeUnit.SECONDS);
                            } else {
                                showMessage("提示", "当前账户绑定设备已到期，续费后重启软件继续使用");
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        switchButtonEnable(false);
                                    }
                                });
                            }
                        } else {
                            // No bound device: a toast, and controls disabled on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "没有关联设备，无法获取高度", Toast.LENGTH_SHORT).show();
                                    switchButtonEnable(false);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Malfunction state is checked right away and then every minute for as long as the
        // executor lives.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    showDeviceMalfunction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    /**
     * Returns true when callers should go on reading the body, and false after showing a re-login
     * prompt. Bodies that do not parse as an ErrorBean (such as "1", which is not a JSON object),
     * empty bodies, and any status other than 1010 or 1011 all return true. {"status":1010} shows
     * its prompt and returns false.
     */
    public boolean showErrorWithStatus(String res) {
        Gson gson = new Gson();
        ErrorBean errorBean = null;
        try {
            errorBean = gson.fromJson(res, new TypeToken<ErrorBean>() {
            }.getType());
        } catch (Exception e) {
            return true;
        }
        if (errorBean == null || (errorBean.getStatus() != 1011 && errorBean.getStatus() != 1010)) {
            return true;
        }
        String message = "";
        if (errorBean != null) {
            switch (errorBean.getStatus()) {
                case 1010:
                    message = "用户错误，请重新登录！";
                    break;
                case 1011:
                    message = "用户登录凭证错误，请重新登录！";
                    break;
            }
        }
        if (!TextUtils.isEmpty(message)) {
            showMessage("提示", message);
        }
        return false;
    }

    /**
     * Polled every second. The isPosting gate drops a tick while the previous request is still
     * open. A valid reading updates curHeight, asks MainHandler to re-check the mode, and
     * refreshes the device button. An empty reading sets the height to 0 and unlocks the one-key
     * button.
     */
    private void obtainHeight() {
        if (isPosting) {
            return;
        }
        isPosting = true;
        final String phoneNumber = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, "");
        Call call = LocalOkHttp.obtainDevHeight(phoneNumber);
        call.enqueue(new MyCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isPosting = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                isPosting = false;
                Gson gson = new Gson();
                String body = response.body().string();
                if (!showErrorWithStatus(body)) {
                    return;
                }
                DeviceHeightInfo deviceHeightInfo;
                try {
                    deviceHeightInfo = gson.fromJson(body, new TypeToken<DeviceHeightInfo>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    deviceHeightInfo = null;
                }
                // An empty or non-object body counts as an empty height.
                final String height = deviceHeightInfo == null ? "" : deviceHeightInfo.getHeight();
                if (!TextUtils.isEmpty(height)) {
                    try {
                        // A body such as "87" gives 87, which modifyMode treats as sitting; text
                        // that is not a number shows a prompt and counts as 0.
                        curHeight = Integer.parseInt(height);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage("提示", "获取设备高度异常");
                        curHeight = 0;
                    }
                    mainHandler.obtainMessage(JUDGE_MODE).sendToTarget();
                    // Refreshes the device button at every valid reading, so it follows online
                    // changes about once per second.
                    showBindDeviceInfo();
                } else {
                    // Both this runnable and the message below are queued on the main looper in
                    // order, so the display update runs after curHeight has become 0.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            curHeight = 0;
                            btnOneKeyConfig.setText(getString(R.string.one_key_config));
                            btnOneKeyConfig.setEnabled(true);
                        }
                    });
                }
                //更新界面的高度数值
                mainHandler.obtainMessage(UPDATE_CUR_DEV_HEIGHT, curHeight).sendToTarget();
            }
        });
    }

    /**
     * Every press, release and mode click makes two requests. First the warning endpoint is asked,
     * and any message other than "0" is shown as an alert while the command is not sent. Only "0"
     * sends the command for this account. Network failures and parse errors are dropped without a
     * sign.
     */
    public void sendCommand(final String command) {
        final String phoneNumber = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, "");
        try {
            LocalOkHttp.obtainDeviceWarningInfo().enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String body = response.body().string();
                        if (!showErrorWithStatus(body)) {
                            return;
                        }

                        JSONObject jsonObject = new JSONObject(body);
                        String message = (String) jsonObject.get("message");
                        if (!message.equals("0")) {
                            showMessage("告警提示", message);
                        } else {
                            LocalOkHttp.sendCommand(phoneNumber, command).enqueue(new MyCallback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    try {
                                        String body = response.body().string();
                                        if (!showErrorWithStatus(body)) {
                                            return;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polled every minute. Status 1 shows the reason and disables the controls. Any other status
     * hides the notice and re-enables the controls, but only if the notice was visible, so a
     * device that never failed does not have its controls turned on from here.
     */
    public void showDeviceMalfunction() {
        final String phoneNumber = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, "");
        final Gson gson = new Gson();
        try {
            LocalOkHttp.getDeviceMalfunction(phoneNumber).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    final DeviceMalfunctionInfo deviceMalfunctionInfo;
                    try {
                        if (!showErrorWithStatus(body)) {
                            return;
                        }
                        deviceMalfunctionInfo = gson.fromJson(body, new TypeToken<DeviceMalfunctionInfo>() {
                        }.getType());
                        if (deviceMalfunctionInfo != null) {
                            if (deviceMalfunctionInfo.getStatus() == 1) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        txDeviceMalfunction.setVisibility(View.VISIBLE);
                                        txDeviceMalfunction.setText("设备故障，故障原因：" + deviceMalfunctionInfo.getMessage());
                                        switchButtonEnable(false);
                                    }
                                });
                            } else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (txDeviceMalfunction.getVisibility() == View.VISIBLE) {
                                            txDeviceMalfunction.setVisibility(View.GONE);
                                            switchButtonEnable(true);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. It swaps the
     * background drawables and enabled state of the up, down and four mode buttons. The one-key
     * and setting buttons are not touched.
     */
    public void switchButtonEnable(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnable) {
                    btnDeskDown.setBackgroundResource(R.drawable.down_selector);
                    btnDeskUp.setBackgroundResource(R.drawable.up_selector);
                    btnMode1.setBackgroundResource(R.drawable.rect_circle_corner_seletor);
                    btnMode2.setBackgroundResource(R.drawable.rect_circle_corner_seletor);
                    btnMode3.setBackgroundResource(R.drawable.rect_circle_corner_seletor);
                    btnMode4.setBackgroundResource(R.drawable.rect_circle_corner_seletor);
                } else {
                    btnDeskDown.setBackgroundResource(R.drawable.rotate_down);
                    btnDeskUp.setBackgroundResource(R.drawable.up_press);
                    btnMode1.setBackgroundResource(R.drawable.shape_round_rect_press);
                    btnMode2.setBackgroundResource(R.drawable.shape_round_rect_press);
                    btnMode3.setBackgroundResource(R.drawable.shape_round_rect_press);
                    btnMode4.setBackgroundResource(R.drawable.shape_round_rect_press);
                }
                btnDeskDown.setEnabled(isEnable);
                btnDeskUp.setEnabled(isEnable);
                btnMode1.setEnabled(isEnable);
                btnMode2.setEnabled(isEnable);
                btnMode3.setEnabled(isEnable);
                btnMode4.setEnabled(isEnable);
            }
        });
    }

    /**
     * When the device reports ONLINE, the one-key button shows the last four characters of its
     * device_aim and is disabled: "AB12CD34" shows "CD34", and a name of four or fewer characters
     * is shown whole. A failed request re-enables the button, and any other answer leaves it as it
     * is.
     */
    public void showBindDeviceInfo() {
        String phoneNumber = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, "");
        final Call call = LocalOkHttp.obtainDeviceOnlineState(phoneNumber);
        callList.add(call);
        try {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(MyConstant.TAG, "onFailure: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnOneKeyConfig.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        Gson gson = new Gson();
                        String body = response.body().string();
                        if (!showErrorWithStatus(body)) {
                            return;
                        }

                        final DeviceOnlineState data = gson.fromJson(body, new TypeToken<DeviceOnlineState>() {
                        }.getType());

                        if (data != null && !TextUtils.isEmpty(data.getStatus()) && data.getStatus().equals("ONLINE")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String deviceAim = data.getDevice_aim();
                                    String deviceName = null;
                                    if (deviceAim.length() > 4) {
                                        int length = deviceAim.length();
                                        deviceName = deviceAim.substring(length - 4, length);
                                    } else {
                                        deviceName = deviceAim;
                                    }
                                    btnOneKeyConfig.setText("设备：" + deviceName);
                                    btnOneKeyConfig.setEnabled(false);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call from callback threads; the shared dialog is changed only on the UI thread.
     */
    public void showMessage(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setTitle(title);
                dialog.setMessage(msg);
                dialog.show();
            }
        });
    }

    /**
     * Runs on the main thread for each valid height. With no mode yet it always runs
     * setupTimerTask. Otherwise it returns while the height stays in the current mode's band
     * (above 0 and below 90 for sit, 90 or more for stand), so only a band change runs it. For
     * example, height 95 while sitting switches to stand.
     */
    public void modifyMode() {
        if (curMode == 0) {
            //这说明是第一次赋值curMode
            setupTimerTask();
        } else {
            if (curHeight > 0 && curHeight < 90
                    && curMode == SIT_MODE) {
                return;
            }
            if (curHeight >= 90
                    && curMode == STAND_MODE) {
                return;
            }
            setupTimerTask();
        }
    }

    /**
     * 启动闹钟，记录时间
     */
    public void setupTimerTask() {
        // A height of 0 stops reminders and clears the mode; the switch below has no case for 0,
        // so nothing is uploaded either.
        if (curHeight == 0) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            curMode = 0;
        }
        // The mode is committed to prefs before the timer restart is posted, because setTimerTask
        // reads it back from prefs, maybe before this method ends on the executor thread.
        if (curHeight > 0 && curHeight < 90 && curMode != SIT_MODE) {
            curMode = SIT_MODE;
            MyConstant.sEditor.putInt(MyConstant.SP_CURRENT_MODE, curMode).commit();
            mainHandler.obtainMessage(CHANGE_TIEMER_TASK).sendToTarget();
        }
        if (curHeight >= 90 && curMode != STAND_MODE) {
            curMode = STAND_MODE;
            MyConstant.sEditor.putInt(MyConstant.SP_CURRENT_MODE, curMode).commit();
            mainHandler.obtainMessage(CHANGE_TIEMER_TASK).sendToTarget();
        }
        //将当前模式的计时数据上传到服务器
        switch (curMode) {
            case STAND_MODE:
                Log.d(MyConstant.TAG, "setupTimerTask: standCountTime  " + standCountTime);
                Call call = LocalOkHttp.submitTime(LocalOkHttp.STAND, standCountTime);
                callList.add(call);
                call.enqueue(new MyCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String body = response.body().string();
                            if (!showErrorWithStatus(body)) {
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                standCountTime = 0;
                break;
            case SIT_MODE:
                Call call2 = LocalOkHttp.submitTime(LocalOkHttp.SIT, sitCountTime);
                callList.add(call2);
                call2.enqueue(new MyCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String body = response.body().string();
                            if (!showErrorWithStatus(body)) {
                                return;
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                sitCountTime = 0;
                break;
        }
        // Flushes any edit still pending on the shared editor; the mode was already committed
        // above.
        MyConstant.sEditor.commit();

    }

    /**
     * Reads the mode back from prefs, not from the field, and overwrites curMode with it. It
     * returns the mode's interval in ms and builds a new notifyTask each time, because a TimerTask
     * can be scheduled only once. Mode 0, or both interval parts at 0, gives 0 and leaves
     * notifyTask as it was.
     */
    public long setTimerTask() {
        long timerTask = 0;
        curMode = MyConstant.sharePre.getInt(MyConstant.SP_CURRENT_MODE, 0);
        switch (curMode) {
            case STAND_MODE:
                timerTask = standHour + standMin;
                notifyTask = new TimerTask() {
                    @Override
                    public void run() {
                        mainHandler.obtainMessage(STAND_TO_LONG).sendToTarget();
                    }
                };
                break;
            case SIT_MODE:
                timerTask = sitHour + sitMin;
                notifyTask = new TimerTask() {
                    @Override
                    public void run() {
                        mainHandler.obtainMessage(SIT_TO_LONG).sendToTarget();
                    }
                };
                break;
        }
        return timerTask;
    }

    private void restoreUseTime() {
        //累计当前模式的使用时间（秒）
        long currentTimeMillis = System.currentTimeMillis();
        // Whole seconds since the last call; the part below one second is not carried over, so
        // 5,400 ms adds 5.
        long diffTime = (currentTimeMillis - startTime) / 1000;
        // With curMode 0 the elapsed time counts for neither mode, but the reference point still
        // moves forward.
        switch (curMode) {
            case STAND_MODE:
                standCountTime += diffTime;
                break;
            case SIT_MODE:
                sitCountTime += diffTime;
                break;
        }
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onBackPressed() {
        // A second press within 1500 ms of the first exits through finishAll, but only for a
        // logged-in account. A later press only clears the pending state, so it takes one more
        // press to show the toast again. Pressing at 0 s, 1 s gives exit; pressing at 0 s, 2 s,
        // 2.5 s shows the toast only at 0 s.
        boolean accountStatus = MyConstant.sharePre.getBoolean(MyConstant.SP_ACCOUNT_STATUS, false);
        if (!isFirstPress) {
            isFirstPress = true;
            firstPressTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        } else if (System.currentTimeMillis() - firstPressTime < 1500) {//当两次点击间隔小于1.5秒时
            if (accountStatus) {
                finishAll();
            }
        } else {
            isFirstPress = false;
        }
    }

    @Override
    protected void onPause() {
        // Closes the shared message dialog so it is not left open over the paused screen.
        dialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Adds the last stretch to the counters, closes the dialog, stops the reminder timer, and
        // stops every executor poll, interrupting any that are running.
        restoreUseTime();
        dialog.cancel();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Created in initView and shared by showMessage, onPause and onDestroy.
     */
    private AlertDialog dialog;

    /**
     * Provisioning dialog built around the inflated config view; it is closed after a successful
     * provisioning run.
     */
    private AlertDialog mConfigDialog;

    /**
     * Runs one provisioning attempt in the background behind a modal progress dialog. The found
     * devices are bound through myListener, not here. mLock makes task creation in doInBackground
     * and the interrupt from the cancel listener exclude each other, so a cancel during setup
     * waits until there is a task to interrupt.
     */
    private class EsptouchAsyncTask3 extends AsyncTask<String, Void, List<IEsptouchResult>> {

        private IEsptouchTask mEsptouchTask;
        private ProgressDialog mProgressDialog;
        private final Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("正在配网过程中请稍等...");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    synchronized (mLock) {
                        Log.i(MyConstant.TAG, "progress dialog is canceled");
                        if (mEsptouchTask != null) {
                            mEsptouchTask.interrupt();
                        }
                    }
                }
            });
            // A disabled placeholder button while the task runs; onPostExecute turns it on and
            // relabels it.
            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "请等候...",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            mProgressDialog.show();
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        @Override
        protected List<IEsptouchResult> doInBackground(String... params) {
            // Parsing and task creation happen under mLock, but executeForResults is called
            // outside it, so a cancel can take the lock and interrupt the blocking call.
            int taskResultCount = -1;
            synchronized (mLock) {
                String apSsid = mWifiAdmin.getWifiConnectedSsidAscii(params[0]);
                String apBssid = params[1];
                String apPassword = params[2];
                String isSsidHiddenStr = params[3];
                String taskResultCountStr = params[4];
                boolean isSsidHidden = false;
                if (isSsidHiddenStr.equals("YES")) {
                    isSsidHidden = true;
                }
                taskResultCount = Integer.parseInt(taskResultCountStr);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden, mContext);
                mEsptouchTask.setEsptouchListener(myListener);
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("Confirm");
            // Only the first result decides what happens: a cancelled first result does nothing
            // more, a successful one builds a summary of at most five entries and closes the
            // config dialog, and anything else shows a failure prompt.
            IEsptouchResult firstResult = result.get(0);
            // check whether the task is cancelled and no results received
            if (!firstResult.isCancelled()) {
                int count = 0;
                // max results to be displayed, if it is more than maxDisplayCount,
                // just show the count of redundant ones
                final int maxDisplayCount = 5;
                // the task received some results including cancelled while
                // executing before receiving enough results
                if (firstResult.isSuc()) {
                    StringBuilder sb = new StringBuilder();
                    for (IEsptouchResult resultInList : result) {
                        sb.append("Esptouch success, bssid = "
                                + resultInList.getBssid()
                                + ",InetAddress = "
                                + resultInList.getInetAddress()
                                .getHostAddress() + "\n");
                        count++;
                        if (count >= maxDisplayCount) {
                            break;
                        }
                    }
                    if (count < result.size()) {
                        sb.append("\nthere's " + (result.size() - count)
                                + " more result(s) without showing\n");
                    }
                    mConfigDialog.cancel();
                } else {
                    showMessage("配网提示", "配网失败");
                }
                mProgressDialog.cancel();
            }
        }
    }

    /**
     * Built in onCreate on the main thread, so every message runs there, and view updates and the
     * reminder-timer rebuild can be triggered from background callbacks.
     */
    public class MainHandler extends Handler {
        Date date = new Date(System.currentTimeMillis());

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Rebuilds the reminder timer. Intervals are reloaded from prefs each time, so
                // changed settings apply at the next rebuild, and a zero interval leaves no timer
                // running.
                case CHANGE_TIEMER_TASK:
                    if (curDevice == null) {
                        Toast.makeText(mContext, "没有设备绑定，无法设置通知", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    //重置计时器任务
                    mTimer = new Timer();
                    standHour = MyConstant.sharePre.getInt(MyConstant.SP_STAND_NOTIFY_HOUR, 0) * 60 * 60 * 1000;
                    standMin = MyConstant.sharePre.getInt(MyConstant.SP_STAND_NOTIFY_MINUTE, 0) * 60 * 1000;
                    sitHour = MyConstant.sharePre.getInt(MyConstant.SP_SIT_NOTIFY_HOUR, 0) * 60 * 60 * 1000;
                    sitMin = MyConstant.sharePre.getInt(MyConstant.SP_SIT_NOTIFY_MINUTE, 0) * 60 * 1000;
                    long timer = setTimerTask();
                    if (timer == 0) {
                        return;
                    }
                    Log.d(MyConstant.TAG, "handleMessage: timertask" + timer);
                    // Fires immediately and then every `timer` ms. The immediate tick is dropped
                    // by isFirstStartTimer.
                    // Arms the swallow of the immediate first reminder tick after this reset.
                    isFirstStartTimer = true;
                    mTimer.schedule(notifyTask, 0, timer);
                    break;
                case OBTAIN_TIME:
                    //累计当前模式的使用时间
                    restoreUseTime();
                    break;
                case UPDATE_CUR_DEV_HEIGHT:
                    // Reads the field rather than msg.obj; anything not above 0 is shown as "0".
                    if (curHeight > 0) {
                        txCurDeviceHeight.setText(curHeight + "");
                    } else {
                        txCurDeviceHeight.setText("0");
                    }
                    break;
                case STAND_TO_LONG:
                    // Timer.schedule with delay 0 fires at once, and that first tick is dropped
                    // here, so the first reminder arrives one full interval after the reset.
                    if (isFirstStartTimer) {
                        isFirstStartTimer = false;
                        return;
                    }
                    showMessage("温馨提示", "站了这么久，坐下来休息一下吧");
                    break;
                case SIT_TO_LONG:
                    if (isFirstStartTimer) {
                        isFirstStartTimer = false;
                        return;
                    }
                    showMessage("温馨提示", "坐了这么久，站起来活动活动吧");
                    break;
                case OBTAIN_HEIGHT:
                    // A destroyed screen has shut its executor; a new one reads the device itself.
                    if (!isDestroyed()) initDevice();
                    break;
                case OBTAIN_DEVICE:
                    // msg.obj is turned into the account string with String.valueOf; the response
                    // only goes through the error check and is not stored.
                    final String userAccount = String.valueOf(msg.obj);
                    Call call = LocalOkHttp.obtaincurAccountBindDevice(userAccount);
                    callList.add(call);
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                String body = response.body().string();
                                if (!showErrorWithStatus(body)) {
                                    return;
                                }

                            } catch (Exception e) {
                            }
                        }
                    });
                    break;
                // Sent by obtainHeight after each valid height, so the mode check runs on the main
                // thread.
                case JUDGE_MODE:
                    modifyMode();
                    break;
            }
        }
    }
}
