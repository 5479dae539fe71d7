/*
 * Test helper that collects local broadcasts. The constructor registers the object with the
 * application's LocalBroadcastManager. onReceive appends each delivered intent to a plain list,
 * and unregister() detaches it so later tests no longer feed that list.
 */
package com.evrovex.filemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the "SendFile" local broadcasts, from construction until unregister(). */
class SentFiles extends BroadcastReceiver {
    /**
     * Filled in delivery order, oldest first; a plain ArrayList with no locking, so tests read it
     * from the thread that delivers the broadcasts.
     */
    final List<Intent> sent = new ArrayList<>();

    SentFiles() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, new IntentFilter("SendFile"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sent.add(intent);
    }

    void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }
}
