/*
 * Gives every screen shared bookkeeping: each instance adds itself to a static list in onCreate
 * and leaves it in onDestroy, which lets any screen finish all tracked screens or all but one
 * class. Calls placed in callList are cancelled when the screen is destroyed. Messages sent to
 * handler go first to the subclass's onHandle, and then the codes defined here show a toast. The
 * two success codes also close the screen.
 */
package com.welnoria.deskup.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.welnoria.deskup.bean.SmartDevice;
import com.welnoria.deskup.utils.MyConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate and filled by subclasses with the calls they start, so that onDestroy
     * can cancel them; it is null before onCreate runs.
     */
    public List<Call> callList;
    public Context mContext;

    protected SmartDevice mDevice;
    protected List<SmartDevice> deviceList;
    /**
     * Static, so one list is shared by every instance; it holds each activity from its onCreate
     * until its onDestroy, or until finishOtherActivity takes it out.
     */
    protected static List<Activity> activityList = new ArrayList<>();

    /**
     * Runs first for every message, including codes that the switch below ignores.
     */
    protected void onHandle(Message msg){};
    /**
     * Made together with the activity, so it uses the looper of the thread that constructs it.
     */
    public final BaseHandler handler = new BaseHandler();

    public static final int CODE_PAST_DUE = 140014;
    public static final int DEVICE_REPAIRS_POST_ERROR = 700007;
    public static final int DEVICE_REPAIRS_INFO_EMPTY = 800008;
    public static final int DEVICE_REPAIRS_POST_SUCCESS = 900009;

    public static final int MODIFY_PWD_SUCCESS = 18;
    public static final int MODIFY_PWD_ERROR = 19;
    public static final int PASSWORD_REPETI = 20;
    public static final int UPDATE_DEVICE_INFO = 21;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callList = new ArrayList<>();
        activityList.add(this);
        mContext = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!callList.isEmpty()) {
            for (Call call : callList) {
                if(call != null)
                    call.cancel();
            }
        }
        if(activityList.contains(this))
            activityList.remove(this);
    }

    public class BaseHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            BaseActivity.this.onHandle(msg);
            // Example: what = MODIFY_PWD_SUCCESS (18) goes to onHandle, then shows its toast and
            // finishes this activity.
            switch (msg.what){
                case CODE_PAST_DUE:
                    Toast.makeText(mContext, "验证码失效", Toast.LENGTH_SHORT).show();
                    break;
                case MODIFY_PWD_SUCCESS:
                    Toast.makeText(mContext, "修改密码成功", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case MODIFY_PWD_ERROR:
                    Toast.makeText(mContext, "修改密码失败, 请确保输入正确的密码", Toast.LENGTH_SHORT).show();
                    break;
                case PASSWORD_REPETI:
                    Toast.makeText(mContext, "新密码与原密码相同！", Toast.LENGTH_SHORT).show();
                    break;
                case DEVICE_REPAIRS_POST_ERROR:
                    Toast.makeText(mContext, "请选择报修设备！", Toast.LENGTH_SHORT).show();
                    break;
                case DEVICE_REPAIRS_POST_SUCCESS:
                    Toast.makeText(mContext, "报修信息上传成功！", Toast.LENGTH_SHORT).show();
                    BaseActivity.this.finish();
                    break;
                case DEVICE_REPAIRS_INFO_EMPTY:
                    Toast.makeText(mContext, "报修信息上传失败！", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Only calls finish; each entry leaves the list later, in its own onDestroy.
     */
    public void finishAll(){
        if(!activityList.isEmpty()){
            for (Activity activity : activityList){
                activity.finish();
            }
        }
    }

    /**
     * Compares simple names, so a subclass of activityClass does not match, but a same-named class
     * from another package does.
     */
    public boolean isContainer(Class activityClass){
        for (Activity activity : activityList){
            if(activity.getClass().getSimpleName().equals(activityClass.getSimpleName()))
                return true;
        }
        return false;
    }

    // Finishes every activity other than the given class and drops it from the tracked list
    public void finishOtherActivity(Class activityClass){
        // If no tracked activity has that class, nothing is finished.
        if(isContainer(activityClass)){
            Iterator<Activity> iterator = activityList.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                if(activity.getClass().getSimpleName().equals(activityClass.getSimpleName()))
                    continue;
                activity.finish();
                // Removing through the iterator avoids a ConcurrentModificationException; the
                // later onDestroy then finds the entry already gone.
                iterator.remove();
            }
        }
    }

    public class MyCallback implements Callback{
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(MyConstant.TAG, "onFailure: " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

        }
    }
}
