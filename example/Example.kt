package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Starts the modules under Robolectric and runs the calls file named by -Dcalls, line by line. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host(print = true)
    File(System.getProperty("calls", "example/calls.txt")).forEachLine { host.run(it) }
    host.awaitPromises()
  }
}
