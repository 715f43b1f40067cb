/*
 * Checks that creating RootActivityImpl leaves a start request for iBeaconService among the
 * application's recorded started services.
 */
package jp.gartador.hanamarudaikou2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.gartador.hanamarudaikou2.beacon.service.iBeaconService;

@RunWith(RobolectricTestRunner.class)
public class RootActivityImplTest {
    @Test
    public void startsTheBeaconService() {
        // setup() carries the activity through create, start and resume, so onCreate has run
        // before the check.
        Robolectric.buildActivity(RootActivityImpl.class).setup();
        assertEquals(iBeaconService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
