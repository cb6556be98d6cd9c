/*
 * Runs the registration screen: one TextWatcher enables the register button once number, password
 * and code are long enough, and one onClick switch handles the send-code, register and back views.
 * Sending a code starts a 60-second countdown that blocks repeat sends through isCountingDown,
 * while registering parses the reply body as an integer status for fragHandler and clears the
 * fields. Both requests share the call field, and onDestroy cancels it along with the timer.
 */
package com.welnoria.deskup.view;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoria.deskup.HomeActivity;
import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseFragment;
import com.welnoria.deskup.network.LocalOkHttp;
import com.welnoria.deskup.utils.MyConstant;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Shared by send-code and register, so onDestroy cancels whichever request was made last.
     */
    private Call call = null;

    //定义CountDownTimer对象
    private CountDownTimer downTimer = new CountDownTimer(60 * 1000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            isCountingDown = true;
            // Integer division drops the remainder: 59 800 ms left shows 59 seconds.
            txSendCode.setText(millisUntilFinished/1000+"秒后重新发送");

        }

        @Override
        public void onFinish() {
            // After 60 seconds the flag clears and the next send-code tap is accepted again.
            isCountingDown = false;
            txSendCode.setText("重新发送");
        }
    };
    /**
     * txSendCode is both the send button and the countdown display.
     */
    private TextView txSendCode,txBack;

    //标志定时器是否在运行中
    private boolean isCountingDown = false;
    private Button btnRegister;
    private EditText etUser;
    private EditText etPwd;
    private EditText etSecurityCode;


    @Override
    protected int setContentView() {
        return R.layout.fragment_register;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView(){
        btnRegister = (Button) findViewById(R.id.btn_register);
        txBack = (TextView) findViewById(R.id.tx_back_login);
        txSendCode = (TextView) findViewById(R.id.tx_register_send_code);
        etUser = (EditText) findViewById(R.id.et_register_user);
        etPwd = (EditText) findViewById(R.id.et_register_pwd);
        etSecurityCode = (EditText) findViewById(R.id.et_register_security_code);
        btnRegister.setEnabled(false);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Thresholds: password at least 6, number at least 11, code at least 4 characters;
                // a 3-character code keeps the button disabled. All three fields share this
                // watcher.
                if (etPwd.length() >=6 && etUser.length() >= 11 && etSecurityCode.length() >= 4 ){
                    btnRegister.setEnabled(true);
                    btnRegister.setBackgroundResource(R.drawable.btn_circle_border_selector);
                }else {
                    btnRegister.setEnabled(false);
                    btnRegister.setBackgroundResource(R.drawable.btn_circle_border_normal);
                }
            }
        };
        etPwd.addTextChangedListener(watcher);
        etUser.addTextChangedListener(watcher);
        etSecurityCode.addTextChangedListener(watcher);
        btnRegister.setOnClickListener(this);
        txBack.setOnClickListener(this);
        txSendCode.setOnClickListener(this);
    }

    /**
     * Posts to the UI thread because it is called from an OkHttp callback; it needs the fragment
     * attached, as getActivity() is null otherwise. Clearing the fields also fires the watcher,
     * which disables the register button again.
     */
    public void cleanAllEditText(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                etUser.setText("");
                etPwd.setText("");
                etSecurityCode.setText("");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //通过声明全局变量call来管理每次请求，然后通过在onDestroy中取消请求，可以及时释放资源
            case R.id.tx_register_send_code:
                if (isCountingDown) return;   // a code was sent less than a minute ago
                // Any non-empty number is accepted here, unlike the 11-character gate on the
                // register button.
                if (etUser.getText().toString().isEmpty()) {
                    Toast.makeText(mContext, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The countdown starts before the request exists, so it runs even when
                // sendSecurityCode returns null or the request fails.
                downTimer.start();
                call = LocalOkHttp.sendSecurityCode(etUser.getText().toString());
                if (call == null) return;
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The reply is only logged; the user sees nothing from it.
                        String body = response.body().string();
                        Log.d(MyConstant.TAG, "onResponse: "+body);
                    }
                });
                // This toast shows once the request is queued, before the server answers, and is
                // skipped only when the call is null.
                Toast.makeText(mContext, "已发送", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_register:
                call = LocalOkHttp.registerAccount(etUser.getText().toString(),etPwd.getText().toString(),etSecurityCode.getText().toString());
                if (call == null) return;
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The isCanceled check stops the cancel from onDestroy from posting an
                        // error to a fragment being destroyed.
                        if (!call.isCanceled()) fragHandler.obtainMessage(BASE_ACCOUNT_REGISTER_ERROR).sendToTarget();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String body = response.body().string();
                            // The body must be a bare integer such as "1"; "1 " or a JSON reply
                            // throws NumberFormatException and becomes
                            // BASE_ACCOUNT_REGISTER_ERROR.
                            final int msg = Integer.parseInt(body);
                            fragHandler.obtainMessage(msg).sendToTarget();
                            // Fields are cleared after any integer reply, whether it reports
                            // success or a server error code.
                            cleanAllEditText();

                        } catch (NumberFormatException e) {
                            fragHandler.obtainMessage(BASE_ACCOUNT_REGISTER_ERROR).sendToTarget();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.tx_back_login:
                // Switches back to the login screen through the same static uiHandler that
                // LoginFragment uses for registration.
                HomeActivity.uiHandler.obtainMessage(HomeActivity.SHOW_LOGIN).sendToTarget();
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (call!= null){
            call.cancel();
        }
        // Cancelling the timer stops onTick from writing to txSendCode after destruction, and the
        // flag is reset to match.
        downTimer.cancel();
        isCountingDown = false;
        super.onDestroy();
    }
}
