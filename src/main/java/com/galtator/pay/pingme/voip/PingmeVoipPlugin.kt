/*
 * Connects a Flutter method channel to Android call handling. Dart calls start, update and stop a
 * foreground call service by sending it intents, ask the service for its state, and take or drop a
 * proximity wake lock and voice-call audio focus. In the other direction, notification buttons
 * arrive as broadcasts and are forwarded to every attached engine's channel. The companion holds
 * state shared by all plugin instances: the channel set, the single receiver registration, the
 * last application context and a start counter. onAttachedToEngine must run before any method
 * call, since it sets the context, audio manager and channel that the handlers read.
 */
package com.galtator.pay.pingme.voip

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One instance exists per Flutter engine. Its channel, audio focus request and wake lock belong to
 * that instance, while the companion's members are shared by every instance in the process.
 */
class PingmeVoipPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    companion object {
        private const val TAG = "PingmeVoipPlugin"
        private const val CHANNEL_NAME = "com.galtator.pay.pingme/voip_service"
        
        // Static set to track active channels so we can broadcast to all
        private val activeChannels = CopyOnWriteArraySet<MethodChannel>()
        
        /**
         * Holds the application context of the most recently attached engine. onMethodCall falls
         * back to it when this instance's own context is null.
         */
        private var appContext: Context? = null
        /**
         * Starts false and is set once the receiver is registered. Nothing resets it, so the
         * receiver is registered at most once per process, however many engines attach.
         */
        private var receiverRegistered = false

        // Monotonic VoIP-start sequence used to prevent a delayed stop (from
        // stopService below) from killing a service that a *newer* call has
        // already started — incremented in the startService branch.
        @Volatile private var startSequence = 0L
        /**
         * Delay before the deferred stop in stopService runs. During this window a new
         * startService call can bump startSequence, and the deferred stop then does nothing.
         */
        private const val STOP_SETTLE_MS = 500L
        
        /**
         * Turns each of the five call-action broadcasts into a Dart method call on every
         * registered channel, so every attached engine receives the same event. Broadcasts with
         * any other action, or a null intent, are dropped.
         */
        private val callActionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    "com.galtator.pay.pingme.ACTION_END_CALL" -> {
                        Log.d(TAG, "Notification action: End Call")
                        // Iterating a CopyOnWriteArraySet walks a snapshot, so an engine attaching
                        // or detaching during a broadcast cannot cause a
                        // ConcurrentModificationException.
                        activeChannels.forEach { channel ->
                            channel.invokeMethod("onNotificationEndCall", null)
                        }
                    }
                    "com.galtator.pay.pingme.ACTION_TOGGLE_MUTE" -> {
                        Log.d(TAG, "Notification action: Toggle Mute")
                        activeChannels.forEach { channel ->
                            channel.invokeMethod("onNotificationToggleMute", null)
                        }
                    }
                    "com.galtator.pay.pingme.ACTION_TOGGLE_SPEAKER" -> {
                        Log.d(TAG, "Notification action: Toggle Speaker")
                        activeChannels.forEach { channel ->
                            channel.invokeMethod("onNotificationToggleSpeaker", null)
                        }
                    }
                    "com.galtator.pay.pingme.ACTION_ANSWER_CALL" -> {
                        // If the broadcast has no call_id extra, this is null and Dart receives
                        // {"callId": null}.
                        val callId = intent.getStringExtra("call_id")
                        Log.d(TAG, "Notification action: Answer call $callId")
                        activeChannels.forEach { channel ->
                            channel.invokeMethod("onNotificationAnswer", mapOf("callId" to callId))
                        }
                    }
                    "com.galtator.pay.pingme.ACTION_DECLINE_CALL" -> {
                        val callId = intent.getStringExtra("call_id")
                        Log.d(TAG, "Notification action: Decline call $callId")
                        activeChannels.forEach { channel ->
                            channel.invokeMethod("onNotificationDecline", mapOf("callId" to callId))
                        }
                    }
                }
            }
        }

        /**
         * Is called on every attach but registers only the first time. A second registration of
         * the same receiver would deliver each broadcast twice and fire each Dart handler twice.
         */
        private fun registerReceiverIfNeeded(context: Context) {
            if (receiverRegistered) return
            val filter = IntentFilter().apply {
                addAction("com.galtator.pay.pingme.ACTION_END_CALL")
                addAction("com.galtator.pay.pingme.ACTION_TOGGLE_MUTE")
                addAction("com.galtator.pay.pingme.ACTION_TOGGLE_SPEAKER")
                addAction("com.galtator.pay.pingme.ACTION_ANSWER_CALL")
                addAction("com.galtator.pay.pingme.ACTION_DECLINE_CALL")
            }
            // Not exported: other apps cannot deliver these call actions. Below Android 13 a
            // receiver registered at run time is always exported, so there the sender must hold
            // the app's own signature permission (declared in the manifest).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    callActionReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                // This overload takes a broadcast permission as its third argument; the null
                // scheduler means onReceive runs on the main thread.
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(callActionReceiver, filter, "${context.packageName}.permission.VOIP_CALL_ACTION", null)
            }
            // Set only after registerReceiver returns, so if registration throws, a later attach
            // tries again.
            receiverRegistered = true
        }
    }

    /**
     * This engine's channel. onDetachedFromEngine clears it, which also silences the audio focus
     * listener for this instance.
     */
    private var channel: MethodChannel? = null
    private var context: Context? = null
    /**
     * Null if the system service lookup fails. Both audio focus helpers then do nothing, and
     * requestAudioFocus reports false.
     */
    private var audioManager: AudioManager? = null

    /**
     * Kept so that on API 26+ the abandon call can pass back the same request object that was
     * granted. Each request replaces it.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Created lazily, only on devices that support the proximity level, and then reused for later
     * acquire and release calls.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null
    
    /**
     * Forwards focus changes only to this instance's channel. Other values, such as
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, are ignored. A delayed grant shows up here as
     * AUDIOFOCUS_GAIN.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d(TAG, "Audio focus gained")
                channel?.invokeMethod("onAudioFocusGained", null)
            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Log.d(TAG, "Audio focus lost: $focusChange")
                channel?.invokeMethod("onAudioFocusLost", null)
            }
        }
    }
    
    /**
     * Sets the contexts and audio manager first and creates the channel before installing the
     * handler, so the handler never runs without a context. The channel is then added to the
     * shared set for broadcasts.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        appContext = binding.applicationContext
        audioManager = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
        
        // Register as an active channel and receiver
        channel?.let { activeChannels.add(it) }
        appContext?.let { registerReceiverIfNeeded(it) }
        
        // Clear any leftover notifications
        if (!VoIPCallForegroundService.isServiceRunning()) {
            // Runs only when the service reports it is not running, so a second engine attaching
            // during a live call does not remove that call's notification.
            try {
                val nm = appContext?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                nm?.cancel(VoIPCallForegroundService.NOTIFICATION_ID)
            } catch (e: Exception) { /* Ignored */ }
        }
    }
    
    /**
     * After this returns, no further calls reach the instance, so the wake lock and audio focus it
     * holds are released here rather than left with no owner.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel?.let { activeChannels.remove(it) }
        // No later call reaches this instance, so it lets go of its proximity lock and audio focus.
        releaseProximityLock()
        abandonAudioFocusInternal()
        channel = null
    }
    
    /**
     * Every handler needs a context. Without one, the call fails with NO_CONTEXT before any branch
     * runs.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val ctx = context ?: appContext ?: run {
            result.error("NO_CONTEXT", "Plugin context is null", null)
            return
        }
        
        when (call.method) {
            "startService" -> {
                val callId = call.argument<String>("callId") ?: ""
                val participantName = call.argument<String>("participantName") ?: "PingMe Call"
                val callType = call.argument<String>("callType") ?: "audio"
                val avatarUrl = call.argument<String>("avatarUrl") ?: ""
                val isMuted = call.argument<Boolean>("isMuted") ?: false
                val isSpeaker = call.argument<Boolean>("isSpeaker") ?: false
                val isConnected = call.argument<Boolean>("isConnected") ?: false
                // Defaults to isConnected, so a connected call counts as accepted. For example,
                // {isConnected: true} with no isAccepted sends is_accepted = true.
                val isAccepted = call.argument<Boolean>("isAccepted") ?: isConnected
                val isCaller = call.argument<Boolean>("isCaller") ?: false
                // Dart sends an int that fits 32 bits as Integer, a larger one as Long.
                val connectedTime = call.argument<Number>("connectedTime")?.toLong()

                try {
                    // Bumped before the intent is sent, so any deferred stop still pending sees a
                    // newer value and backs off. Example: stopService captures 3, startService
                    // raises it to 4, and at 500 ms the check finds 4 != 3 and returns.
                    startSequence++
                    val intent = Intent(ctx, VoIPCallForegroundService::class.java).apply {
                        action = "com.galtator.pay.pingme.START_VOIP_CALL"
                        putExtra("call_id", callId)
                        putExtra("participant_name", participantName)
                        putExtra("call_type", callType)
                        putExtra("avatar_url", avatarUrl)
                        putExtra("is_muted", isMuted)
                        putExtra("is_speaker", isSpeaker)
                        putExtra("is_connected", isConnected)
                        putExtra("is_accepted", isAccepted)
                        putExtra("is_caller", isCaller)
                        // A connectedTime of zero, a negative one or a missing one leaves the
                        // connected_time extra off the intent entirely.
                        if (connectedTime != null && connectedTime > 0) {
                            putExtra("connected_time", connectedTime)
                        }
                    }
                    
                    // startForegroundService is used only on API 26+ when the service reports it
                    // is not running. If it is running, or the API level is lower, plain
                    // startService delivers the intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !VoIPCallForegroundService.isServiceRunning()) {
                        ctx.startForegroundService(intent)
                    } else {
                        ctx.startService(intent)
                    }
                    // Success means the intent was handed to the system, not that the service has
                    // processed it.
                    result.success(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start VoIP service", e)
                    result.error("START_FAILED", e.message, null)
                }
            }
            "updateService" -> {
                // Mute and speaker are always sent and default to false, so an update that omits
                // them turns both off. The nullable fields are added only when present.
                val isMuted = call.argument<Boolean>("isMuted") ?: false
                val isSpeaker = call.argument<Boolean>("isSpeaker") ?: false
                val participantName = call.argument<String>("participantName")
                val callType = call.argument<String>("callType")
                val isConnected = call.argument<Boolean>("isConnected")
                val isAccepted = call.argument<Boolean>("isAccepted")
                val isCaller = call.argument<Boolean>("isCaller")
                
                try {
                    val intent = Intent(ctx, VoIPCallForegroundService::class.java).apply {
                        action = "com.galtator.pay.pingme.UPDATE_VOIP_CALL"
                        putExtra("is_muted", isMuted)
                        putExtra("is_speaker", isSpeaker)
                        if (participantName != null) putExtra("participant_name", participantName)
                        if (callType != null) putExtra("call_type", callType)
                        if (isConnected != null) putExtra("is_connected", isConnected)
                        if (isAccepted != null) putExtra("is_accepted", isAccepted)
                        else if (isConnected != null && isConnected) putExtra("is_accepted", true)
                        if (isCaller != null) putExtra("is_caller", isCaller)
                    }
                    // Uses plain startService on every API level, unlike startService's branch
                    // above.
                    ctx.startService(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("UPDATE_FAILED", e.message, null)
                }
            }
            "stopService" -> {
                // The wake lock and audio focus are released first, so they are freed even if
                // stopping the service later fails.
                try {
                    // Always release proximity lock
                    releaseProximityLock()
                    // Release audio focus held for the call
                    abandonAudioFocusInternal()

                    val stopIntent = Intent(ctx, VoIPCallForegroundService::class.java).apply {
                        action = "com.galtator.pay.pingme.STOP_VOIP_CALL"
                    }
                    // When the service is running, it receives the STOP action. If the system
                    // refuses to start it, for example because of background start limits on API
                    // 26+, stopService stops it directly instead.
                    if (VoIPCallForegroundService.isServiceRunning()) {
                        try {
                            ctx.startService(stopIntent)
                        } catch (e: Exception) {
                            Log.w(TAG, "startService for stop refused, stopping directly", e)
                            ctx.stopService(Intent(ctx, VoIPCallForegroundService::class.java))
                        }
                    } else {
                        // The service is not running yet: stop it after a short
                        // settle delay, but only if no newer call has started
                        // since (tracked via startSequence).
                        val stopSeq = startSequence
                        // Posts to the main looper, so the deferred check of startSequence and the
                        // stop run on the main thread.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            // Compares the counter captured when stop was requested. Any start
                            // since then makes this stop a no-op, so it cannot end a newer call.
                            if (startSequence != stopSeq) return@postDelayed
                            try {
                                // Checks again after the delay, because the service may have
                                // started running while the stop was waiting.
                                if (VoIPCallForegroundService.isServiceRunning()) {
                                    try {
                                        ctx.startService(stopIntent)
                                    } catch (e: Exception) {
                                        ctx.stopService(Intent(ctx, VoIPCallForegroundService::class.java))
                                    }
                                } else {
                                    ctx.stopService(Intent(ctx, VoIPCallForegroundService::class.java))
                                }
                            } catch (e: Exception) {
                                // Already stopped / not existing — safe to ignore.
                            }
                            // Always cancel the call notification explicitly.
                            try {
                                // Cancelled again after the delayed stop, in case the service
                                // posted its notification during the delay.
                                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                                nm?.cancel(VoIPCallForegroundService.NOTIFICATION_ID)
                            } catch (e: Exception) { /* Ignored */ }
                        }, STOP_SETTLE_MS)
                    }

                    // Cancel the call notification right away too.
                    try {
                        // Cancels right away, whichever branch ran, so the notification disappears
                        // without waiting for the service or the delay.
                        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                        nm?.cancel(VoIPCallForegroundService.NOTIFICATION_ID)
                    } catch (e: Exception) { /* Ignored */ }

                    // Reports success even when the actual stop is still waiting on the delayed
                    // handler.
                    result.success(true)
                } catch (e: Exception) {
                    result.error("STOP_FAILED", e.message, null)
                }
            }
            "isCallActive" -> {
                // A missing callId becomes an empty string, which is passed to the service's query
                // unchanged. The two queries below do the same.
                val callId = call.argument<String>("callId") ?: ""
                result.success(VoIPCallForegroundService.isActiveFor(callId))
            }
            "isCallConnected" -> {
                val callId = call.argument<String>("callId") ?: ""
                result.success(VoIPCallForegroundService.isConnectedFor(callId))
            }
            "isCallAccepted" -> {
                val callId = call.argument<String>("callId") ?: ""
                result.success(VoIPCallForegroundService.isAcceptedFor(callId))
            }
            "acquireProximityLock" -> {
                // Always reports true, even when the device has no proximity wake lock and nothing
                // was acquired.
                acquireProximityLockInternal(ctx)
                result.success(true)
            }
            "releaseProximityLock" -> {
                releaseProximityLock()
                result.success(true)
            }
            "requestAudioFocus" -> {
                // Returns false for a denied request, for a delayed one
                // (AUDIOFOCUS_REQUEST_DELAYED), when no audio manager exists, and when the request
                // throws.
                val granted = requestAudioFocusInternal()
                result.success(granted)
            }
            "abandonAudioFocus" -> {
                abandonAudioFocusInternal()
                result.success(true)
            }
            "bringToForeground" -> {
                try {
                    // Returns false to Dart when no intent is available. Failures are also
                    // reported as false, never as a channel error.
                    val intent = AppLaunchIntents.returnToApp(ctx)
                    if (intent != null) {
                        ctx.startActivity(intent)
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "bringToForeground failed", e)
                    result.success(false)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    
    /**
     * Acquire a proximity sensor wake lock.
     * This defers to the OS to turn the screen off when the phone is near the ear,
     * and turn it back on when the phone is moved away.
     */
    private fun acquireProximityLockInternal(ctx: Context) {
        // If the proximity level is unsupported, the lock stays null and the method returns
        // quietly. A later call tries to create it again.
        try {
            if (proximityWakeLock == null) {
                val powerManager = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (powerManager?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
                    proximityWakeLock = powerManager.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "pingme:voip_proximity_screen_off"
                    )
                }
            }

            val lock = proximityWakeLock ?: return

            // Wake locks are reference-counted by default. Skipping the acquire while the lock is
            // held keeps one release enough to free it.
            if (!lock.isHeld) {
                // Safety ceiling of 8 hours; the lock is normally released
                // explicitly when the call stops.
                lock.acquire(8 * 60 * 60 * 1000L)
                Log.d(TAG, "Proximity wake lock acquired")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not acquire proximity lock", e)
        }
    }
    
    /**
     * Release the proximity sensor wake lock to restore normal screen behavior.
     */
    private fun releaseProximityLock() {
        try {
            val lock = proximityWakeLock
            if (lock != null && lock.isHeld) {
                // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the object near
                // the sensor moves away, so releasing mid-call at the ear does not turn the screen
                // on against the face.
                lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                Log.d(TAG, "Proximity wake lock released")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not release proximity lock", e)
        }
    }

    /**
     * Request audio focus for communication voice call.
     * Returns true if granted.
     */
    private fun requestAudioFocusInternal(): Boolean {
        // Before onAttachedToEngine, or when the audio service lookup fails, no request is made
        // and false is returned.
        val am = audioManager ?: return false
        
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()

                // GAIN_TRANSIENT_EXCLUSIVE asks other apps to go fully silent for the call. With
                // delayed gain accepted, the request may be granted later through the listener.
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .setAcceptsDelayedFocusGain(true)
                    .build()

                val result = am.requestAudioFocus(audioFocusRequest!!)
                result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                // Below API 26, focus is tied to the listener object and the voice call stream
                // instead of a request object.
                @Suppress("DEPRECATION")
                val result = am.requestAudioFocus(
                    audioFocusChangeListener,
                    AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                )
                result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error requesting audio focus", e)
            false
        }
    }

    /**
     * Release audio focus.
     */
    private fun abandonAudioFocusInternal() {
        // Does nothing without an audio manager, so a detach before the audio manager exists does
        // no harm.
        val am = audioManager ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clears the stored request once it is abandoned, so a second abandon does
                // nothing. That happens when stopService runs and the engine later detaches.
                audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
                audioFocusRequest = null
            } else {
                // Below API 26, focus is abandoned by passing the same listener instance that
                // requested it.
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(audioFocusChangeListener)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error abandoning audio focus", e)
        }
    }
}
