/*
 * Hosts the login and register fragments in R.id.fl_home and swaps them when a SHOW_LOGIN or
 * SHOW_REGISTER message arrives on the static uiHandler. Each onCreate builds both fragments once,
 * replaces uiHandler with a handler bound to them and shows the login fragment first. Other
 * message codes are ignored.
 */
package com.welnoria.deskup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.view.LoginFragment;
import com.welnoria.deskup.view.RegisterFragment;

/**
 * Login screen. It hosts LoginFragment and RegisterFragment; the fragments switch between each
 * other through uiHandler: message 1 shows login, 11 shows register.
 */
public class HomeActivity extends BaseActivity {

    public static final int SHOW_LOGIN = 1;
    public static final int SHOW_REGISTER = 11;

    /**
     * Static so the fragments can post to it without a reference to the activity; each new
     * HomeActivity replaces it with its own handler.
     */
    public static Handler uiHandler;

    private LoginFragment loginFragment;
    private RegisterFragment registerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        loginFragment = new LoginFragment();
        registerFragment = new RegisterFragment();
        // Built in onCreate on the main thread, so the no-argument Handler binds to the main
        // looper and the fragment swaps run there.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SHOW_LOGIN:
                        showFragment(loginFragment);
                        break;
                    case SHOW_REGISTER:
                        showFragment(registerFragment);
                        break;
                }
            }
        };
        showFragment(loginFragment);
    }

    private void showFragment(Fragment fragment) {
        // replace removes whichever fragment is in the container, so only one of the two is ever
        // shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_home, fragment).commit();
    }
}
