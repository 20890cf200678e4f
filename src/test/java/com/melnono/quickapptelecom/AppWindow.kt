package com.melnono.quickapptelecom

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.melnono.quickapptelecom.stubs.BackendStub
import com.melnono.quickapptelecom.ui.screens.ServicesScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: opens the services screen in a window on the backend stand-in, until it is closed.
 */
@RunWith(RobolectricTestRunner::class)
class AppWindow {
    @Test
    fun open() {
        // Port 8080 matches the default api.baseUrl, which ServicesScreen reaches through
        // RetrofitClient.
        val stub = BackendStub(8080)
        System.setProperty("java.awt.headless", "false")
        // application blocks until the window closes. exitProcessOnExit = false keeps the JVM
        // alive so stub.stop still runs.
        application(exitProcessOnExit = false) {
            Window(onCloseRequest = ::exitApplication, title = "Services") { ServicesScreen() }
        }
        stub.stop()
    }
}
