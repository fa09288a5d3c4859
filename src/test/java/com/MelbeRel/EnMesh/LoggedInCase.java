package com.MelbeRel.EnMesh;

import devices.RouterStandIn;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that start on the home screen: a fresh router stand-in, logged in to with
 * TestSupport's credentials, stopped after each test.
 */
public abstract class LoggedInCase {

    protected RouterStandIn router;
    protected HomeActivity home;

    @Before
    public void logIn() throws Exception {
        router = TestSupport.startRouter(TestSupport.USER, TestSupport.PASSWORD);
        home = TestSupport.home();
    }

    @After
    public void stopRouter() {
        router.stop();
    }
}
