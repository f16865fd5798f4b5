// Stand-in for Expo's module API (expo-modules-core), which can't be built or run here: only what
// the modules and their host call, written from those callers.
package expo.modules.kotlin

import android.content.Context

import expo.modules.kotlin.exception.CodedException

/** What the runtime hands a module: the Android context it runs in. */
class AppContext(val reactContext: Context?)

/** An async call's result: settled once, with a value or with a coded error. */
class Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var error: CodedException? = null
    private set

  fun resolve(value: Any?) {
    if (settled) return
    settled = true
    this.value = value
  }

  fun reject(e: Throwable) {
    if (settled) return
    settled = true
    error = e as? CodedException ?: CodedException("ERR_UNEXPECTED", e.message ?: e.toString(), e)
  }
}
