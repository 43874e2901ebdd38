package com.galtator.pay.pingme.voip

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

/** Each job of the plugin through PingmeVoipPlugin attached as the example attaches it. */
@RunWith(RobolectricTestRunner::class)
class PingmeVoipPluginTest {
    private val host = ExampleHost()
    private val engine = host.attach()
    private val audioManager = shadowOf(host.app.getSystemService(AudioManager::class.java))
    private val incoming = mapOf("callId" to "c1", "participantName" to "Alice", "callType" to "video")

    // Job 1: attach and detach.
    @Test
    fun attachClearsLeftoverNotificationOnlyWhenNoCallRuns() {
        host.app.getSystemService(NotificationManager::class.java)!!.notify(8888, Notification.Builder(host.app, "x").build())
        host.attach()
        assertEquals("notification none", host.notification())

        host.call("startService", incoming)
        host.attach()
        assertEquals("notification Alice | Incoming video call | Answer,Decline", host.notification())
    }

    // Jobs 2 and 5: start a call, and the state queries for its callId alone.
    @Test
    fun startServiceShowsIncomingCallAndStateAnswersForItsCallId() {
        assertEquals("success true", host.call("startService", incoming))
        assertEquals("notification Alice | Incoming video call | Answer,Decline", host.notification())
        assertEquals("success true", host.call("isCallActive", mapOf("callId" to "c1")))
        assertEquals("success false", host.call("isCallActive", mapOf("callId" to "c2")))
        assertEquals("success false", host.call("isCallAccepted", mapOf("callId" to "c1")))
        assertEquals("success false", host.call("isCallConnected", mapOf("callId" to "c1")))

        host.call("updateService", mapOf("isConnected" to true))
        assertEquals("success true", host.call("isCallAccepted", mapOf("callId" to "c1")))
        assertEquals("success true", host.call("isCallConnected", mapOf("callId" to "c1")))
        assertEquals("success false", host.call("isCallConnected", mapOf("callId" to "c2")))
    }

    @Test
    fun startServiceFillsDefaultsAndSendsOnlyPositiveConnectedTime() {
        host.send("startService", mapOf("connectedTime" to 0))
        val defaults = shadowOf(host.app).nextStartedService
        assertEquals("", defaults.getStringExtra("call_id"))
        assertEquals("PingMe Call", defaults.getStringExtra("participant_name"))
        assertEquals("audio", defaults.getStringExtra("call_type"))
        assertEquals("", defaults.getStringExtra("avatar_url"))
        for (flag in listOf("is_muted", "is_speaker", "is_connected", "is_accepted", "is_caller")) {
            assertFalse(flag, defaults.getBooleanExtra(flag, true))
        }
        assertFalse(defaults.hasExtra("connected_time"))

        host.send("startService", mapOf("isConnected" to true, "connectedTime" to 5L))
        val connected = shadowOf(host.app).nextStartedService
        assertTrue(connected.getBooleanExtra("is_accepted", false))
        assertEquals(5L, connected.getLongExtra("connected_time", 0L))
    }

    // Job 3: update the running call.
    @Test
    fun updateServiceShowsConnectedCallWithItsButtons() {
        host.call("startService", incoming)
        assertEquals("success true", host.call("updateService", mapOf("isConnected" to true, "isMuted" to true)))
        assertEquals("notification Alice | Ongoing video call | Unmute,Speaker,End call", host.notification())
        assertTrue(host.notification8888()!!.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    }

    @Test
    fun updateServiceTurnsMuteAndSpeakerOffAndKeepsFieldsNotGiven() {
        host.call("startService", incoming + mapOf("isCaller" to true, "isMuted" to true, "isSpeaker" to true))
        assertEquals("notification Alice | Calling… | Unmute,Speaker off,End call", host.notification())
        host.call("updateService", mapOf("participantName" to "Bob"))
        assertEquals("notification Bob | Calling… | Mute,Speaker,End call", host.notification())
    }

    @Test
    fun updateServiceWithNoCallStartedPostsNothing() {
        assertEquals("success true", host.call("updateService", mapOf("isConnected" to true)))
        assertEquals("notification none", host.notification())
        assertFalse(VoIPCallForegroundService.isServiceRunning())
    }

    // Job 4: stop the call.
    @Test
    fun stopServiceEndsRunningCallAndReleasesLockAndFocus() {
        host.call("startService", incoming)
        host.call("acquireProximityLock")
        host.call("requestAudioFocus")
        assertEquals("success true", host.call("stopService"))
        assertEquals("notification none", host.notification())
        assertFalse(VoIPCallForegroundService.isServiceRunning())
        assertFalse(host.lockHeld)
        assertNotNull(audioManager.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun delayedStopLeavesNewerCallAlone() {
        host.send("startService", incoming)
        host.send("stopService")
        host.send("startService", mapOf("callId" to "c2", "participantName" to "Bob"))
        host.pass(600)
        assertEquals("success true", host.call("isCallActive", mapOf("callId" to "c2")))
        assertEquals("notification Bob | Incoming audio call | Answer,Decline", host.notification())
    }

    @Test
    fun delayedStopEndsServiceThatStartedLate() {
        host.send("startService", incoming)
        host.send("stopService")
        host.settle()
        assertTrue(VoIPCallForegroundService.isServiceRunning())
        host.pass(600)
        assertFalse(VoIPCallForegroundService.isServiceRunning())
        assertEquals("notification none", host.notification())
    }

    // Job 6: the proximity wake lock.
    @Test
    fun proximityLockIsAcquiredOnceAndReleased() {
        assertEquals("success true", host.call("acquireProximityLock"))
        host.call("acquireProximityLock")
        assertTrue(host.lockHeld)
        assertEquals("success true", host.call("releaseProximityLock"))
        assertFalse(host.lockHeld)
    }

    @Test
    fun proximityLockIsTrueWithNothingAcquiredWhereUnsupported() {
        shadowOf(host.app.getSystemService(PowerManager::class.java))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false)
        assertEquals("success true", host.call("acquireProximityLock"))
        assertNull(ShadowPowerManager.getLatestWakeLock())
    }

    // Job 7: audio focus.
    @Test
    fun audioFocusChangesReachDart() {
        assertEquals("success true", host.call("requestAudioFocus"))
        for (change in listOf(AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_GAIN)) {
            host.focus(change)
        }
        assertEquals(listOf("event onAudioFocusLost", "event onAudioFocusLost", "event onAudioFocusGained"), engine.events)
        assertEquals("success true", host.call("abandonAudioFocus"))
        assertNotNull(audioManager.lastAbandonedAudioFocusRequest)
    }

    @Test
    fun delayedAudioFocusAnswersFalse() {
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
        assertEquals("success false", host.call("requestAudioFocus"))
    }

    // Job 8: bring the app to the foreground.
    @Test
    fun bringToForegroundStartsLauncherActivity() {
        assertEquals("success true", host.call("bringToForeground"))
        assertTrue(host.out.contains("activity ${host.launcher.packageName}/${host.launcher.className}"))

        shadowOf(host.app.packageManager).clearIntentFilterForActivity(host.launcher)
        assertEquals("success false", host.call("bringToForeground"))
    }

    // Job 9: the notification's buttons.
    @Test
    fun notificationButtonsReachEveryAttachedEngineOnce() {
        val other = host.attach()
        host.call("startService", incoming)
        host.tap("Answer")
        host.tap("Decline")
        host.call("updateService", mapOf("isAccepted" to true))
        host.tap("Mute")
        host.tap("Speaker")
        host.detach(other)
        host.tap("End call")
        val calls = listOf("event onNotificationAnswer {callId=c1}", "event onNotificationDecline {callId=c1}",
            "event onNotificationToggleMute", "event onNotificationToggleSpeaker")
        assertEquals(calls + "event onNotificationEndCall", engine.events)
        assertEquals(calls, other.events)
    }

    @Test
    fun belowAndroid13TheButtonsReceiverAsksSendersForTheAppsPermission() {
        host.app.unregisterReceiver(shadowOf(host.app).registeredReceivers.single().broadcastReceiver)
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            ExampleHost().attach()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("${host.app.packageName}.permission.VOIP_CALL_ACTION",
            shadowOf(host.app).registeredReceivers.single().broadcastPermission)
    }

    // Job 10: any other method.
    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call("startVideoCall"))
    }
}
