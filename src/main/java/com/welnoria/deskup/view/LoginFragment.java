/*
 * Runs the login screen: a shared TextWatcher enables the login button only when both fields are
 * long enough, and a click sends the request from LocalOkHttp.loginAccount. The reply is parsed
 * into a LoginBean; status 1 stores phone, uid and token in MyConstant's preferences and opens
 * MainActivity, and every parsed status is sent to fragHandler. The register link asks
 * HomeActivity.uiHandler to switch screens, and the pending call is kept so onDestroy can cancel
 * it.
 */
package com.welnoria.deskup.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnoria.deskup.ForgetPwdActivity;
import com.welnoria.deskup.HomeActivity;
import com.welnoria.deskup.MainActivity;
import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseFragment;
import com.welnoria.deskup.bean.LoginBean;
import com.welnoria.deskup.network.LocalOkHttp;
import com.welnoria.deskup.utils.MyConstant;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginFragment extends BaseFragment {

    /**
     * Only the latest call is held; a second click replaces it, so onDestroy cancels only that
     * one.
     */
    private Call call;                      //为了能在onDestroy中及时取消网络请求，此处定义
    private TextView txForgetPwd;
    private TextView txRegister;
    private Button btnLogin;
    private EditText etUser;
    private EditText etPwd;


    @Override
    protected int setContentView() {
        return R.layout.fragment_login;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }


    private void initView(){
        btnLogin = (Button) findViewById(R.id.btn_login);
        txRegister = (TextView) findViewById(R.id.btn_register_account);
        txForgetPwd = (TextView) findViewById(R.id.tx_forget_pwd);
        etUser = (EditText) findViewById(R.id.et_login_user);
        etPwd = (EditText) findViewById(R.id.et_login_pwd);
        // The watcher fires only on text changes, so the button must start disabled while the
        // fields are still empty.
        btnLogin.setEnabled(false);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only lengths are checked: password at least 6 and user at least 11 characters. A
                // 10-character user keeps the button disabled, whatever the password. Both fields
                // share this watcher, so a change in either re-checks both.
                if (etPwd.length() >=6 && etUser.length() >= 11){
                    btnLogin.setEnabled(true);
                    btnLogin.setBackgroundResource(R.drawable.btn_circle_border_selector);
                }else {
                    btnLogin.setEnabled(false);
                    btnLogin.setBackgroundResource(R.drawable.btn_circle_border_normal);
                }
            }
        };
        etUser.addTextChangedListener(watcher);
        etPwd.addTextChangedListener(watcher);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = etPwd.getText().toString();
                final String phone = etUser.getText().toString();
                //登陆网络请求，获取登陆返回信息
                call = LocalOkHttp.loginAccount(phone,pwd);
                // A null call means nothing is sent and the user sees no reply.
                if (call == null) return;
                // OkHttp runs these callbacks on a background thread, which is why results reach
                // the UI through fragHandler.
                call.enqueue(new Callback() {
                    // Failures, including the cancel from onDestroy, post nothing to fragHandler.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The body can be read only once, so it is kept in a string before
                        // parsing.
                        String body = response.body().string();
                        Gson gson = new Gson();
                        LoginBean loginBean;
                        try {
                            // Gson returns null for an empty body, which, like the syntax error
                            // below, skips all handling.
                            loginBean = gson.fromJson(body, new TypeToken<LoginBean>(){}.getType());
                        } catch (JsonSyntaxException e) {
                            loginBean = null;   // not a login reply, such as an error page
                        }
                        if (loginBean!=null){
                            //更新UI上的登录结果
                            if (loginBean.getStatus() == 1){
                                //将登录情况及 账户信息保存下来，为后续的请求做铺垫
                                MyConstant.sEditor.putBoolean(MyConstant.SP_ACCOUNT_STATUS,true);
                                // These values are what MyUtils.getUidAndToken reads back for
                                // later requests.
                                MyConstant.sEditor.putString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER,phone);
                                MyConstant.sEditor.putString(MyConstant.SP_LOGIN_UID,loginBean.getUid());
                                MyConstant.sEditor.putString(MyConstant.SP_LOGIN_TOKEN,loginBean.getToken());
                                // commit writes synchronously, so the uid and token are stored
                                // before MainActivity starts.
                                MyConstant.sEditor.commit();
                                Intent intent = new Intent(mContext,MainActivity.class);
                                startActivity(intent);
                            }
                            // Every parsed status, success or not, becomes the message what value,
                            // leaving fragHandler to decide what the user sees for each code.
                            fragHandler.obtainMessage(loginBean.getStatus()).sendToTarget();
                        }
                    }
                });
            }
        });

        txRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs HomeActivity to have set its static uiHandler; a null handler throws here.
                HomeActivity.uiHandler.obtainMessage(HomeActivity.SHOW_REGISTER).sendToTarget();
            }
        });


        txForgetPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password recovery opens its own activity instead of swapping fragments through
                // uiHandler.
                Intent intent = new Intent(mContext,ForgetPwdActivity.class);
                startActivity(intent);
            }
        });

    }


    @Override
    public void onDestroy() {
        // After cancel, OkHttp delivers onFailure, which posts nothing, so no login result arrives
        // after destruction.
        if (call != null){
            call.cancel();
        }
        super.onDestroy();
    }
}
