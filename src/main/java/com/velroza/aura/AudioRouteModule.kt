/*
 * Switches Android call audio between the built-in speaker and the earpiece for React Native
 * callers. setSpeakerEnabled applies the route once and then schedules four delayed reapplications
 * on the main looper. Each of those reads lastRouteSpeaker when it runs, so the latest request
 * wins, and a new request cancels any pending ones through routeReapply. Every application
 * requests voice-communication focus, enters communication mode, stops Bluetooth SCO, selects a
 * device and raises volumes to a floor. reset cancels pending work, restores normal mode and
 * releases focus, while the other methods only adjust mode or microphone mute.
 */
package com.velroza.aura

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AudioRouteModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runnables posted by applyRouteWithReaffirm that may still be pending, kept so
     * clearRouteReapply can remove them from mainHandler.
     */
    private val routeReapply = mutableListOf<Runnable>()
    /**
     * Read when each delayed runnable runs rather than captured, so every reapplication uses the
     * most recent requested route.
     */
    private var lastRouteSpeaker = false

    override fun getName(): String = "AuraAudioRoute"

    private fun audioManager(): AudioManager =
        reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Set only on API 26 and later, and replaced by each focus request; reset abandons whichever
     * request is held here.
     */
    private var focusRequest: AudioFocusRequest? = null

    private fun requestCommunicationFocus(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener { }
                .build()
            am.requestAudioFocus(focusRequest!!)
        } else {
            // Before API 26 focus is requested with a null listener, matching the null passed to
            // abandonAudioFocus in reset.
            @Suppress("DEPRECATION")
            am.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }

    /**
     * Only raises a stream's volume and never lowers it; any failure is swallowed.
     */
    private fun boostStreamIfNeeded(am: AudioManager, stream: Int, ratio: Float) {
        try {
            val maxV = am.getStreamMaxVolume(stream)
            if (maxV <= 0) return
            // For example, a max of 15 with ratio 0.78 gives 11.7, which truncates to 11; coerceIn
            // keeps the target at 1 or more.
            val target = (maxV * ratio).toInt().coerceIn(1, maxV)
            val cur = am.getStreamVolume(stream)
            if (cur < target) {
                am.setStreamVolume(stream, target, 0)
            }
        } catch (_: Throwable) {}
    }

    private fun pickCommunicationDevice(am: AudioManager, speaker: Boolean) {
        // Does nothing below API 31, leaving routing to the speakerphone flag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val want = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        try {
            val match = am.availableCommunicationDevices.firstOrNull { it.type == want }
            if (match != null) {
                am.setCommunicationDevice(match)
            } else if (speaker) {
                am.clearCommunicationDevice()
            }
        } catch (_: Throwable) {}
    }

    private fun applyRouteInternal(speaker: Boolean) {
        val am = audioManager()
        requestCommunicationFocus(am)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isMicrophoneMute = false
        // SCO is turned off first so that a Bluetooth headset does not stay the route while the
        // speaker or earpiece is selected.
        am.isBluetoothScoOn = false
        try {
            am.stopBluetoothSco()
        } catch (_: Throwable) {}

        pickCommunicationDevice(am, speaker)
        // This is set on every API level, including those where pickCommunicationDevice already
        // chose a device.
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speaker

        boostStreamIfNeeded(am, AudioManager.STREAM_VOICE_CALL, if (speaker) 1f else 0.78f)
        boostStreamIfNeeded(am, AudioManager.STREAM_MUSIC, if (speaker) 1f else 0.7f)
    }

    private fun clearRouteReapply() {
        routeReapply.forEach {
            try {
                mainHandler.removeCallbacks(it)
            } catch (_: Throwable) {}
        }
        routeReapply.clear()
    }

    private fun applyRouteWithReaffirm(speaker: Boolean) {
        lastRouteSpeaker = speaker
        // Cancels the reapplications from an earlier call before this route is applied.
        clearRouteReapply()
        applyRouteInternal(speaker)

        // Each delay is measured from now, so the reapplications run about 70, 170, 320 and 620 ms
        // after this call.
        listOf(70L, 170L, 320L, 620L).forEach { delayMs ->
            val r = Runnable {
                try {
                    applyRouteInternal(lastRouteSpeaker)
                } catch (_: Throwable) {}
            }
            routeReapply.add(r)
            mainHandler.postDelayed(r, delayMs)
        }
    }

    @ReactMethod
    fun setSpeakerEnabled(enabled: Boolean, promise: Promise) {
        try {
            applyRouteWithReaffirm(enabled)
            promise.resolve(true)
        } catch (e: Throwable) {
            // If the first application throws, the promise is rejected before any reapplication is
            // scheduled.
            promise.reject("AUDIO_ROUTE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun ensureCommunicationMode(promise: Promise) {
        try {
            val am = audioManager()
            requestCommunicationFocus(am)
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isMicrophoneMute = false
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject("AUDIO_MODE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun setMicrophoneMute(muted: Boolean, promise: Promise) {
        try {
            val am = audioManager()
            am.isMicrophoneMute = muted
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject("AUDIO_MIC_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun reset(promise: Promise) {
        try {
            // Pending reapplications are cancelled first, since otherwise they would switch
            // communication mode back on after the reset.
            clearRouteReapply()
            val am = audioManager()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    am.clearCommunicationDevice()
                } catch (_: Throwable) {}
            }
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = false
            am.isMicrophoneMute = false
            am.mode = AudioManager.MODE_NORMAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // focusRequest is null when no request was made on API 26 or later since the last
                // reset, and then there is nothing to abandon.
                focusRequest?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
            focusRequest = null
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject("AUDIO_RESET_ERROR", e.message, e)
        }
    }
}
