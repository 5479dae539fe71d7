package com.evrovex.screensync.pc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PC receiver (a host program this machine lacks); not compiled into the app.
 * It listens on 127.0.0.1 (control port 63345 unless told another), accepts the phone, asks it to
 * register (10 01), answers each pulse (FF FF) and prints every frame it gets.
 *
 * Frame, both ways: "Odin" | 2-byte total length, high byte first | 2-byte command | {fields} | 1-byte sum of all bytes before it.
 *
 * Standalone: java stubs/pc/com/evrovex/screensync/pc/StandInPc.java [port]
 * In a test (stubs/pc is a test source root):
 *   StandInPc pc = new StandInPc(0).start();      // free port: pc.getPort()
 *   StandInPc.Frame f = pc.await(0x3001, 5000);    // first frame with that command the phone sent, or null
 *   pc.send(0x4000, "{ok}");  pc.dropPhone();  pc.close();  pc.received holds every frame in order.
 * To add an answer: one case in answer() below, using send(cmd, fields) (or subclass and override answer()).
 */
public class StandInPc {
    public static final int CONTROL_PORT = 63345;
    private static final byte[] HEAD = {'O', 'd', 'i', 'n'};

    /** Every frame the phone sent, in order. */
    public final List<Frame> received = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private volatile Socket phone;
    private DatagramSocket udp;

    public StandInPc(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** What the PC answers to each frame from the phone. */
    protected void answer(Frame f) throws IOException {
        switch (f.cmd) {
            case 0xFFFF: // pulse
                send(0xFFFF, "");
                break;
            case 0x2001: // share screen: accepts the phone's stream
                if ("On".equals(f.fields().get(0))) send(0x2001, "{ok}");
                break;
            case 0x6001: // mobile booth: {On|Off}{ip:port}{density}, the phone's RTSP stream
                send(0x6001, "{ok}");
                break;
            case 0x2201: // mobile booth orientation
                System.out.println("PC: phone turned to " + f.fields().get(0) + " degrees");
                break;
            default:
                break;
        }
    }

    /** Called once the phone is connected. */
    protected void connected() throws IOException {
        send(0x1001, ""); // ask the phone to register
    }

    public StandInPc start() {
        Thread t = new Thread(this::acceptLoop, "stand-in PC");
        t.setDaemon(true);
        t.start();
        return this;
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                phone = s;
                System.out.println("PC: phone connected from " + s.getRemoteSocketAddress());
                connected();
                Thread t = new Thread(() -> readLoop(s), "stand-in PC reader");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            System.out.println("PC: stopped listening (" + e.getMessage() + ")");
        }
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] raw = new byte[6];
                in.readFully(raw);
                if (!Arrays.equals(Arrays.copyOf(raw, 4), HEAD)) {
                    throw new IOException("bad head " + hex(raw));
                }
                int len = ((raw[4] & 0xFF) << 8) | (raw[5] & 0xFF);
                raw = Arrays.copyOf(raw, len);
                in.readFully(raw, 6, len - 6);
                Frame f = new Frame(raw);
                System.out.println("PC <- " + f + (raw[len - 1] == sum(raw, len - 1) ? "" : "  (bad checksum)"));
                received.add(f);
                answer(f);
            }
        } catch (EOFException e) {
            System.out.println("PC: phone closed the connection");
        } catch (IOException e) {
            System.out.println("PC: connection ended (" + e.getMessage() + ")");
        }
    }

    /** Also takes the quick cast (21 01 over UDP, answered {ok} when On) on this UDP port (0: a free one). */
    public StandInPc startUdp(int port) throws IOException {
        udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    udp.receive(p);
                    Frame f = new Frame(Arrays.copyOf(p.getData(), p.getLength()));
                    System.out.println("PC <- udp " + f);
                    received.add(f);
                    if (f.cmd == 0x2101 && "On".equals(f.fields().get(0))) {
                        byte[] ok = frame(0x2101, "{ok}");
                        udp.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                System.out.println("PC: udp ended (" + e.getMessage() + ")");
            }
        }, "stand-in PC udp");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    /** Sends one frame to the connected phone. */
    public synchronized void send(int cmd, String fields) throws IOException {
        byte[] raw = frame(cmd, fields);
        OutputStream out = phone.getOutputStream();
        out.write(raw);
        out.flush();
        System.out.println("PC -> " + new Frame(raw));
    }

    public static byte[] frame(int cmd, String fields) {
        byte[] payload = fields.getBytes(StandardCharsets.UTF_8);
        int len = payload.length + 9;
        byte[] raw = Arrays.copyOf(HEAD, len);
        raw[4] = (byte) (len >> 8);
        raw[5] = (byte) len;
        raw[6] = (byte) (cmd >> 8);
        raw[7] = (byte) cmd;
        System.arraycopy(payload, 0, raw, 8, payload.length);
        raw[len - 1] = sum(raw, len - 1);
        return raw;
    }

    private static byte sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i];
        return (byte) s;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X ", x));
        return sb.toString().trim();
    }

    /** Waits up to timeoutMs for a frame with this command from the phone; null if none came. */
    public Frame await(int cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Frame f : received) if (f.cmd == cmd) return f;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Closes the phone's connection, as a PC that drops it. */
    public void dropPhone() throws IOException {
        phone.close();
    }

    public void close() throws IOException {
        server.close();
        if (phone != null) phone.close();
        if (udp != null) udp.close();
    }

    public static class Frame {
        public final byte[] raw;
        /** Command, e.g. 0x1002. */
        public final int cmd;
        /** The payload as text, e.g. "{On}{}". */
        public final String text;

        Frame(byte[] raw) {
            this.raw = raw;
            cmd = ((raw[6] & 0xFF) << 8) | (raw[7] & 0xFF);
            text = new String(raw, 8, raw.length - 9, StandardCharsets.UTF_8);
        }

        /** The contents of each {field} in order, empty ones kept. */
        public List<String> fields() {
            List<String> list = new ArrayList<>();
            Matcher m = Pattern.compile("\\{(.*?)\\}").matcher(text);
            while (m.find()) list.add(m.group(1));
            return list;
        }

        @Override
        public String toString() {
            return String.format("%04X %s", cmd, text);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInPc pc = new StandInPc(args.length > 0 ? Integer.parseInt(args[0]) : CONTROL_PORT);
        pc.startUdp(pc.getPort());
        System.out.println("PC: listening on 127.0.0.1:" + pc.getPort() + " (TCP, and UDP for the quick cast)");
        pc.acceptLoop();
    }
}
