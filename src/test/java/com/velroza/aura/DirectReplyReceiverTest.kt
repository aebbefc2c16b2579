/*
 * Drives the app's notification reply receiver with the broadcast that a reply action sends. It
 * then inspects what the receiver leaves behind: the queued reply in NotificationActionStorage,
 * the posted notification, the started activity and the update broadcast. One test follows a valid
 * reply from start to end. The other sends three inputs that must leave all of these untouched.
 */
package com.velroza.aura

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DirectReplyReceiverTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  /** Sends the broadcast that a notification's reply action sends, with what the user typed. */
  private fun reply(action: String, chatId: String?, text: String) {
    // setPackage limits delivery to this app's receivers, and the extras carry the notification id
    // and last-message time that the receiver copies into the stored entry.
    val intent = Intent(action).setPackage(app.packageName)
      .putExtra("NOTIFICATION_ID", 7)
      .putExtra("LAST_MESSAGE_AT", "2026-12-15T10:00:00Z")
    if (chatId != null) intent.putExtra("CHAT_ID", chatId)
    // The typed text goes in as RemoteInput results under key_text_reply, the form in which a
    // notification's inline reply delivers it.
    val input = RemoteInput.Builder("key_text_reply").build()
    RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence("key_text_reply", text) })
    // Posts a notification under the same id 7 first, so a cancel shows as the shadow's count
    // dropping to 0; posting id 7 again replaces it and keeps the count at 1.
    notifications.notify(7, Notification.Builder(app, "chats").setSmallIcon(android.R.drawable.sym_action_chat).build())
    app.sendBroadcast(intent)
    // Broadcasts are delivered on the main looper, so idling it runs the receiver before any
    // assertion.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun replyIsQueuedNotificationCancelledAndAppOpened() {
    // The surrounding spaces and newline are trimmed away before the text is stored.
    reply("com.velroza.aura.ACTION_REPLY", "chat-1", "  on my way \n")

    val stored = NotificationActionStorage.consumeReplies(app)
    assertEquals(1, stored.length())
    val entry = stored.getJSONObject(0)
    assertEquals("chat-1", entry.getString("chatId"))
    assertEquals("on my way", entry.getString("text"))
    assertEquals(7, entry.getInt("notificationId"))
    assertEquals("2026-12-15T10:00:00Z", entry.getString("lastMessageAt"))
    assertEquals(0, shadowOf(notifications).size())
    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertEquals("reply", started.getStringExtra("aura_notification_action"))
    assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.velroza.aura.ACTION_NOTIFICATION_ACTIONS_UPDATED" })
  }

  @Test
  fun otherActionMissingChatOrBlankReplyStoresNothing() {
    // Three cases: a non-reply action, a reply with no CHAT_ID, and a reply of only spaces, which
    // trims to nothing.
    reply("com.velroza.aura.ACTION_READ", "chat-1", "hi")
    reply("com.velroza.aura.ACTION_REPLY", null, "hi")
    reply("com.velroza.aura.ACTION_REPLY", "chat-1", "   ")

    assertEquals(0, NotificationActionStorage.consumeReplies(app).length())
    // One notification remains because every call posts id 7 again and none of the three cancels
    // it.
    assertEquals(1, shadowOf(notifications).size())
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
