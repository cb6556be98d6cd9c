/*
 * Personal-info menu with two SettingOption rows. One opens the password-change screen and the
 * other opens the device-authorization screen. The toolbar home button closes this screen.
 */
package com.welnoria.deskup.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.widget.SettingOption;

public class PersonInfoActivity extends BaseActivity implements View.OnClickListener {

    private SettingOption btnModifyPwd;
    private SettingOption btnAuthorization;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_info);

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.person_info_tool_bar);
        btnModifyPwd = findViewById(R.id.person_modify_pwd);
        btnAuthorization = findViewById(R.id.person_device_authorization);

         // Both rows share this activity as their listener, and onClick tells them apart by view
         // id.
         btnModifyPwd.setOnClickListener(this);
         btnAuthorization.setOnClickListener(this);

        toolbar.setTitle("个人信息");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The Intent stays null for any other view id, so only the two known rows start an
        // activity.
        Intent i = null;
        switch (v.getId()) {
            case R.id.person_modify_pwd:
                i = new Intent(mContext, ModifyPwdActivity.class);
                break;
            case R.id.person_device_authorization:
                i = new Intent(mContext, AuthorizationActivity.class);
                break;
        }

        if (i != null)
            startActivity(i);
    }
}
