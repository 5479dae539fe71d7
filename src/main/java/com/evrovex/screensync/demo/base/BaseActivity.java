/*
 * Gives every screen one build order in onCreate: content view, view lookup, init, then listeners.
 * After those steps it binds SocketService with BIND_AUTO_CREATE. When the binder arrives as a
 * SocketService.SocketBinder, socketService is set and the service() hook runs, so the earlier
 * hooks must not use socketService. onDestroy unbinds through doUnBind, and the bound flag keeps
 * that from happening twice.
 */
package com.evrovex.screensync.demo.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evrovex.screensync.demo.socket.SocketService;

/**
 * Base of every screen: builds the screen in fixed steps and binds the control-link SocketService.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    protected Context mContext;
    protected SocketService socketService;
    /**
     * True only from a bindService call that returned true until the first doUnBind, so
     * unbindService runs at most once per bind.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type is ignored, leaving socketService null and service() never
            // called.
            if (binder instanceof SocketService.SocketBinder) {
                socketService = ((SocketService.SocketBinder) binder).getService();
                service();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(savedInstanceState);
        findViewById();
        init();
        setListener();
        // Binding is the last step, and the connection callback comes later, so service() always
        // runs after every view hook has finished.
        bound = bindService(new Intent(this, SocketService.class), connection, Context.BIND_AUTO_CREATE);
    }

    protected abstract void setContentView(Bundle savedInstanceState);

    protected void findViewById() {
    }

    protected void init() {
    }

    protected void setListener() {
    }

    /** Called once SocketService is bound and socketService is set. */
    protected void service() {
    }

    @Override
    public void onClick(View v) {
    }

    /** Unbinds SocketService; a second call does nothing, and socketService stays set. */
    protected void doUnBind() {
        if (bound) {
            bound = false;
            unbindService(connection);
        }
    }

    protected void setViewOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            view.setOnClickListener(listener);
        }
    }

    protected void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the connection is released while the activity is still
        // alive.
        doUnBind();
        super.onDestroy();
    }
}
