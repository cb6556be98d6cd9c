/*
 * Resets a forgotten password in two asynchronous steps: a security code is requested for the
 * typed phone number through LocalOkHttp.sendSecurityCode, then the phone, code and new password
 * go to LocalOkHttp.resetPassword. Each returned Call is kept in BaseActivity's callList before it
 * is queued with a MyCallback. The reset reply body is a bare integer that is turned into a
 * message on BaseActivity's handler, and that handler shows the result.
 */
package com.welnoria.deskup;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.network.LocalOkHttp;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Sets a new password for a phone number with a security code sent to that phone. The results go
 * through BaseActivity's handler: success closes the screen.
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private EditText etPhone, etCode, etNewPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.forget_pwd_tool_bar);
        etPhone = findViewById(R.id.et_forget_phone);
        etCode = findViewById(R.id.et_forget_code);
        etNewPwd = findViewById(R.id.et_forget_new_pwd);
        findViewById(R.id.tx_forget_send_code).setOnClickListener(this);
        findViewById(R.id.btn_forget_reset).setOnClickListener(this);

        toolbar.setTitle("忘记密码");
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes only this screen; other items fall through to the base handling.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The phone is read once for both buttons, so the reset request uses whatever is in the
        // phone field at the moment of the click.
        String phone = etPhone.getText().toString();
        switch (v.getId()) {
            case R.id.tx_forget_send_code:
                // An empty phone stops the code request with a toast; the reset branch has no such
                // check.
                if (phone.isEmpty()) {
                    Toast.makeText(mContext, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                Call codeCall = LocalOkHttp.sendSecurityCode(phone);
                // A null Call from LocalOkHttp ends the click silently, with no toast and nothing
                // queued.
                if (codeCall == null)
                    return;
                callList.add(codeCall);
                codeCall.enqueue(new MyCallback());
                // This toast appears as soon as the request is queued, before any reply arrives.
                Toast.makeText(mContext, "已发送", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_forget_reset:
                Call call = LocalOkHttp.resetPassword(phone, etCode.getText().toString(), etNewPwd.getText().toString());
                if (call == null)
                    return;
                callList.add(call);
                // The anonymous MyCallback overrides only onResponse, so other callbacks keep
                // MyCallback's behaviour.
                call.enqueue(new MyCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // server result codes mapped to handler messages
                            int result = Integer.parseInt(response.body().string());
                            // CODE_PAST_DUE is both the server code it is compared with and the
                            // message sent. Any other integer sends no message, so the screen
                            // stays as it is.
                            if (result == 180018)
                                handler.obtainMessage(MODIFY_PWD_SUCCESS).sendToTarget();
                            else if (result == CODE_PAST_DUE)
                                handler.obtainMessage(CODE_PAST_DUE).sendToTarget();
                            else if (result == 160016)
                                handler.obtainMessage(MODIFY_PWD_ERROR).sendToTarget();
                        } catch (NumberFormatException e) {
                            // A body that is not an integer is only logged; no message reaches the
                            // handler.
                            e.printStackTrace();
                        }
                    }
                });
                break;
        }
    }
}
