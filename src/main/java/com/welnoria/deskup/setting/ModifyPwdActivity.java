/*
 * Lets the signed-in user change their password. It shows the stored account phone number and
 * keeps the submit button disabled until both password fields hold at least six characters. A
 * click sends the old and new passwords through LocalOkHttp.ModifyPasswrod and registers the call
 * in the inherited callList. The reply body is read as an integer and turned into one of three
 * messages for the inherited handler, which takes the outcome from there. The toolbar home button
 * closes the screen.
 */
package com.welnoria.deskup.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.network.LocalOkHttp;
import com.welnoria.deskup.utils.MyConstant;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private EditText etNewPwd, etOldPwd;
    private Button btnModifyPwd;
    private TextView txCurAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd);

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.modify_pwd_tool_bar);
        etNewPwd = findViewById(R.id.et_new_pwd);
        etOldPwd = findViewById(R.id.et_old_pwd);
        btnModifyPwd = findViewById(R.id.btn_modify_pwd);
        txCurAccount = findViewById(R.id.tx_person_cur_account);

        // When no phone number has been stored the lookup falls back to an empty string, so the
        // label then shows only its prefix.
        txCurAccount.setText("当前帐户：" + MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""));

        // enables the button only when both passwords have at least 6 characters
        TextWatcher pwdWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // One watcher serves both fields, so it rereads both instead of using s; for example,
            // 6 characters in the old field and 5 in the new keeps the button disabled with the
            // normal background.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etNewPwd.getText().length() >= 6 && etOldPwd.getText().length() >= 6) {
                    // Enabled state and background are always switched together so the button's
                    // look matches whether it can be pressed.
                    btnModifyPwd.setEnabled(true);
                    btnModifyPwd.setBackgroundResource(R.drawable.btn_circle_border_selector);
                } else {
                    btnModifyPwd.setEnabled(false);
                    btnModifyPwd.setBackgroundResource(R.drawable.btn_circle_border_normal);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        // Registering the same watcher on both fields makes an edit to either one re-evaluate the
        // pair.
        etNewPwd.addTextChangedListener(pwdWatcher);
        etOldPwd.addTextChangedListener(pwdWatcher);

        btnModifyPwd.setOnClickListener(this);


        toolbar.setTitle("修改密码");
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar has run, so these
        // two lines must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        String oldPwd = etOldPwd.getText().toString();
        String newPwd = etNewPwd.getText().toString();
        switch (v.getId()) {
            case R.id.btn_modify_pwd:
                // Emptiness is checked again here. The old password is tested first, so with both
                // fields empty only the old-password prompt appears.
                if (!oldPwd.isEmpty() && !newPwd.isEmpty()) {
                    Call call = LocalOkHttp.ModifyPasswrod(oldPwd, newPwd);
                    // With no Call there is nothing to send, and the click ends without any
                    // message to the user.
                    if (call == null)
                        return;

                    // The call is added to the inherited list before it is enqueued.
                    callList.add(call);
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // Any integer other than the three matched codes sends nothing. A
                                // non-numeric body throws NumberFormatException, which is caught
                                // below, so no message is sent either.
                                final int result = Integer.parseInt(response.body().string());

                                // server result codes mapped to handler messages
                                if (result == 160016)
                                    handler.obtainMessage(MODIFY_PWD_ERROR).sendToTarget();
                                else if (result == 170017)
                                    handler.obtainMessage(PASSWORD_REPETI).sendToTarget();
                                else if (result == 180018)
                                    handler.obtainMessage(MODIFY_PWD_SUCCESS).sendToTarget();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (oldPwd.isEmpty() == true) {
                    // Reached only when the old password is empty; the new one may be empty too.
                    Toast.makeText(mContext, "请输入原密码", Toast.LENGTH_SHORT).show();
                } else if (newPwd.isEmpty() == true) {
                    // Reached only when the old password is filled in and the new one is empty.
                    Toast.makeText(mContext, "请输入要更改的新密码", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
