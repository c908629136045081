package nu.welriza.moondeck;

import org.junit.After;
import org.junit.Before;

import standin.StandIn;

/**
 * Runs a fresh stand-in server around each test and points the app at it.
 */
public abstract class WithStandIn {
    protected StandIn server;

    @Before
    public void start_server() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stop_server() {
        server.stop();
    }
}
