package com.evrovex.screensync.ssdp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A peer found by SSDP; its name comes from the UPnP device description.
 */
public class PeerDevice {

    /**
     * DOTALL lets the name span lines. The lazy group stops at the first closing tag, and the \s*
     * parts trim the surrounding space.
     */
    private static final Pattern FRIENDLY_NAME = Pattern.compile("<friendlyName>\\s*(.*?)\\s*</friendlyName>", Pattern.DOTALL);

    public String mFriendlyName;

    /**
     * Takes the friendly name from the device description XML; a description without one leaves it.
     */
    public void update(String descriptionXml) {
        // Null reads as empty, which never matches, so the old name stays.
        Matcher m = FRIENDLY_NAME.matcher(descriptionXml == null ? "" : descriptionXml);
        if (m.find()) {
            mFriendlyName = m.group(1);
        }
    }
}
