// Stand-in for Expo's module API (expo-modules-core): a module, the definition DSL it builds, and
// the built definition that the host calls by name, as the runtime calls it from JavaScript.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Handed in by the host before the definition is built. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, Any?>,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val onDestroy: () -> Unit
) {
  /** A Function's value (or its exception), Unit reaching JavaScript as null; an AsyncFunction's Promise. */
  fun call(name: String, args: List<Any?>): Any? {
    val function = functions[name] ?: throw NoSuchElementException("$this has no function $name")
    return function(args).takeUnless { it == Unit }
  }

  fun destroy() = onDestroy()

  override fun toString() = name
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).run { ModuleDefinitionData(name, constants, functions, onDestroy) }

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  internal var name = ""
  internal val constants = mutableMapOf<String, Any?>()
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  internal var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg constants: Pair<String, Any?>) {
    this.constants.putAll(constants)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  /**
   * An extension, not a plain member, so that a body with no declared parameter takes the member
   * `Function(name, () -> R)` instead of being read as `{ it -> … }`.
   */
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2, R> Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    async(name, P0::class == Promise::class) { body(it[0] as P0) }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    async(name, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) {
    async(name, P3::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  }

  /**
   * A body whose last parameter is a Promise settles it itself; any other body's value resolves
   * it. A throw rejects it either way.
   */
  @PublishedApi internal fun async(name: String, takesPromise: Boolean, body: (List<Any?>) -> Any?) {
    functions[name] = { args ->
      Promise().also { promise ->
        try {
          val value = body(if (takesPromise) args + promise else args)
          if (!takesPromise) promise.resolve(value)
        } catch (e: Exception) {
          promise.reject(e)
        }
      }
    }
  }
}
