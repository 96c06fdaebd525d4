package expo.example

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs a steps file through [Host] on Robolectric's Android, a step a line:
 * `<Module>.<function> <JSON array of args>`, `boot`, `network lost`, `network available`,
 * `wait <ms>`; `#` starts a comment.
 */
fun main(args: Array<String>) {
  System.setProperty(STEPS, args.firstOrNull() ?: "example/steps.txt")
  val result = JUnitCore().run(Request.method(ExampleHost::class.java, "run"))
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private const val STEPS = "example.steps"

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = Host()
    File(System.getProperty(STEPS)).readLines().map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .forEach { host.step(it) }
    host.close()
  }
}
