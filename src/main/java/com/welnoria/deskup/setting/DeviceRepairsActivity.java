/*
 * Shows the repair status of the account's bound device and lets the user submit a repair
 * description for it. initData fetches the device, and on success puts its name in a list and
 * posts UPDATE_SPINNER to install the spinner adapter. Selecting a spinner item requests the
 * repair status, which onHandle receives as REPAIRS_TYPE. The post button sends the description
 * for mDevice once a device is known. Every server body first passes through showErrorWithStatus,
 * and a false result closes the screen.
 */
package com.welnoria.deskup.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.bean.DeviceRepairsInfo;
import com.welnoria.deskup.bean.ErrorBean;
import com.welnoria.deskup.bean.SmartDevice;
import com.welnoria.deskup.network.LocalOkHttp;
import com.welnoria.deskup.utils.MyConstant;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class DeviceRepairsActivity extends BaseActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private TextView txDeviceRepairsStatus;
    private EditText etDeviceRepairsInfo;
    private Button btnPostRepairs;
    private Spinner deviceSpinner;
    private List<DeviceRepairsInfo> repairsInfos;
    private List<String> deviceNameList;
    /**
     * Screen-local what codes. They share onHandle with the inherited DEVICE_REPAIRS_POST_SUCCESS
     * and with the numeric replies of the repair post, which are also used as what codes.
     */
    private final int REPAIRS_TYPE = 1001;
    private final int UPDATE_SPINNER = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_repairs);
        initView();
        initData();
    }

    private void initData() {
        deviceNameList = new ArrayList<>();
        Call curAccountBindDevice = LocalOkHttp
                .obtaincurAccountBindDevice(MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""));
        callList.add(curAccountBindDevice);
        curAccountBindDevice.enqueue(new MyCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();

                String body = response.body().string();
                if (showErrorWithStatus(body)){
                    // mDevice is assigned before any message is posted, so onHandle and the
                    // spinner listener see the new value.
                    mDevice = gson.fromJson(body, new TypeToken<SmartDevice>(){}.getType());

                    handler.obtainMessage().sendToTarget();
                    // Without a device, no UPDATE_SPINNER is posted, so the spinner gets no
                    // adapter and no item to select.
                    if (mDevice == null){
                        deviceNameList.clear();
                        deviceNameList.add("暂无设备");
                    }else {
                        deviceNameList.clear();
                        deviceNameList.add(mDevice.getDevice_name());
                        handler.obtainMessage(UPDATE_SPINNER).sendToTarget();

                    }
                }else {
                    finish();

                }

            }
        });
    }

    private void initView() {
        toolbar = findViewById(R.id.device_repairs_tool_bar);
        deviceSpinner = findViewById(R.id.sp_device_list);
        txDeviceRepairsStatus = findViewById(R.id.tx_device_repairs_status);
        etDeviceRepairsInfo = findViewById(R.id.et_device_repairs_info);
        btnPostRepairs = findViewById(R.id.btn_post_device_repairs);
        repairsInfos = new ArrayList<>();
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Holds the latest status request; every selection replaces it with a new call.
            private Call itemCall;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection is only possible after UPDATE_SPINNER has installed the adapter. That
                // message is posted only when mDevice is non-null.
                itemCall = LocalOkHttp
                        .obtainDeviceReapirsStatus(mDevice.getDevice_aim());
                callList.add(itemCall);
                itemCall.enqueue(new MyCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Gson gson = new Gson();

                        String body = response.body().string();
                        if (showErrorWithStatus(body)){
                            DeviceRepairsInfo info = gson.fromJson(body, DeviceRepairsInfo.class);
                            call.cancel();
                            // The parsed info travels in obj, and the REPAIRS_TYPE case casts it
                            // back to DeviceRepairsInfo.
                            handler.obtainMessage(REPAIRS_TYPE,info).sendToTarget();
                        }else {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        btnPostRepairs.setOnClickListener(this);


        toolbar.setTitle("设备报修");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    protected void onHandle(Message msg) {
        switch (msg.what){
            case REPAIRS_TYPE://报修状态
                DeviceRepairsInfo repairs = (DeviceRepairsInfo) msg.obj;
                // re_status is a numeric string: 0 means no report, 1 an unhandled report (red)
                // and 2 a handled one (green). Other values leave the label alone, and case 0
                // keeps any colour an earlier status set.
                int status = Integer.parseInt(repairs.getRe_status());
                switch (status){
                    case 0://未收到报修信息
                        txDeviceRepairsStatus.setText("暂无报修信息");
                        break;
                    case 1://未处理
                        txDeviceRepairsStatus.setTextColor(Color.RED);
                        txDeviceRepairsStatus.setText("报修信息未处理");
                        break;
                    case 2://处理完毕
                        txDeviceRepairsStatus.setTextColor(Color.GREEN);
                        txDeviceRepairsStatus.setText("报修信息已处理");
                        break;
                }
                break;
            case UPDATE_SPINNER://更新spinner
                deviceSpinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, deviceNameList));
                break;
            // Reached when the repair post's reply parses to this code. Clearing the field readies
            // it for another report.
            case DEVICE_REPAIRS_POST_SUCCESS:
                etDeviceRepairsInfo.setText("");
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_post_device_repairs://发送报修信息
                String repairsInfo = etDeviceRepairsInfo.getText().toString();
                // length counts chars, so a 9-character description is rejected with a toast and a
                // 10-character one goes on.
                if (repairsInfo.length() < 10){
                    //不能少于10个字的问题描述
                    Toast.makeText(mContext, "请输入不少于10个字的问题描述！", Toast.LENGTH_SHORT).show();
                }else {
                    // No device is known before the device request answers, or when the account
                    // has none.
                    if (mDevice != null){
                        // Only exceptions thrown while building or enqueuing the call land in the
                        // catch block. It runs on the main thread, so its toast is shown directly.
                        try {
                            Call postDeviceRepairsInfo = LocalOkHttp
                                    .postDeviceRepairsInfo(mDevice != null ? mDevice.getDevice_aim() : "", repairsInfo);
                            postDeviceRepairsInfo.enqueue(new MyCallback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    Gson gson = new Gson();
                                    String body = response.body().string();
                                    if (showErrorWithStatus(body)){
                                        // A bare integer becomes the message what, so onHandle
                                        // reacts only to codes it has a case for. Any other body
                                        // counts as a failed upload.
                                        int jsonStatusType;
                                        try {
                                            jsonStatusType = Integer.parseInt(body);
                                        } catch (NumberFormatException e) {
                                            jsonStatusType = DEVICE_REPAIRS_INFO_EMPTY;
                                        }
                                        // Example: body "7" posts what 7, while body "ok" posts
                                        // DEVICE_REPAIRS_INFO_EMPTY.
                                        handler.obtainMessage(jsonStatusType).sendToTarget();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Toast.makeText(mContext, "报修失败！", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }

                    }else {
                        Toast.makeText(mContext, "当前账户无绑定设备！", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
        }
    }

    /**
     * Returns true for status 0 and false for any other status. Statuses 1010 and 1011 also post a
     * re-login toast to the main thread. Any exception during parsing is caught and returns true,
     * including the null pointer from an empty body and Gson's failure on a bare integer. Example:
     * the repair post's reply "1" cannot parse as an object, so it returns true and reaches the
     * integer parse in onClick.
     */
    public boolean showErrorWithStatus(String body) {
        String tips = "";
        Gson gson = new Gson();
        try {
            ErrorBean errorBean = gson.fromJson(body, new TypeToken<ErrorBean>(){}.getType());

            if (errorBean.getStatus() == 0){
                Log.d("tag", "showErrorWithStatus: "+errorBean.getStatus());

                return true;
            }
            switch (errorBean.getStatus()){

                case 1010:
                    tips = "用户错误，请重新登录！";
                    break;
                case 1011:
                    tips = "用户登录凭证错误，请重新登录！";
                    break;
            }

            if (!TextUtils.isEmpty(tips)){
                final String finalContent = tips;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, finalContent, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        } catch (Exception e) {
            Log.d("tag", "showErrorWithStatus: "+e.getMessage());
            return true;
        }

    }
}
