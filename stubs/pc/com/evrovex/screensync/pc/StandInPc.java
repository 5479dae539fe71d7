package com.evrovex.screensync.pc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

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
 *   pc.send(0x4000, "{ok}");  pc.close();  pc.received holds every frame in order.
 * To add an answer: one case in answer() below, using reply.send(cmd, fields) (or subclass and override answer()).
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

    /** Sends one frame back over the link that a frame came on. */
    public interface Link {
        void send(int cmd, String fields) throws IOException;
    }

    /** What the PC answers to each frame from the phone, over the control link or (udp) the search port. */
    protected void answer(Frame f, Link reply, boolean udp) throws IOException {
        switch (f.cmd) {
            case 0x1003: // search: {name}{control port}
                reply.send(0x1004, "{" + NAME + "}{" + getPort() + "}");
                break;
            case 0x1002: // pairing {Phone}{model}{version}{pin} over UDP: {ip}{control port}{pin}, {}{}{} when wrong; the register on the control link is not answered
                if (udp) reply.send(0x1004, pin.equals(f.fields().get(3)) ? "{" + server.getInetAddress().getHostAddress() + "}{" + getPort() + "}{" + pin + "}" : "{}{}{}");
                break;
            case 0x2101: // quick cast (UDP)
                if ("On".equals(f.fields().get(0))) reply.send(0x2101, "{ok}");
                break;
            case 0xFFFF: // pulse
                reply.send(0xFFFF, "");
                break;
            case 0x2001: // share screen: accepts the phone's stream
                if ("On".equals(f.fields().get(0))) reply.send(0x2001, "{ok}");
                break;
            case 0x3001: // remote desktop: points the phone at the desktop's stream
                if ("On".equals(f.fields().get(0))) reply.send(0x3001, "{ok}{rtsp://" + server.getInetAddress().getHostAddress() + ":8554/desktop}");
                break;
            case 0x6001: // mobile booth: {On|Off}{ip:port}{density}, the phone's RTSP stream
                reply.send(0x6001, "{ok}");
                break;
            case 0x2201: // mobile booth orientation
                System.out.println("PC: phone turned to " + f.fields().get(0) + " degrees");
                break;
            case 0x4504: // PPT status: {fileId}{page} of the deck open here, {}{} when none
                reply.send(0x4504, pptId == null ? "{}{}" : "{" + pptId + "}{" + pptPage + "}");
                break;
            case 0x4506: // PPT thumbnails {fileId}{All}{ip:port}: pushed over the phone's data channel
                new Thread(() -> pushThumbnails(f.fields().get(0), f.fields().get(2))).start();
                break;
            case 0x4502: // PPT go to page {n}
                pptPage = Integer.parseInt(f.fields().get(0));
                reply.send(0x4502, "{" + pptPage + "}");
                break;
            case 0x4503: // PPT {next} or {last}
                pptPage = Math.max(1, Math.min(PPT_PAGES, pptPage + ("next".equals(f.fields().get(0)) ? 1 : -1)));
                reply.send(0x4502, "{" + pptPage + "}");
                break;
            case 0x4500: // PPT {fileId}{On|Off}{..}: Off closes the deck
                if ("Off".equals(f.fields().get(1))) pptId = null;
                break;
            case 0x4000: // file upload {md5}{name}{size}{ip:port}{ok}: accepted, then pulled over the upload channel
                if (f.fields().size() == 5) {
                    reply.send(0x4000, "{ok}");
                    new Thread(() -> pullFile(f.fields())).start();
                } else if (f.fields().size() == 6) { // media push {md5}{name}{size}{rtsp url}{rotation}{ok}: plays it
                    play(f.fields().get(0));
                }
                break;
            case 0x4403: // play {fileId} from the start
                play(f.fields().get(0));
                break;
            case 0x4402: // {fileId}{Pause|Continue}
                playPaused = "Pause".equals(f.fields().get(1));
                break;
            case 0x4400: // seek {fileId}{ms}
                playPos = Integer.parseInt(f.fields().get(1));
                break;
            case 0x4404: // speed {fileId}{multiple}
                playSpeed = Integer.parseInt(f.fields().get(1));
                break;
            default:
                break;
        }
    }

    /** The pushed file playing here (a file id), its position in ms, pause and speed; reported as 44 05 {id}{ms} each half second. */
    public volatile String playingId;
    public volatile int playPos, playSpeed = 1;
    public volatile boolean playPaused;
    private Thread player;

    synchronized void play(String id) {
        playingId = id;
        playPos = 0;
        playPaused = false;
        if (player != null) return;
        player = new Thread(() -> {
            try {
                while (!server.isClosed()) {
                    Thread.sleep(500);
                    if (!playPaused) {
                        playPos += 500 * playSpeed;
                        send(0x4405, "{" + playingId + "}{" + playPos + "}");
                    }
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("PC: playback reports ended (" + e + ")");
            }
        }, "stand-in PC player");
        player.setDaemon(true);
        player.start();
    }

    /** The deck open here (a file id), its page, and the page count of every deck. */
    public volatile String pptId;
    public volatile int pptPage = 1;
    public static final int PPT_PAGES = 3;

    /** The phone's data-channel port from "ip:port"; the PC connects back to the control link's peer address. */
    private Socket connectBack(String ipPort) throws IOException {
        return new Socket(phone.getInetAddress(), Integer.parseInt(ipPort.substring(ipPort.lastIndexOf(':') + 1)));
    }

    /** Each page as a JPEG (page n: n black marks on white): 45 07 {id}{page}{end on the last page}{pages}{length}{start}, the JPEG, the same with {end}. */
    void pushThumbnails(String id, String ipPort) {
        try (Socket s = connectBack(ipPort)) {
            OutputStream out = s.getOutputStream();
            for (int i = 1; i <= PPT_PAGES; i++) {
                BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 320, 180);
                g.setColor(Color.BLACK);
                for (int k = 0; k < i; k++) g.fillRect(20 + 40 * k, 70, 30, 40);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                String fields = "{" + id + "}{" + i + "}{" + (i == PPT_PAGES ? "end" : "") + "}{" + PPT_PAGES + "}{" + jpeg.size() + "}";
                out.write(frame(0x4507, fields + "{start}"));
                out.flush();
                Thread.sleep(50); // the phone reads the start frame alone, then the image with the end frame
                byte[] end = frame(0x4507, fields + "{end}");
                byte[] page = Arrays.copyOf(jpeg.toByteArray(), jpeg.size() + end.length);
                System.arraycopy(end, 0, page, jpeg.size(), end.length);
                out.write(page); // in one write: the image's last bytes must come with the end frame
                out.flush();
                Thread.sleep(50);
            }
            System.out.println("PC -> " + PPT_PAGES + " page images of " + id + " to port " + s.getPort());
        } catch (IOException | InterruptedException e) {
            System.out.println("PC: page images not sent (" + e + ")");
        }
    }

    /** Pulls an upload: 40 01 {md5}, then the file's raw bytes and the 40 02 {md5} stop frame; a .ppt/.pptx is opened. */
    void pullFile(List<String> fields) {
        try (Socket s = connectBack(fields.get(3))) {
            s.getOutputStream().write(frame(0x4001, "{" + fields.get(0) + "}"));
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] data = new byte[Integer.parseInt(fields.get(2))];
            in.readFully(data);
            byte[] stop = new byte[6];
            in.readFully(stop);
            stop = Arrays.copyOf(stop, ((stop[4] & 0xFF) << 8) | (stop[5] & 0xFF));
            in.readFully(stop, 6, stop.length - 6);
            File dir = new File(System.getProperty("java.io.tmpdir"), "stand-in-pc-files");
            dir.mkdirs();
            File file = new File(dir, new File(fields.get(1)).getName());
            Files.write(file.toPath(), data);
            System.out.println("PC: received " + file + " (" + data.length + " bytes), then " + new Frame(stop));
            if (file.getName().matches(".*\\.pptx?")) {
                pptId = fields.get(0);
                pptPage = 1;
            }
        } catch (IOException e) {
            System.out.println("PC: upload not pulled (" + e + ")");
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
                answer(f, this::send, false);
            }
        } catch (EOFException e) {
            System.out.println("PC: phone closed the connection");
        } catch (IOException e) {
            System.out.println("PC: connection ended (" + e.getMessage() + ")");
        }
    }

    /** The name the search finds, and the pairing pin (printed at start). */
    public static final String NAME = "Stand-in PC";
    public final String pin = String.format("%04d", new java.util.Random().nextInt(10000));

    /** Also takes the quick cast, the search and the pairing on this UDP port (0: a free one), answered in answer(). */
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
                    answer(f, (cmd, fields) -> {
                        byte[] a = frame(cmd, fields);
                        udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                        System.out.println("PC -> udp " + new Frame(a));
                    }, true);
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
        pc.startUdp(9844);
        System.out.println("PC: listening on 127.0.0.1:" + pc.getPort() + " (TCP), UDP 9844 (search, pairing, quick cast); pin " + pc.pin);
        pc.acceptLoop();
    }
}
