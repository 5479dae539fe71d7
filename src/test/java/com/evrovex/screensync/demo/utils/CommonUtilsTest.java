/*
 * Checks CommonUtils' brace-field parser, version-name-to-code conversion and RTSP host
 * replacement, and IpV4Util's default-mask segment test, each against fixed inputs and expected
 * results.
 */
package com.evrovex.screensync.demo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class CommonUtilsTest {

    @Test
    public void extractMessageKeepsEmptyFieldsInOrder() {
        // Four brace pairs give four fields in order, and the empty first pair is kept as "". Text
        // with no braces gives an empty list.
        assertEquals(Arrays.asList("", "63345", "1234", "/127.0.0.1"),
                CommonUtils.extractMessage("{}{63345}{1234}{/127.0.0.1}"));
        assertEquals(Collections.emptyList(), CommonUtils.extractMessage("ok"));
    }

    @Test
    public void versionNameToCodeKeepsTheOrderOfVersionsAndToleratesEmpty() {
        // Only 1.0.48 is pinned to an exact code, 1048. The next two lines check ordering alone,
        // including a longer last part against a shorter one.
        assertEquals(1048, CommonUtils.versionNameToCode("1.0.48"));
        assertTrue(CommonUtils.versionNameToCode("1.0.100") > CommonUtils.versionNameToCode("1.0.9"));
        assertTrue(CommonUtils.versionNameToCode("1.1.0") > CommonUtils.versionNameToCode("1.0.99"));
        assertEquals(0, CommonUtils.versionNameToCode(""));
        assertEquals(0, CommonUtils.versionNameToCode(null));
    }

    @Test
    public void replaceStringSwapsOnlyTheHost() {
        assertEquals("rtsp://127.0.0.1:8554/test.vts", CommonUtils.replaceString("rtsp://0.0.0.0:8554/test.vts", "127.0.0.1"));
        // With no port in the URL, no port appears in the result: only the host between "//" and
        // the path is swapped.
        assertEquals("rtsp://127.0.0.1/live", CommonUtils.replaceString("rtsp://phone/live", "127.0.0.1"));
    }

    @Test
    public void sameSegmentUnderDefaultMask() {
        assertTrue(IpV4Util.checkSameSegmentByDefault("192.168.1.5", "192.168.1.200"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1.5", "192.168.2.5"));
        // Three octets, or an octet above 255, count as not in the same segment.
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1", "192.168.1.5"));
        assertFalse(IpV4Util.checkSameSegmentByDefault("192.168.1.300", "192.168.1.5"));
    }
}
