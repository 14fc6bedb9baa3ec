/*
 * Starting a Device registers the sdk table, whose pairs count is 21. It also makes
 * plugin.advertisingId loadable with require, with getAdvertisingId and isTrackingEnabled as
 * functions.
 */
package com.welvilia.google.wansuiye.ru;

import static org.junit.Assert.assertEquals;

import example.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersTheSdkLibraryAndThePlugin() throws Exception {
        Device device = new Device();
        device.start();
        device.lua("n = 0 for name, f in pairs(sdk) do n = n + 1 end "
                + "plugin = require 'plugin.advertisingId'");
        assertEquals("21", device.eval("n"));
        assertEquals("function function", device.eval("type(plugin.getAdvertisingId) .. ' ' .. type(plugin.isTrackingEnabled)"));
    }
}
