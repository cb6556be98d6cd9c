/*
 * Base for fragments that inflate their layout once and show toasts for account results. Each
 * subclass gives its layout id through setContentView. The inflated view is kept in rootView and
 * reused until onDestroy. Each onAttach replaces the static fragHandler with a handler bound to
 * that fragment, so messages sent to it toast with the context of the fragment attached most
 * recently.
 */
package com.welnoria.deskup.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welnoria.deskup.HomeActivity;

public abstract class BaseFragment extends Fragment {
    public Context mContext;
    public View rootView;
    public Activity activity;
    /**
     * Static, so one handler serves all fragments at a time.
     */
    public static BaseFramgentHandler fragHandler;

    public final int BASE_ACCOUNT_ALREADY_HAVE = 100001;
    public final int BASE_ACCOUNT_REGISTER_SUCCESS = 200002;
    public final int BASE_ACCOUNT_REGISTER_ERROR = 300003;
    public final int BASE_PASSWORD_ERROR = 2;
    public final int BASE_ACCOUNT_NOT_REGISTER = 3;
    public final int BASE_CODE_PAST_DUE = 140014;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        fragHandler = new BaseFramgentHandler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the view is recreated, the earlier view is returned, so the layout is inflated at
        // most once per fragment instance until onDestroy clears it.
        if(rootView == null){
            rootView = inflater.inflate(setContentView(), container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if(rootView != null){
            rootView = null;
        }
        super.onDestroy();
    }

    /**
     * Valid only between onCreateView and onDestroy; outside that window rootView is null.
     */
    protected View findViewById(@IdRes int id){
        return rootView.findViewById(id);
    }

    /**
     * Returns the layout resource id to inflate, not a view.
     */
    protected abstract int setContentView();

    public class BaseFramgentHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case BASE_ACCOUNT_ALREADY_HAVE:
                    Toast.makeText(mContext, "用户名已被占用", Toast.LENGTH_SHORT).show();
                    break;
                case BASE_ACCOUNT_REGISTER_SUCCESS:
                    Toast.makeText(mContext, "注册成功", Toast.LENGTH_SHORT).show();
                    // After a successful registration, also asks HomeActivity's static uiHandler
                    // to show the login screen, so that handler must already exist.
                    HomeActivity.uiHandler.obtainMessage(HomeActivity.SHOW_LOGIN).sendToTarget();
                    break;
                case BASE_ACCOUNT_REGISTER_ERROR:
                    Toast.makeText(mContext, "注册失败", Toast.LENGTH_SHORT).show();
                    break;
                case BASE_PASSWORD_ERROR:
                    Toast.makeText(mContext, "密码错误", Toast.LENGTH_SHORT).show();
                    break;
                case BASE_ACCOUNT_NOT_REGISTER:
                    Toast.makeText(mContext, "用户未注册", Toast.LENGTH_SHORT).show();
                    break;
                case BASE_CODE_PAST_DUE:
                    Toast.makeText(mContext, "验证码已失效", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
