package com.xuhao.didi.socket.client.impl.client;

import com.xuhao.didi.core.exceptions.ReadException;
import com.xuhao.didi.core.iocore.interfaces.IPulseSendable;
import com.xuhao.didi.core.iocore.interfaces.ISendable;
import com.xuhao.didi.core.pojo.OriginalData;
import com.xuhao.didi.core.protocol.IReaderProtocol;
import com.xuhao.didi.socket.client.sdk.client.ConnectionInfo;
import com.xuhao.didi.socket.client.sdk.client.OkSocketOptions;
import com.xuhao.didi.socket.client.sdk.client.action.SocketActionAdapter;
import com.xuhao.didi.socket.client.sdk.client.connection.IConnectionManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for OkSocket's connection manager (OkSocket is not served by any registry): one TCP
 * connection, opened on a background thread; frames are read with the options' IReaderProtocol,
 * sends go out in order on a writer thread, and every event reaches the registered adapters on
 * the thread where it happens.
 */
public class ConnectionManager implements IConnectionManager {
    private final List<SocketActionAdapter> receivers = new CopyOnWriteArrayList<>();
    private final PulseManager pulseManager = new PulseManager(this);
    private volatile ConnectionInfo info;
    private volatile OkSocketOptions options = new OkSocketOptions.Builder().build();
    private Socket socket;
    private ExecutorService writer;
    private volatile boolean connected;

    public ConnectionManager(ConnectionInfo info) {
        this.info = info;
    }

    @Override
    public IConnectionManager option(OkSocketOptions options) {
        this.options = options;
        return this;
    }

    public OkSocketOptions getOptions() {
        return options;
    }

    @Override
    public void registerReceiver(SocketActionAdapter adapter) {
        receivers.add(adapter);
    }

    @Override
    public void unRegisterReceiver(SocketActionAdapter adapter) {
        receivers.remove(adapter);
    }

    @Override
    public void switchConnectionInfo(ConnectionInfo info) {
        this.info = info;
    }

    @Override
    public boolean isConnect() {
        return connected;
    }

    @Override
    public PulseManager getPulseManager() {
        return pulseManager;
    }

    /** Starts connecting unless a connection is already open or being opened. */
    @Override
    public synchronized void connect() {
        if (socket != null) {
            return;
        }
        final Socket s = new Socket();
        final ConnectionInfo target = info;
        socket = s;
        writer = Executors.newSingleThreadExecutor(daemon("OkSocket writer"));
        daemon("OkSocket reader").newThread(new Runnable() {
            @Override
            public void run() {
                read(s, target);
            }
        }).start();
    }

    private void read(Socket s, ConnectionInfo target) {
        try {
            s.connect(new InetSocketAddress(target.getIp(), target.getPort()), options.getConnectTimeoutSecond() * 1000);
        } catch (IOException e) {
            if (close(s)) {
                for (SocketActionAdapter a : receivers) a.onSocketConnectionFailed(target, "action_connection_failed", e);
            }
            return;
        }
        synchronized (this) {
            if (socket != s) {
                return;
            }
            connected = true;
        }
        for (SocketActionAdapter a : receivers) a.onSocketConnectionSuccess(target, "action_connection_success");
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            IReaderProtocol protocol = options.getReaderProtocol();
            while (true) {
                byte[] head = new byte[protocol.getHeaderLength()];
                try {
                    in.readFully(head);
                } catch (EOFException e) {
                    throw new ReadException("read head is wrong, this socket input stream is end of file read -1 ,that mean this socket is disconnected by server");
                }
                // The byte order is fixed here, since these options hold none, while OkSocket
                // passes the read byte order set in its options. No upper bound is checked on the
                // body length either, where OkSocket throws a ReadException for a body over its
                // maximum read size.
                byte[] body = new byte[protocol.getBodyLength(head, ByteOrder.BIG_ENDIAN)];
                in.readFully(body);
                OriginalData data = new OriginalData();
                // Only the body is kept, while OkSocket's OriginalData also carries the header
                // bytes.
                data.setBodyBytes(body);
                for (SocketActionAdapter a : receivers) a.onSocketReadResponse(target, "action_read_response", data);
            }
        } catch (Exception e) {
            disconnect(s, new ReadException(e));
        }
    }

    /** Sends while connected; dropped otherwise. */
    @Override
    public synchronized void send(final ISendable sendable) {
        if (!connected) {
            return;
        }
        final Socket s = socket;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(sendable.parse());
                    out.flush();
                } catch (IOException e) {
                    disconnect(s, e);
                }
            }
        });
    }

    void pulseSent(IPulseSendable pulse) {
        for (SocketActionAdapter a : receivers) a.onPulseSend(info, pulse);
    }

    /** Ends the current connection, reporting the given cause (null when asked for). */
    void disconnect(Exception e) {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        disconnect(s, e);
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    private void disconnect(Socket s, Exception e) {
        if (s != null && close(s)) {
            for (SocketActionAdapter a : receivers) a.onSocketDisconnection(info, "action_disconnection", e);
        }
    }

    /** Closes s if it is still the current connection; true if it was. */
    private synchronized boolean close(Socket s) {
        if (socket != s) {
            return false;
        }
        socket = null;
        connected = false;
        pulseManager.dead();
        writer.shutdown();
        try {
            s.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
