package com.evrovex.screensync.demo.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovex.screensync.demo.R;
import com.evrovex.screensync.demo.socket.udp.UdpBroadThread;

/**
 * Asks for the pin the PC shows and pairs with it over UDP (mode 2); the PC's answer reaches the handler as what 1.
 */
public class DeviceDialog extends Dialog {

    public DeviceDialog(Context context, String deviceName, final String ipAddress, final Handler handler) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device);
        ((TextView) findViewById(R.id.tv_device_name)).setText(deviceName + " " + ipAddress);
        final EditText pin = findViewById(R.id.edit_pin);
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pin is read at click time and sent as typed, even if empty. The dialog
                // closes at once, and the reply comes later through the handler.
                new UdpBroadThread(handler, 2, pin.getText().toString(), ipAddress).start();
                dismiss();
            }
        });
    }
}
