/*
 * Smoke test: on a fresh app, with no permissions or Bluetooth set, both plugins resolve by
 * service name, and cancel answers a plain OK on each.
 */
package com.velnovik.appturepay.sandbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsAndReachesBothPluginsThroughConfigXml() throws Exception {
        App app = new App();
        assertEquals("OK \"OK\"", app.exec("PaymentQR", "cancel", "[]").last());
        assertEquals("OK \"OK\"", app.exec("PosBluetooth", "cancel", "[]").last());
    }
}
