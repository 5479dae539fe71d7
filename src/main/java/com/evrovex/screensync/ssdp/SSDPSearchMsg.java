package com.evrovex.screensync.ssdp;

public class SSDPSearchMsg {
    private String mST;
    private int mMX = 5;

    public SSDPSearchMsg(String st) {
        mST = st;
    }

    @Override
    public String toString() {
        String header1 = "M-SEARCH * HTTP/1.1";
        String header2 = "Host:239.255.255.250:1900";
        String header3 = "Man:\"ssdp:discover\"";
        String header4 = "MX:" + mMX;
        // The constructor argument is used as the whole header line, e.g. "ST:miivii", not just
        // its value.
        String header5 = mST;
        // The extra CRLF leaves an empty line that ends the headers.
        return (header1 + "\r\n" + header2 + "\r\n" + header3 + "\r\n" + header4 + "\r\n" + header5 + "\r\n" + "\r\n");
    }
}
