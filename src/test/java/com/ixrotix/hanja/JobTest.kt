package com.ixrotix.hanja

import com.google.firebase.auth.FirebaseAuth
import com.ixrotix.hanja.host.Host
import com.ixrotix.hanja.stub.StubApiServer
import org.junit.After
import org.junit.Before

/** A job test runs against its own stub API server and leaves nobody signed in. */
abstract class JobTest {
    protected lateinit var server: StubApiServer

    @Before
    fun startServer() {
        server = Host.startServer()
    }

    @After
    fun stopServer() {
        server.stop()
        FirebaseAuth.getInstance().signOut()
    }
}
