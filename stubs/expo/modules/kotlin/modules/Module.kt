// Stand-in for Expo modules core's Module and ModuleDefinition (expo-modules-core is not served in a
// form that runs on the JVM): only the members the modules call. A module's definition() gives its
// name, events, functions by name and lifecycle blocks; the host calls them as the app's JS would.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to the host, which passes it on to JS. */
  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) = appContext.onEvent(this, name, body)
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** A function JS may call; [types] are those of its parameters, a trailing Promise included. */
class ModuleFunction(val isAsync: Boolean, private val types: List<KType>, private val body: (List<Any?>) -> Any?) {
  /** Runs the function with JS's arguments; a JS number becomes an Int where the function takes one. */
  fun call(args: List<Any?>): Any? {
    require(args.size == types.size) { "takes ${types.size} arguments, got ${args.size}" }
    return body(args.mapIndexed { i, arg -> if (arg is Number && types[i].classifier == Int::class) arg.toInt() else arg })
  }

  /** One that takes a Promise last settles it itself; any other resolves with its result. A throw rejects it. */
  fun callAsync(args: List<Any?>, promise: Promise) {
    try {
      if (types.lastOrNull()?.classifier == Promise::class) call(args + promise) else promise.resolve(call(args))
    } catch (error: CodedException) {
      promise.reject(error)
    } catch (error: Throwable) {
      promise.reject("ERR_UNEXPECTED", error.message ?: error.toString(), error)
    }
  }
}

class ModuleDefinitionData {
  var name = ""
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, ModuleFunction>()
  var onDestroy: () -> Unit = {}
  var onActivityEntersForeground: () -> Unit = {}

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnDestroy(block: () -> Unit) { onDestroy = block }
  fun OnActivityEntersForeground(block: () -> Unit) { onActivityEntersForeground = block }

  fun add(name: String, isAsync: Boolean, vararg types: KType, body: (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(isAsync, types.toList(), body)
  }

  // Not generic, so that a lambda without parameters picks it over the one-parameter form.
  fun Function(name: String, body: () -> Any?) = add(name, false) { body() }
  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, typeOf<P0>()) { body(it[0] as P0) }
  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, false, typeOf<P0>(), typeOf<P1>(), typeOf<P2>()) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    add(name, false, typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true) { body() }
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, typeOf<P0>()) { body(it[0] as P0) }
  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, typeOf<P0>(), typeOf<P1>()) { body(it[0] as P0, it[1] as P1) }
}
