package example

import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * The host's part of the app, and no more: it creates each module that expo-module.config.json
 * lists with the app's context and a started activity, calls their functions by name as the app's
 * JavaScript would, and passes on their events. Each line it runs is `Module.function [JSON array
 * of arguments]`, or what the device or its user does: `wait MS`, `foreground`, `destroy`,
 * `allow-overlay`. Whatever it has to say goes to [lines] and, with [print], to standard output.
 */
class Host(
  activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get(),
  private val print: Boolean = false,
) {
  val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
  val appContext = AppContext(activity.applicationContext, activity) { module, name, body ->
    say("event ${modules.entries.first { it.value.first === module }.key}.$name ${JSONObject(body)}")
  }
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val promises = mutableListOf<HostPromise>()

  init {
    val classes = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until classes.length()) {
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
  }

  private fun say(line: String) {
    lines += line
    if (print) println(line)
  }

  /** Runs one line, then lets the main looper run what is due; gives a function's result or promise. */
  fun run(line: String): Any? {
    val (command, rest) = (line.trim().split(Regex("\\s+"), limit = 2) + "").take(2)
    val result = when (command) {
      "" -> null
      "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
      "foreground" -> modules.values.forEach { it.second.onActivityEntersForeground() }
      "destroy" -> modules.values.forEach { it.second.onDestroy() }
      "allow-overlay" -> ShadowSettings.setCanDrawOverlays(true)
      else -> call(command, rest)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return result
  }

  private fun call(command: String, json: String): Any? = try {
    val (module, name) = command.split('.', limit = 2)
    val function = modules[module]?.second?.functions?.get(name) ?: error("no function $command")
    val array = JSONArray(json.ifBlank { "[]" })
    val args = (0 until array.length()).map { array.opt(it).takeIf { v -> v != JSONObject.NULL } }
    if (function.isAsync) {
      HostPromise(command).also { synchronized(promises) { promises += it }; function.callAsync(args, it) }
    } else {
      function.call(args).also { say("$command -> ${JSONObject.wrap(it)}") }
    }
  } catch (error: Throwable) {
    say("$command error: $error")
    error
  }

  /** Waits, in real time, up to [ms] for every promise to settle, the main looper running meanwhile. */
  fun awaitPromises(ms: Long = 30_000) {
    val end = System.currentTimeMillis() + ms
    while (synchronized(promises) { promises.any { it.outcome == null } } && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
  }

  inner class HostPromise(private val command: String) : Promise {
    @Volatile var outcome: String? = null

    override fun resolve(value: Any?) = settle("$command -> ${JSONObject.wrap(value)}")

    override fun reject(code: String, message: String?, cause: Throwable?) = settle("$command rejected $code: $message")

    private fun settle(text: String) {
      outcome = text
      say(text)
    }
  }
}
