/*
 * Checks that when consent is held from launch, a connect logs autoConnected but not
 * firstConnected, which AutoConnectTest expects only when consent comes after launch.
 */
package com.github.shadowsocks.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class StartedWithConsentTest {

    @BeforeClass
    public static void consentHeldBeforeStart() {
        // Runs before any test in the class, so VpnService.prepare reports consent from the start.
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void connectLogsNoFirstConnected() {
        ShadowsocksApp.instance.startVPN();
        assertTrue(AdjustLog.logged(Event.autoConnected));
        assertFalse(AdjustLog.logged(Event.firstConnected));
    }
}
