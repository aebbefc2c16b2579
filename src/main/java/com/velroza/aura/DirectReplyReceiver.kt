/*
 * Handles the inline reply action of a notification: it reads the chat id, notification id and
 * optional last-message timestamp from the extras, takes the typed text from RemoteInput and
 * queues it with NotificationActionStorage.appendReply. It then cancels the notification, tries to
 * open the app marked as a reply launch, and broadcasts that actions are pending.
 */
package com.velroza.aura

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput

class DirectReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_REPLY) return
    // A missing id defaults to 0, which is then also the id cancelled below.
    val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
    // Without a chat id nothing is stored and the notification stays.
    val chatId = intent.getStringExtra(EXTRA_CHAT_ID) ?: return
    val lastMessageAt = intent.getStringExtra(EXTRA_LAST_MESSAGE_AT)

    val results = RemoteInput.getResultsFromIntent(intent)
    // Null results or a missing key give an empty string, and trimming means whitespace-only text
    // is dropped by the next check.
    val replyText = results?.getCharSequence(KEY_TEXT_REPLY)?.toString()?.trim().orEmpty()
    if (replyText.isBlank()) return

    NotificationActionStorage.appendReply(
      context = context,
      chatId = chatId,
      text = replyText,
      notificationId = notificationId,
      lastMessageAt = lastMessageAt
    )

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(notificationId)

    // Bring the app to the foreground, marking that it was opened by a reply action.
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
      // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP with
      // SINGLE_TOP reuses a running instance instead of stacking another.
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
      putExtra("aura_notification_action", "reply")
    }
    if (launchIntent != null) {
      try {
        context.startActivity(launchIntent)
      } catch (_: Throwable) {
        // ignore
      }
    }

    // Notify listeners that new notification actions are pending.
    context.sendBroadcast(Intent("com.velroza.aura.ACTION_NOTIFICATION_ACTIONS_UPDATED"))
  }

  companion object {
    const val ACTION_REPLY = "com.velroza.aura.ACTION_REPLY"
    const val EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID"
    const val EXTRA_CHAT_ID = "CHAT_ID"
    const val EXTRA_LAST_MESSAGE_AT = "LAST_MESSAGE_AT"
    const val KEY_TEXT_REPLY = "key_text_reply"
  }
}
