/*
 * Lets the signed-in account request authorization for a device identifier the user types, in two
 * network steps. A button click asks the server whether the stored account phone number already
 * has a device. The answer arrives on an OkHttp worker thread and is passed to onHandle as a
 * message. A reply of 1 shows a warning dialog, and a reply of 0 posts ISSUE_REQUEST.
 * ISSUE_REQUEST sends the authorization call and turns its one-character reply into a toast on the
 * main thread. Each enqueued call is added to the inherited callList.
 */
package com.welnoria.deskup.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoria.deskup.MainActivity;
import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.network.LocalOkHttp;
import com.welnoria.deskup.utils.MyConstant;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AuthorizationActivity extends BaseActivity{

    private Toolbar toolbar;
    private Button btnPostRequest;
    private EditText etDeviceId;
    private TextView txCurUser;

    private String devId;

    private AlertDialog mDialog;

    /**
     * Message what codes: CURRENT_ACCOUNT_HAS_DEV carries the server's integer in obj, and
     * ISSUE_REQUEST carries nothing.
     */
    private final int CURRENT_ACCOUNT_HAS_DEV = 1;
    private final int ISSUE_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
        initView();
    }

    private void initView() {

        toolbar = findViewById(R.id.authorization_tool_bar);
        btnPostRequest = findViewById(R.id.btn_request_authorization);
        etDeviceId = findViewById(R.id.et_device_authorization_id);
        txCurUser = findViewById(R.id.tx_cur_user);

        // Built once here and reused by every later check. The negative button relies on the
        // dialog's default dismissal on click, and the positive one cancels the dialog explicitly.
        mDialog = new AlertDialog.Builder(this)
                .setTitle("设备提示：")
                .setMessage("当前账户已绑定设备，若需切换设备请解除与该设备的关联后继续操作！")
                .setNegativeButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.cancel();
                    }
                })
                .create();

        //显示当前账户
        String curAccount = MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER,"");
        // This text is read back as the account for the authorization request, so ISSUE_REQUEST
        // sends what is shown here rather than rereading preferences.
        txCurUser.setText(curAccount);

        btnPostRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // devId only gates the empty check. The request itself rereads the EditText when
                // ISSUE_REQUEST is handled, so it sends the text present at that moment.
                devId = etDeviceId.getText().toString();
                if (devId.isEmpty()){
                    Toast.makeText(mContext, "请输入设备标识号！", Toast.LENGTH_SHORT).show();
                }else {
                    Call judgeUserHasDev = LocalOkHttp
                            .judgeUserHasDev(
                                    MyConstant.sharePre.getString(MyConstant.SP_CURRENT_ACCOUNT_PHONE_NUMBER, ""));
                    // A null Call means no request was built, and the click then ends without any
                    // message.
                    if (judgeUserHasDev == null){
                        return;
                    }else {
                        callList.add(judgeUserHasDev);
                    }
                    judgeUserHasDev.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body must be a bare integer. This runs off the main thread, so
                            // the value is handed on as a message instead of touching views here.
                            int jsonResult = Integer.parseInt(response.body().string());
                            handler.obtainMessage(CURRENT_ACCOUNT_HAS_DEV,jsonResult).sendToTarget();
                        }


                    });

                }


            }
        });


        toolbar.setTitle("设备授权");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



    }

    @Override
    protected void onHandle(Message msg) {
        // For CURRENT_ACCOUNT_HAS_DEV, 1 means a device is already bound and 0 moves on to
        // authorization. Any other value is ignored.
        switch (msg.what){
            case CURRENT_ACCOUNT_HAS_DEV:
                int status = (Integer) msg.obj;
                if (status == 1){
                    mDialog.show();
                }else if (status == 0){
                    handler.obtainMessage(ISSUE_REQUEST).sendToTarget();
                }
                break;
            case ISSUE_REQUEST:
                // Both arguments are read at handling time: the displayed account and the current
                // text in the identifier field.
                final Call call = LocalOkHttp.authorizationDev(txCurUser.getText().toString(), etDeviceId.getText().toString());
                callList.add(call);
                call.enqueue(new MyCallback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read here, off the main thread. Toasts and finish() need the
                        // main thread, so they run inside this runnable.
                        final String body = response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    // Reply codes are 0 for failure, 1 for success, 2 for an
                                    // unknown identifier and 3 for an account already authorized;
                                    // anything else is ignored. Example: body "1" posts
                                    // OBTAIN_HEIGHT to MainActivity.mainHandler, shows a success
                                    // toast and closes this screen.
                                    switch (body){
                                        case "0":
                                            Toast.makeText(mContext, "设备授权失败，请检查设备标识号", Toast.LENGTH_SHORT).show();
                                            break;
                                        case "1":
                                            //设备授权成功
                                            MainActivity.mainHandler.obtainMessage(MainActivity.OBTAIN_HEIGHT).sendToTarget();
                                            Toast.makeText(mContext, "设备授权成功", Toast.LENGTH_SHORT).show();
                                            finish();
                                            break;
                                        case "2":
                                            Toast.makeText(mContext, "设备标识号不存在", Toast.LENGTH_SHORT).show();
                                            break;
                                        case "3":
                                            Toast.makeText(mContext, "账户已授权", Toast.LENGTH_SHORT).show();
                                            break;
                                        default:
                                            break;
                                    }

                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled by setDisplayHomeAsUpEnabled closes the screen; the item is still
        // passed to the superclass.
        if (item.getItemId() == android.R.id.home){
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
