/*
 * Edits the stand and sit reminder intervals as separate hour and minute fields, prefilled from
 * shared preferences with 0 when a value is unset. Saving parses the four fields and carries one
 * hour when minutes reach 60. It writes all four values plus a first-set-config flag through
 * MyConstant.sEditor and commits them. It then posts CHANGE_TIEMER_TASK to
 * MainActivity.mainHandler and closes. Any parse failure abandons the whole save and leaves the
 * screen open.
 */
package com.welnoria.deskup.setting;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.welnoria.deskup.MainActivity;
import com.welnoria.deskup.R;
import com.welnoria.deskup.base.BaseActivity;
import com.welnoria.deskup.utils.MyConstant;

public class NotifyActivity extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private Button btnSaveNofityConfig;

    private EditText etStandHour, etStandMin;
    private EditText etSitHour, etSitMin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);

        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.notify_tool_bar);
        btnSaveNofityConfig = findViewById(R.id.btn_save_notify);
        etStandHour = findViewById(R.id.et_stand_hour);
        etSitHour = findViewById(R.id.et_sit_hour);
        etStandMin = findViewById(R.id.et_stand_minute);
        etSitMin = findViewById(R.id.et_sit_minute);

        btnSaveNofityConfig.setOnClickListener(this);

        // Prefixing "" turns each stored int into text for the field.
        etStandHour.setText("" + MyConstant.sharePre.getInt(MyConstant.SP_STAND_NOTIFY_HOUR, 0));
        etStandMin.setText("" + MyConstant.sharePre.getInt(MyConstant.SP_STAND_NOTIFY_MINUTE, 0));
        etSitHour.setText("" + MyConstant.sharePre.getInt(MyConstant.SP_SIT_NOTIFY_HOUR, 0));
        etSitMin.setText("" + MyConstant.sharePre.getInt(MyConstant.SP_SIT_NOTIFY_MINUTE, 0));

        toolbar.setTitle("久坐久立设定");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_notify:
                try {
                    // Empty fields count as 0. Text that Integer.parseInt rejects or that
                    // overflows int throws, which jumps to the catch, so none of the four values
                    // is saved.
                    int standHour = checkStrEmpty(etStandHour.getText().toString());
                    int standMin = checkStrEmpty(etStandMin.getText().toString());
                    int sitHour = checkStrEmpty(etSitHour.getText().toString());
                    int sitMin = checkStrEmpty(etSitMin.getText().toString());

                    // Subtracts 60 once and adds one hour; for example, 75 minutes with 1 hour
                    // becomes 2 hours and 15 minutes.
                    if (standMin >= 60) {
                        standHour += 1;
                        standMin = standMin - 60;
                    }
                    if (sitMin >= 60) {
                        sitHour += 1;
                        sitMin = sitMin - 60;
                    }

                    // The puts only stage values; the commit below stores all four together with
                    // the flag in one write.
                    MyConstant.sEditor.putInt(MyConstant.SP_STAND_NOTIFY_HOUR, standHour);
                    MyConstant.sEditor.putInt(MyConstant.SP_STAND_NOTIFY_MINUTE, standMin);
                    MyConstant.sEditor.putInt(MyConstant.SP_SIT_NOTIFY_HOUR, sitHour);
                    MyConstant.sEditor.putInt(MyConstant.SP_SIT_NOTIFY_MINUTE, sitMin);

                    MyConstant.sEditor.putBoolean(MyConstant.SP_FIRST_SET_CONFIG, true);
                    MyConstant.sEditor.commit();

                    // Sent only after commit has returned, so the new values are already stored
                    // when MainActivity gets the message.
                    MainActivity.mainHandler.obtainMessage(MainActivity.CHANGE_TIEMER_TASK).sendToTarget();

                    finish();

                } catch (Exception e) {
                    // After a failure nothing is committed and finish is skipped, so the user can
                    // correct the fields.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Returns 0 for an empty string and otherwise the result of Integer.parseInt, which throws
     * NumberFormatException on non-numeric or out-of-range text.
     */
    public int checkStrEmpty(String str) {
        int result;

        if (str.isEmpty() == true)
            result = 0;
        else
            result = Integer.parseInt(str);

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
