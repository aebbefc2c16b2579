/*
 * Keeps three queues of pending notification actions (replies, read marks and call actions), each
 * stored as a JSON array string under its own key in a private SharedPreferences file. Append
 * methods read the whole array, add one object stamped with createdAt in epoch milliseconds, and
 * write it back. Consume methods return the array and delete the key, so an entry is handed out
 * once. Every read-modify-write runs inside synchronized(this) on the singleton, which serializes
 * callers within one process. Optional fields that are null or blank are left out rather than
 * stored empty.
 */
package com.velroza.aura

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object NotificationActionStorage {
  private const val PREFS_NAME = "aura_notification_actions"
  private const val KEY_REPLIES = "pending_replies"
  private const val KEY_READS = "pending_reads"
  private const val KEY_CALL_ACTIONS = "pending_call_actions"

  private fun prefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  /**
   * A missing key or unparseable contents both yield an empty array, so a corrupted queue is
   * replaced on the next append instead of throwing.
   */
  private fun readArray(context: Context, key: String): JSONArray {
    val raw = prefs(context).getString(key, null) ?: return JSONArray()
    return try {
      JSONArray(raw)
    } catch (_: Throwable) {
      JSONArray()
    }
  }

  private fun writeArray(context: Context, key: String, arr: JSONArray) {
    // apply writes to disk asynchronously but updates the in-memory preferences at once, so the
    // next readArray in this process already sees the new value.
    prefs(context).edit().putString(key, arr.toString()).apply()
  }

  fun appendReply(context: Context, chatId: String, text: String, notificationId: Int, lastMessageAt: String?) {
    // The lock spans both the read and the write; without it two concurrent appends could read the
    // same array and one entry would be lost.
    synchronized(this) {
      val arr = readArray(context, KEY_REPLIES)
      val obj = JSONObject()
        .put("chatId", chatId)
        .put("text", text)
        .put("notificationId", notificationId)
        .put("createdAt", System.currentTimeMillis())
      if (!lastMessageAt.isNullOrBlank()) obj.put("lastMessageAt", lastMessageAt)
      arr.put(obj)
      writeArray(context, KEY_REPLIES, arr)
    }
  }

  fun appendRead(context: Context, chatId: String, notificationId: Int, lastMessageAt: String?) {
    synchronized(this) {
      val arr = readArray(context, KEY_READS)
      val obj = JSONObject()
        .put("chatId", chatId)
        .put("notificationId", notificationId)
        .put("createdAt", System.currentTimeMillis())
      if (!lastMessageAt.isNullOrBlank()) obj.put("lastMessageAt", lastMessageAt)
      arr.put(obj)
      writeArray(context, KEY_READS, arr)
    }
  }

  fun consumeReplies(context: Context): JSONArray {
    return synchronized(this) {
      val arr = readArray(context, KEY_REPLIES)
      // Removing inside the same lock as the read keeps an append from landing in between and
      // being deleted without ever being returned.
      prefs(context).edit().remove(KEY_REPLIES).apply()
      arr
    }
  }

  fun consumeReads(context: Context): JSONArray {
    return synchronized(this) {
      val arr = readArray(context, KEY_READS)
      prefs(context).edit().remove(KEY_READS).apply()
      arr
    }
  }

  fun appendCallAction(
    context: Context,
    action: String,
    callId: String,
    chatId: String,
    fromUserId: String,
    callType: String?,
    fromName: String?,
    fromUsername: String?,
    fromAvatarUrl: String?,
    notificationId: Int
  ) {
    synchronized(this) {
      val arr = readArray(context, KEY_CALL_ACTIONS)
      val obj = JSONObject()
        .put("action", action)
        .put("callId", callId)
        .put("chatId", chatId)
        .put("fromUserId", fromUserId)
        .put("notificationId", notificationId)
        .put("createdAt", System.currentTimeMillis())
      if (!callType.isNullOrBlank()) obj.put("callType", callType)
      if (!fromName.isNullOrBlank()) obj.put("fromName", fromName)
      if (!fromUsername.isNullOrBlank()) obj.put("fromUsername", fromUsername)
      if (!fromAvatarUrl.isNullOrBlank()) obj.put("fromAvatarUrl", fromAvatarUrl)
      arr.put(obj)
      writeArray(context, KEY_CALL_ACTIONS, arr)
    }
  }

  fun consumeCallActions(context: Context): JSONArray {
    return synchronized(this) {
      val arr = readArray(context, KEY_CALL_ACTIONS)
      prefs(context).edit().remove(KEY_CALL_ACTIONS).apply()
      arr
    }
  }
}
