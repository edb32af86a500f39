package app.route;

import static org.junit.Assert.assertEquals;

import com.albetia.route_lib.model.LatLon;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A driver's report goes to the report server, which keeps it and says so. */
@RunWith(RobolectricTestRunner.class)
public class ReportServerJobTest {

    RouteManager manager;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        manager = new RouteManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aReportIsTaken() {
        final long now = System.currentTimeMillis();
        assertEquals(0, manager.sendReport(new LatLon(25.77, -80.19), 90f, "Low bridge", "11 ft 6 in", now, now,
                new LatLon(25.76, -80.19), 12f, 0f));
    }
}
