package com.melrelix.web

import com.github.mvysny.kaributesting.v10.MockVaadin
import com.github.mvysny.kaributesting.v10.Routes
import com.melrelix.stub.SchedulerStub
import java.net.ServerSocket

/**
 * Starts the stand-in scheduler server once per test run, on a free port that the web side is pointed at.
 */
object TestServer {
    private val started by lazy {
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("melrelix.stub.port", port.toString())
        System.setProperty(WebConfigs.WEB_SERVER, "127.0.0.1:$port")
        System.setProperty(WebConfigs.WEB_FOCUS, "false")
        SchedulerStub.start(port)
    }
    private val routes by lazy { Routes().autoDiscoverViews("com.melrelix.web") }

    fun start() {
        started
    }

    /** A mocked Vaadin UI, with the server running. */
    fun setupUi() {
        start()
        MockVaadin.setup(routes)
    }
}
