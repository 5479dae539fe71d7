/*
 * Shows a button that toggles recording on the receiver. Each tap flips the flag, sends it over
 * the socket service as an OtherBean, saves it under "Record" and refreshes the icon and label.
 */
package com.evrovex.screensync.demo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.base.BaseActivity;
import com.evrovex.screensync.demo.socket.bean.OtherBean;
import com.evrovex.screensync.demo.utils.SharedPreUtils;

public class RecordActivity extends BaseActivity {

    View llRecord;
    ImageView ivRecord;
    TextView tvRecord;
    private boolean isRecord = false;

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record);
    }

    @Override
    protected void findViewById() {
        llRecord = findViewById(R.id.ll_record);
        ivRecord = (ImageView) findViewById(R.id.iv_record);
        tvRecord = (TextView) findViewById(R.id.tv_record);
    }

    @Override
    protected void setListener() {
       // Restores the last saved toggle, defaulting to not recording, so the view matches what was
       // last sent.
       isRecord = SharedPreUtils.getInstance().getBoolean("Record",false);
        setImg();
        llRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips first, so the value sent and the value saved are the new state.
                isRecord = !isRecord;
                socketService.writeData(new OtherBean(isRecord, ""));
                SharedPreUtils.getInstance().putBoolean("Record",isRecord);
                setImg();
            }
        });
    }

    /**
     * The stop icon and label show while recording, and the play ones show otherwise.
     */
    private void setImg() {
        if (isRecord) {
            ivRecord.setImageResource(R.drawable.ic_record_stop);
            tvRecord.setText(getResources().getString(R.string.stop_record));
        } else {
            ivRecord.setImageResource(R.drawable.ic_record_play);
            tvRecord.setText(getResources().getString(R.string.start_record));
        }
    }
}
