// The example host, the project's start: it does the Expo runtime's part for the two modules, under
// Robolectric, on the stand-in phone and boards of stubs/device, and calls them as read from a file.
//   mvn -q test -Dtest=UsbHostExample -Dcalls=example.calls
package com.taldavik.mcuport

import android.os.Looper

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class UsbHostExample {

  @Test
  fun run() {
    Phone.setUp(usbHost = true)
    Phone.plug("/dev/bus/usb/001/002", 0x303a, 0x1001, "Espressif", "ESP32-S3", Phone.cdcAcm())
    Phone.plug("/dev/bus/usb/001/003", 0x1234, 0x5678, "Generic", "USB keypad", Phone.hid())
    val modules = load()
    modules.values.forEach { println("${it.name} constants ${it.constants}") }

    for (line in File(System.getProperty("calls", "example.calls")).readLines().filter { it.isNotBlank() }) {
      val words = line.trim().split(Regex("\\s+"))
      val (module, function) = words[0].split(".")
      val result = try {
        "= " + call(modules.getValue(module), function, words.drop(1).map(::argument))
      } catch (e: CodedException) {
        "! ${e.code}: ${e.message}"
      }
      println("$line $result")
    }
    modules.values.forEach { it.destroy() }
  }

  companion object {
    /** Creates each module that expo-module.config.json lists and builds its definition. */
    fun load(): Map<String, ModuleDefinitionData> {
      val names = JSONObject(File("expo-module.config.json").readText())
        .getJSONObject("android").getJSONArray("modules")
      return (0 until names.length()).map { i ->
        val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(RuntimeEnvironment.getApplication())
        module.definition()
      }.associateBy { it.name }
    }

    /** A function's value; an async one's once the main looper has run, or its rejection thrown. */
    fun call(module: ModuleDefinitionData, function: String, args: List<Any?>): Any? {
      val result = module.call(function, args)
      if (result !is Promise) return result
      shadowOf(Looper.getMainLooper()).idle()
      result.error?.let { throw it }
      check(result.settled) { "$module.$function did not settle" }
      return result.value
    }

    /** A whole number (decimal or 0x…), true or false, or else a string. */
    private fun argument(word: String): Any = when {
      word == "true" || word == "false" -> word.toBoolean()
      word.startsWith("0x") -> word.substring(2).toInt(16)
      else -> word.toIntOrNull() ?: word
    }
  }
}
