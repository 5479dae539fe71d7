/*
 * Unchangeable record of a discovered computer: three strings set once in the constructor. Nothing
 * checks them for null.
 */
package com.evrovex.screensync.demo.socket.udp;

/**
 * 搜索到的电脑：名称、上次连接时间的说明、IP地址
 */
public class Device {
    private String name;
    private String lastTime;
    private String ipAddress;

    public Device(String name, String lastTime, String ipAddress) {
        this.name = name;
        this.lastTime = lastTime;
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
