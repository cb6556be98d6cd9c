/*
 * Serves as a settings menu. Each of six rows opens one screen through an explicit Intent. The
 * logout row first writes the account status flag as false and commits it, then calls
 * BaseActivity's finishAll and starts HomeActivity. Every launch goes through the single
 * startActivity call at the end of onClick.
 */
package com.welnoria.deskup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.setting.DeviceExpireActivity;
import com.welnoria.deskup.setting.DeviceRepairsActivity;
import com.welnoria.deskup.setting.NotifyActivity;
import com.welnoria.deskup.setting.PersonInfoActivity;
import com.welnoria.deskup.setting.TimePlanActivity;
import com.welnoria.deskup.utils.MyConstant;

/**
 * Settings menu. Each row opens one settings screen; the last one logs out and goes back to the
 * login screen.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.setting_tool_bar);
        findViewById(R.id.setting_person_info).setOnClickListener(this);
        findViewById(R.id.setting_notify).setOnClickListener(this);
        findViewById(R.id.setting_time_plan).setOnClickListener(this);
        findViewById(R.id.setting_device_expire).setOnClickListener(this);
        findViewById(R.id.setting_device_repairs).setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);

        toolbar.setTitle("设置");
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item closes the screen; every item still goes to the base implementation.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Stays null for a view id that none of the cases match, and then nothing is started.
        Intent i = null;
        switch (v.getId()) {
            case R.id.setting_person_info:
                i = new Intent(mContext, PersonInfoActivity.class);
                break;
            case R.id.setting_notify:
                i = new Intent(mContext, NotifyActivity.class);
                break;
            case R.id.setting_time_plan:
                i = new Intent(mContext, TimePlanActivity.class);
                break;
            case R.id.setting_device_expire:
                i = new Intent(mContext, DeviceExpireActivity.class);
                break;
            case R.id.setting_device_repairs:
                i = new Intent(mContext, DeviceRepairsActivity.class);
                break;
            case R.id.setting_logout:
                // commit writes the flag synchronously, so it is stored before the other screens
                // close and before the login screen starts. A later start of the main screen
                // therefore reads the account as logged out.
                MyConstant.sEditor.putBoolean(MyConstant.SP_ACCOUNT_STATUS, false);
                MyConstant.sEditor.commit();
                // finishAll runs before the login Intent is built, and the activity is started by
                // this instance after the call.
                finishAll();
                i = new Intent(mContext, HomeActivity.class);
                break;
        }

        // Every matched row, logout included, reaches this single launch point.
        if (i != null)
            startActivity(i);
    }
}
