/*
 * Shows the expiry date, identifier, status and mode of the device bound to the current account,
 * as fetched from the server. initData enqueues the request, and its worker-thread callback vets
 * the body with showErrorWithStatus. It then parses the body into the inherited mDevice and posts
 * an empty message. onHandle then fills the spinner, and selecting the spinner's item makes
 * changeDeviceContent store the device identifier in preferences and fill the text views through
 * judgeDeviceInfo. The refresh button repeats initData, which starts a fresh name list.
 */
package com.welnoria.deskup.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseActivity;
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
import okhttp3.Callback;
import okhttp3.Response;

public class DeviceExpireActivity extends BaseActivity{

    private Toolbar toolbar;
    private TextView txDeviceExpire,txDeviceId,txDeviceStatus,txDeviceType;
    private Spinner spinner;
    private Button btnFlush;
    /**
     * Entries for the spinner. initData replaces this list on every call, and onHandle appends one
     * name per successful response.
     */
    private List<String> deviceNameList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_expire);
        initView();
        initData();
    }

    private void initView() {
        toolbar = findViewById(R.id.device_time_tool_bar);
        spinner = findViewById(R.id.sp_device_expire);
        txDeviceExpire = findViewById(R.id.tx_device_expire_time);
        txDeviceId = findViewById(R.id.tx_device_unique_identify);
        txDeviceStatus = findViewById(R.id.tx_device_status);
        txDeviceType = findViewById(R.id.tx_device_type);
        btnFlush = findViewById(R.id.btn_device_reauthorization);
        //刷新点击按钮，刷新界面
        btnFlush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initData();
            }
        });
        // Setting an adapter gives the spinner a selection at position 0, which fires
        // onItemSelected and so performs the first fill of the detail views.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position is passed along, but changeDeviceContent ignores it and always shows
                // mDevice, the single fetched device.
                changeDeviceContent(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        toolbar.setTitle("设备锁死日期");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    private void initData() {
        deviceNameList = new ArrayList<>();
        Call curAccountBindDevice = LocalOkHttp
                .obtaincurAccountBindDevice(MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""));
        // With no Call to enqueue, the screen keeps whatever it already shows.
        if (curAccountBindDevice == null){
            return;
        }else {
            callList.add(curAccountBindDevice);
        }
        curAccountBindDevice.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    String body = response.body().string();
                    // A true result means the body carries no error status, so the same text is
                    // parsed as the device. A false result closes the screen, after a re-login
                    // toast when the status calls for one.
                    if (showErrorWithStatus(body)){
                        Gson gson = new Gson();
                        mDevice = gson.fromJson(body,
                                new TypeToken<SmartDevice>(){}.getType());

                        // Views are not touched on this worker thread. The empty message hands
                        // over to onHandle, which checks mDevice itself.
                        handler.obtainMessage().sendToTarget();
                    }else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    protected void onHandle(Message msg) {

        // onHandle ignores msg.what, so every message is treated as the end of a fetch. A null
        // mDevice means the account has no bound device.
        if (mDevice == null){
            Toast.makeText(mContext, "暂无设备", Toast.LENGTH_SHORT).show();

        }else {
            deviceNameList.add(mDevice.getDevice_name());
            spinner.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, deviceNameList));

        }

    }


    /**
     * The selected identifier is saved with commit, which writes synchronously, so a later read of
     * SP_CURRENT_SELECTED_DEVICE sees it at once.
     */
    public void changeDeviceContent(int position) {
        SmartDevice device = this.mDevice;
        //保存当前选择的设备标识号
        MyConstant.sEditor.putString(MyConstant.SP_CURRENT_SELECTED_DEVICE,device.getDevice_aim());
        MyConstant.sEditor.commit();
        txDeviceExpire.setText(device.getDeadlinetime());
        txDeviceId.setText(device.getDevice_aim());
        int status = 0;
        int type = 0;
        if (device != null){
            // Status and type arrive as numeric strings, and a non-numeric value throws
            // NumberFormatException here.
            status = Integer.parseInt(device.getDevice_status());
            type = Integer.parseInt(device.getDevice_type());
            judgeDeviceInfo(device,status,type);
        }




    }

    /**
     * Type 1 (personal) shows the expiry as unlimited and sets a status only for 0 (green) and 2
     * (yellow). Type 2 (centralized) colours status 0 green, 1 red and 2 yellow. Any other type
     * keeps the texts changeDeviceContent set, and a status of 1 under type 1 leaves the status
     * label unchanged.
     */
    public void judgeDeviceInfo(SmartDevice device, int status, int type) {
        if (type == 1){
            //个人模式
            txDeviceType.setText("个人模式");
            txDeviceExpire.setText("无限制");
            switch (status){
                case 0://可使用
                    txDeviceStatus.setTextColor(Color.GREEN);
                    txDeviceStatus.setText("可使用");
                    break;
                case 2://有故障
                    txDeviceStatus.setTextColor(Color.YELLOW);
                    txDeviceStatus.setText("有故障");
                case 1://已锁死
                    break;
            }
        }else if (type == 2){
            //集中模式
            txDeviceType.setText("集中模式");
            if (TextUtils.isEmpty(device.getDeadlinetime())){
                txDeviceExpire.setText(device.getDeadlinetime());
            }
            switch (status){
                case 0://可使用
                    txDeviceStatus.setTextColor(Color.GREEN);
                    txDeviceStatus.setText("可使用");
                    break;
                case 1://已锁死
                    txDeviceStatus.setTextColor(Color.RED);
                    txDeviceStatus.setText("已锁死");
                    break;
                case 2://有故障
                    txDeviceStatus.setTextColor(Color.YELLOW);
                    txDeviceStatus.setText("有故障");
                    break;
            }

        }
    }

    /**
     * Returns true for status 0 and for an empty body (no device). For 1010 and 1011 a re-login
     * toast is posted. Any other non-zero status returns false with no message.
     */
    public boolean showErrorWithStatus(String body) {
        String tips = "";
        Gson gson = new Gson();
        ErrorBean errorBean = gson.fromJson(body, new TypeToken<ErrorBean>(){}.getType());
        if (errorBean == null || errorBean.getStatus() == 0){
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
            // This method is called from OkHttp callbacks off the main thread, so the toast is
            // posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, finalContent, Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Reached for every non-zero status, whether or not a toast was posted.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
