package com.albetia.route_lib.model;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The route request's own rules. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    @Test
    public void avoidingTollsNeedsMinimizedTolls() {
        final Route.Builder builder = new Route.Builder();
        builder.setAvoidTolls(true);
        builder.setMinimizeTolls(false);
        assertFalse(builder.build().avoidTolls);
    }
}
