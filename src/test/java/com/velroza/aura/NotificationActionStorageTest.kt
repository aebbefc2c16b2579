/*
 * Exercises NotificationActionStorage's three queues (replies, reads and call actions), which are
 * kept in SharedPreferences. Appending keeps order, and consuming returns one queue and empties
 * it. Blank or null optional values leave no key, and stored JSON that cannot be read counts as an
 * empty queue.
 */
package com.velroza.aura

import android.content.Context
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationActionStorageTest {
  private val app = RuntimeEnvironment.getApplication()
  private val storage = NotificationActionStorage

  /** Each entry's fields, less the time it was stored. */
  private fun JSONArray.fields() = (0 until length()).map { i ->
    getJSONObject(i).let { o -> o.keys().asSequence().filter { it != "createdAt" }.associateWith { o.get(it) } }
  }

  @Test
  fun eachQueueKeepsOrderUntilConsumedLeavingOutBlankOptionals() {
    storage.appendReply(app, "a", "first", 1, "t1")
    // A lastMessageAt made only of spaces is dropped, so entry b has no lastMessageAt key.
    storage.appendReply(app, "b", "second", 2, " ")
    storage.appendRead(app, "c", 3, null)
    // The empty and null arguments leave no key, so the expected map below holds only the other
    // seven fields.
    storage.appendCallAction(app, "accept", "k", "d", "u", "video", "Ann", "", null, 4)

    assertEquals(listOf(
      mapOf("chatId" to "a", "text" to "first", "notificationId" to 1, "lastMessageAt" to "t1"),
      mapOf("chatId" to "b", "text" to "second", "notificationId" to 2)), storage.consumeReplies(app).fields())
    // A second consume finds nothing, while the reads and call-action queues are still untouched.
    assertEquals(0, storage.consumeReplies(app).length())
    assertEquals(listOf(mapOf("chatId" to "c", "notificationId" to 3)), storage.consumeReads(app).fields())
    assertEquals(listOf(mapOf("action" to "accept", "callId" to "k", "chatId" to "d", "fromUserId" to "u",
      "callType" to "video", "fromName" to "Ann", "notificationId" to 4)), storage.consumeCallActions(app).fields())
    assertEquals(0, storage.consumeReads(app).length() + storage.consumeCallActions(app).length())
  }

  @Test
  fun corruptStoredQueueReadsAsEmptyAndIsReplaced() {
    val prefs = app.getSharedPreferences("aura_notification_actions", Context.MODE_PRIVATE)
    // A JSON object where an array is expected reads as an empty queue.
    prefs.edit().putString("pending_replies", "{not json").commit()
    assertEquals(0, storage.consumeReplies(app).length())
    prefs.edit().putString("pending_replies", "[broken").commit()
    // Appending onto a broken array starts a fresh one instead of failing, so exactly one entry is
    // read back.
    storage.appendReply(app, "a", "hi", 1, null)
    assertEquals(1, storage.consumeReplies(app).length())
  }
}
