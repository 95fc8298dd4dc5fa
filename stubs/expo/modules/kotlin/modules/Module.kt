// Stand-in for Expo's module runtime (expo-modules-core), which no registry serves as a JVM
// library: only what XrayVpnModule calls, and ModuleHolder, the host's part. Events go to a
// callback instead of JavaScript.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?, val onEvent: (String, Map<String, Any?>) -> Unit)

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

class ModuleDefinitionData {
    var onCreate: () -> Unit = {}
    var onDestroy: () -> Unit = {}
    var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    /**
     * Name and Events record nothing in this stub, while Expo uses Name as the module's JavaScript
     * name and Events to declare the events sendEvent may send.
     */
    fun Name(name: String) {}

    fun Events(vararg names: String) {}

    fun OnCreate(body: () -> Unit) { onCreate = body }

    fun OnDestroy(body: () -> Unit) { onDestroy = body }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult = body }

    fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

    @Suppress("UNCHECKED_CAST")
    fun <P0> Function(name: String, body: (P0) -> Any?) { functions[name] = { body(it[0] as P0) } }

    // An async function runs at once; what it throws stands for the rejected promise.
    fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

    fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) = Function(name, body)
}

fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** Хост: загружает модуль, как Expo, и передаёт ему вызовы из JavaScript и результаты экранов */
class ModuleHolder(module: Module, appContext: AppContext) {
    private val definition: ModuleDefinitionData

    init {
        module.appContext = appContext
        definition = module.definition()
        definition.onCreate()
    }

    fun call(name: String, vararg args: Any?) = definition.functions.getValue(name)(args.toList())

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) =
        definition.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode))

    fun destroy() = definition.onDestroy()
}
