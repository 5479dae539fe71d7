/*
 * Wraps a multicast socket bound to port 1900 and joined to the SSDP group. It sends text to that
 * group and receives one datagram per call, waiting at most 6 seconds. The constructor can throw
 * IOException, and the owner must call close when done.
 */
package com.evrovex.screensync.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class SSDPSocket {
    private MulticastSocket multicastSocket;
    private InetAddress inetAddress;

    public SSDPSocket() throws IOException {
        multicastSocket = new MulticastSocket(1900);
        inetAddress = InetAddress.getByName("239.255.255.250");
        multicastSocket.joinGroup(inetAddress);
        // Peers answer within the request's MX (5 s), so a longer silence ends the wait.
        multicastSocket.setSoTimeout(6000);
    }

    public void send(String message) throws IOException {
        DatagramPacket datagramPacket = new DatagramPacket(message.getBytes(), message.length(),
                inetAddress, 1900);
        multicastSocket.send(datagramPacket);
    }

    public DatagramPacket receive() throws IOException {
        // A fresh 1024-byte buffer on each call keeps returned packets from sharing storage.
        // Longer datagrams are cut to 1024 bytes.
        byte[] buffer = new byte[1024];
        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
        // Blocks for up to the 6000 ms timeout, then throws SocketTimeoutException, which
        // DeviceManager treats as the end of replies.
        multicastSocket.receive(datagramPacket);
        return datagramPacket;
    }

    public void close() {
        if (multicastSocket != null) {
            multicastSocket.close();
        }
    }
}
