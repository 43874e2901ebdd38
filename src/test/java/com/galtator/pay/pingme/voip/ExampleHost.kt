package com.galtator.pay.pingme.voip

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Looper
import android.os.PowerManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

/**
 * The example: plays the host app's part for PingmeVoipPlugin, with Robolectric as Android and the
 * stand-in messenger as the Flutter engine. It runs the calls file given by -Dcalls:
 * `mvn -B -q test -Dtest=ExampleHost -Dcalls=example/calls.txt`. The tests reuse its host part.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    companion object {
        const val CHANNEL = "com.galtator.pay.pingme/voip_service"
        const val NOTIFICATION_ID = 8888

        /** The host of the test before, whose engines and service would otherwise carry over. */
        private var previous: ExampleHost? = null
    }

    class Engine(val messenger: BinaryMessenger, val plugin: PingmeVoipPlugin, val binding: FlutterPlugin.FlutterPluginBinding) {
        /** The calls the plugin made to this engine's Dart side. */
        val events = ArrayList<String>()
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val launcher = ComponentName(app.packageName, "${app.packageName}.MainActivity")
    val engines = ArrayList<Engine>()
    /** What the example prints, line by line. */
    val out = ArrayList<String>()
    var service: ServiceController<VoIPCallForegroundService>? = null
    private var startId = 0
    private var shownNotification = "notification none"
    /** Whether the proximity lock was held when Android last settled. */
    var lockHeld = false
        private set

    init {
        // Robolectric gives each test a new application but keeps the classes' statics. A new
        // process starts with none: end the test before's engines and service, and let the
        // plugin register its receiver with this application.
        previous?.close()
        previous = this
        PingmeVoipPlugin::class.java.getDeclaredField("receiverRegistered")
            .apply { isAccessible = true }.setBoolean(null, false)
        // The device's part: a proximity screen-off wake lock, and the app's launcher activity.
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    /** Attaches a new engine with a real PingmeVoipPlugin, as the Flutter app does. */
    fun attach(): Engine {
        val messenger = BinaryMessenger()
        val engine = Engine(messenger, PingmeVoipPlugin(), FlutterPlugin.FlutterPluginBinding(app, messenger))
        messenger.dartListener = { _, call ->
            val event = listOfNotNull("event", call.method, call.arguments).joinToString(" ")
            engine.events.add(event)
            out.add(event)
        }
        engine.plugin.onAttachedToEngine(engine.binding)
        engines.add(engine)
        return engine
    }

    fun detach(engine: Engine) {
        engine.plugin.onDetachedFromEngine(engine.binding)
        engines.remove(engine)
    }

    fun close() {
        engines.toList().forEach(::detach)
        destroyService()
    }

    private fun destroyService() {
        service?.destroy()
        service = null
    }

    /** Sends a method call from Dart, without letting Android run, and returns the answer. */
    fun send(method: String, arguments: Map<String, Any?>? = null): String {
        var answer = "no answer"
        engines[0].messenger.send(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = "error $errorCode $errorMessage"
            }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /** Sends a method call and lets Android run. */
    fun call(method: String, arguments: Map<String, Any?>? = null): String =
        send(method, arguments).also { settle() }

    /** Presses the button with that label on notification 8888, as the user would. */
    fun tap(label: String) {
        val button = notification8888()?.actions?.firstOrNull { it.title == label }
        if (button == null) out.add("no button $label") else button.actionIntent.send()
        settle()
    }

    /** Android reports an audio focus change to the listener of the last focus request. */
    fun focus(change: Int) {
        val request = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        if (request == null) out.add("no audio focus request") else request.listener.onAudioFocusChange(change)
        settle()
    }

    fun pass(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    fun notification8888(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NOTIFICATION_ID)

    /** Notification 8888 as the example prints it. */
    fun notification(): String {
        val n = notification8888() ?: return "notification none"
        val labels = n.actions.orEmpty().joinToString(",") { it.title }
        return "notification ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
            "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | $labels"
    }

    /**
     * Does what Android does and Robolectric leaves out: delivers the intents started for the
     * service to one instance, and runs what is due on the main looper. Then notes what changed.
     */
    fun settle() {
        val shadowApp = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var delivered = false
            while (true) {
                val intent = shadowApp.nextStartedService ?: break
                delivered = true
                val controller = service
                    ?: Robolectric.buildService(VoIPCallForegroundService::class.java, intent).create()
                service = controller
                controller.get().onStartCommand(intent, 0, ++startId)
                if (shadowOf(controller.get()).isStoppedBySelf) destroyService()
            }
            while (shadowApp.nextStoppedService != null) {
                delivered = true
                destroyService()
            }
        } while (delivered)

        val shown = notification()
        if (shown != shownNotification) out.add(shown)
        shownNotification = shown
        val held = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
        if (held != lockHeld) out.add(if (held) "proximity lock held" else "proximity lock released")
        lockHeld = held
        while (true) {
            val started = shadowApp.nextStartedActivity?.component ?: break
            out.add("activity ${started.packageName}/${started.className}")
        }
    }

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("Give the calls file: -Dcalls=FILE"))
        attach()
        for (line in calls.readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            when (command) {
                "tap" -> tap(rest)
                "focus" -> focus(rest.toInt())
                "wait" -> pass(rest.toLong())
                else -> {
                    val arguments = if (rest.isEmpty()) null else JSONObject(rest).let { json ->
                        json.keys().asSequence().associateWith { key -> json.get(key).takeUnless { it == JSONObject.NULL } }
                    }
                    out.add("$command -> ${send(command, arguments)}")
                    settle()
                }
            }
            out.forEach(::println)
            out.clear()
        }
    }
}
