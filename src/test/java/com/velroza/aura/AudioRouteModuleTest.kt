/*
 * Checks AudioRouteModule against Robolectric's AudioManager shadow, reaching the module through
 * the app's registered packages and reading each promise's answer at once. The first test goes
 * from earpiece to speaker to reset, checking mode, mute, routing device, volumes, audio focus and
 * delayed main-looper work. The others cover communication mode with the microphone, and the
 * rejection code of each call when no audio service can be found.
 */
package com.velroza.aura

import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /** Records what a call answers: the value, or the code it rejects with. */
  private class Answer : Promise {
    var value: Any? = null
    override fun resolve(value: Any?) { this.value = value }
    /**
     * A reject keeps only its code, so the tests compare codes and ignore the message and
     * throwable.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) { value = code }
  }

  /** Finds the module as React Native does: through the app's packages, by its name. */
  private fun module(context: Context = app) = (app as ReactApplication).reactNativeHost.packages
    .flatMap { it.createNativeModules(ReactApplicationContext(context)) }
    .single { it.name == "AuraAudioRoute" } as AudioRouteModule

  /**
   * Gives null when the call has not answered by the time it returns, since only an answer given
   * during the call is seen.
   */
  private fun answer(call: (Promise) -> Unit) = Answer().also(call).value

  /**
   * Advances the main looper's clock by ms, running any delayed work that falls due within that
   * span.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Voice-call volume first and music volume second, the order the assertions compare.
   */
  private fun volumes() = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) to am.getStreamVolume(AudioManager.STREAM_MUSIC)

  @Test
  fun speakerAndEarpieceRouteCommunicationAudio() {
    shadowOf(am).setAvailableCommunicationDevices(listOf(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER)
      .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    // Gives every stream a maximum of 15 and a volume of 1, so any raise shows as a change from 1.
    shadowOf(am).setStreamMaxVolume(15)
    shadowOf(am).setStreamVolume(1)
    am.isMicrophoneMute = true
    val module = module()

    assertEquals(true, answer { module.setSpeakerEnabled(false, it) })
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertFalse(am.isMicrophoneMute || am.isSpeakerphoneOn)
    assertEquals(TYPE_BUILTIN_EARPIECE, am.communicationDevice!!.type)
    // From 1 of 15, the earpiece route raises the voice-call volume to 11 and music to 10.
    assertEquals(11 to 10, volumes())
    val focus = shadowOf(am).lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)

    assertEquals(true, answer { module.setSpeakerEnabled(true, it) })
    assertTrue(am.isSpeakerphoneOn)
    assertEquals(TYPE_BUILTIN_SPEAKER, am.communicationDevice!!.type)
    // The speaker route takes both streams to the maximum of 15.
    assertEquals(15 to 15, volumes())
    // Speakerphone is switched off from outside the module; within 70 ms of main-looper time the
    // module has turned it on again.
    am.isSpeakerphoneOn = false
    idle(70)
    assertTrue(am.isSpeakerphoneOn)

    // The earpiece ratios never lower a volume.
    module.setSpeakerEnabled(false, Answer())
    assertEquals(15 to 15, volumes())

    am.isMicrophoneMute = true
    // Reset undoes mute, speaker and routing device together.
    assertEquals(true, answer { module.reset(it) })
    assertFalse(am.isMicrophoneMute || am.isSpeakerphoneOn)
    assertNull(am.communicationDevice)
    // The focus request that is abandoned must match the one last requested.
    assertEquals(shadowOf(am).lastAudioFocusRequest.audioFocusRequest, shadowOf(am).lastAbandonedAudioFocusRequest)
    // Mode is checked only after 700 ms of looper time, so a delayed return to MODE_NORMAL still
    // passes.
    idle(700)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }

  @Test
  fun communicationModeAndMicrophoneMute() {
    val module = module()
    am.isMicrophoneMute = true
    // Entering communication mode also unmutes the microphone; setMicrophoneMute then sets mute
    // directly.
    assertEquals(true, answer { module.ensureCommunicationMode(it) })
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertFalse(am.isMicrophoneMute)
    assertEquals(true, answer { module.setMicrophoneMute(true, it) })
    assertTrue(am.isMicrophoneMute)
  }

  @Test
  fun eachCallRejectsWithItsOwnCodeWithoutAudioService() {
    // Every system service is null in this context, so each call finds no AudioManager and is
    // expected to reject.
    val module = module(object : ContextWrapper(app) {
      override fun getSystemService(name: String): Any? = null
    })
    // A call that resolved instead of rejecting would record its value rather than a code and fail
    // the comparison.
    assertEquals("AUDIO_ROUTE_ERROR", answer { module.setSpeakerEnabled(true, it) })
    assertEquals("AUDIO_MODE_ERROR", answer { module.ensureCommunicationMode(it) })
    assertEquals("AUDIO_MIC_ERROR", answer { module.setMicrophoneMute(true, it) })
    assertEquals("AUDIO_RESET_ERROR", answer { module.reset(it) })
  }
}
