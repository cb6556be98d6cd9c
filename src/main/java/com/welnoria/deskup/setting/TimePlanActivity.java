/*
 * Shows today's standing and sitting totals for the current account. On creation it posts
 * OBTAIN_TIME to MainActivity.mainHandler and sends two independent requests, one for sit time and
 * one for stand time. Each reply is first checked as an error JSON, then read as seconds and
 * passed to setTime. setTime fills the hour and minute labels on the UI thread and counts the
 * replies. Once both have arrived it gives the sector view the two totals in minutes. An error
 * status shows a toast for known codes and closes the screen.
 */
package com.welnoria.deskup.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.welnoria.deskup.MainActivity;
import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.bean.ErrorBean;
import com.welnoria.deskup.network.LocalOkHttp;
import com.welnoria.deskup.utils.MyConstant;
import com.welnoria.deskup.widget.TimePlanSectorView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

public class TimePlanActivity extends BaseActivity {

    private Toolbar toolbar;
    private TimePlanSectorView timePlanSectorView;

    private TextView txStandHourTime, txStandMinuteTime;
    private TextView txSitHourTime, txSitMinuteTime;

    /**
     * Totals in seconds as received, kept so the second reply can use both; setTime later converts
     * them to minutes in place.
     */
    private int sitTime, standTime;
    /**
     * Number of replies handled so far. It is only changed inside the UI-thread runnable, so the
     * two replies are counted one after the other.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_plan);
        MainActivity.mainHandler.obtainMessage(MainActivity.OBTAIN_TIME).sendToTarget();

        initView();

        LocalOkHttp.obtainCurAccountTime(LocalOkHttp.SIT).enqueue(new MyCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Log.d(MyConstant.TAG, "onResponse sit : ===> " + body);
                    if(showErrorWithStatus(body)){
                        // The total is stored in the field before setTime is called, because the
                        // count == 2 branch reads both fields.
                        sitTime = Integer.parseInt(body);
                        setTime(LocalOkHttp.SIT, sitTime);
                    }else {
                        // Reached for any nonzero error status, including codes that show no
                        // toast.
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        LocalOkHttp.obtainCurAccountTime(LocalOkHttp.STAND).enqueue(new MyCallback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    Log.d(MyConstant.TAG, "onResponse stand : ===> " + body);
                    if(showErrorWithStatus(body)){
                        standTime = Integer.parseInt(body);
                        setTime(LocalOkHttp.STAND, standTime);
                    }else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setTime(String type, int time) {
        Log.d(MyConstant.TAG, "setTime: type ===> " + type + " time ===> " + time);
       // Network callbacks arrive off the main thread, so the label updates and the reply count
       // run on the UI thread.
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               // Example: 5430 seconds gives 90 minutes, which becomes 1 hour and 30 minutes;
               // anything under 60 seconds shows 0 and 0.
               int minitues = time / 60;
               int hours = 0;
               if (minitues >= 60) {
                   hours = minitues / 60;
                   minitues = minitues - 60 * hours;
               }

               switch (type) {
                   case LocalOkHttp.STAND:
                       txStandHourTime.setText(hours + "");
                       txStandMinuteTime.setText(minitues + "");
                       break;
                   case LocalOkHttp.SIT:
                       txSitHourTime.setText(hours + "");
                       txSitMinuteTime.setText(minitues + "");
                       break;
               }

               count++;// if received both messages set the view
               if (count == 2) {
                   Log.d(MyConstant.TAG, "run: standTime" + standTime);
                   Log.d(MyConstant.TAG, "run: sitTime" + sitTime);
                   // Converts both fields from seconds to minutes in place. This happens only
                   // once, when the second reply arrives.
                   standTime = standTime / 60;// let time to min
                   sitTime = sitTime / 60;// let time to min
                   // Two zero totals get the same 1, 1 the view receives in initView instead of a
                   // pair of zeros.
                   if (standTime == 0 && sitTime == 0){
                       timePlanSectorView.setAngle(1, 1);
                   }else {
                       timePlanSectorView.setAngle(standTime, sitTime);
                   }
               }
           }
       });
    }

    private String checkTime(int time) {
        if (time < 60)
            return "0";
        else {
            int hours = time / 60;
            return String.valueOf(hours);
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.time_plan_tool_bar);
        timePlanSectorView = findViewById(R.id.time_plan_sector_view);

        txStandHourTime = findViewById(R.id.tx_stand_hour_time);
        txStandMinuteTime = findViewById(R.id.tx_stand_minute_time);
        txSitHourTime = findViewById(R.id.tx_sit_hour_time);
        txSitMinuteTime = findViewById(R.id.tx_sit_minute_time);

        toolbar.setTitle("今日站坐时间统计");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starting proportions shown until both replies have arrived.
        timePlanSectorView.setAngle(1, 1);
    }

    //show error if has error
    public boolean showErrorWithStatus(String json){
        // Returns true when the body should be read as a time value and false when it carried an
        // error status.
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ErrorBean>(){}.getType();
            ErrorBean errorBean = gson.fromJson(json, type);
            String warnning = "";
            if (errorBean.getStatus() == 0){// if no error return true
                return true;
            }
            // Only 1010 and 1011 produce a toast. Any other nonzero status returns false silently.
            switch (errorBean.getStatus()){
                case 1010:// 1010用户错误，请重新登录！
                    warnning = "用户错误，请重新登录！";
                    break;
                case 1011:// 1011用户登录凭证错误，请重新登录！
                    warnning = "用户登录凭证错误，请重新登录！";
                    break;
            }
            if (!TextUtils.isEmpty(warnning)){
                final String finalContent = warnning;
                // The toast is posted to the UI thread because this method runs inside the network
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, finalContent, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
            // A bare number cannot be read by Gson as an ErrorBean object, so it throws, and
            // landing here reports no error so the caller can parse the body as a number.
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
