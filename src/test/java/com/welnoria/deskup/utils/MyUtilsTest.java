/*
 * Checks that MyUtils.toMd5 returns the lowercase 32-digit hex MD5 digest of a string.
 */
package com.welnoria.deskup.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyUtilsTest {

    @Test
    public void toMd5GivesTheHexDigest() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MyUtils.toMd5("123456"));
    }
}
