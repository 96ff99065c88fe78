/*
 * Streams a chat reply and appends each text delta to the assistant message on the UI thread.
 * After each delta it refreshes and scrolls to the last chat row. The shared flag makes only the
 * first delta clear the existing content.
 */
package de.calterel.melaniechat

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

suspend fun askOnceStream(activity: MainActivity, p: Profile, info: ModelInfo, msgs: JSONArray, wantImage: Boolean,
                              firstDelta: Ref.BooleanRef, asstMsg: Msg): Pair<String, JSONObject?> {
        return activity.api.chatStream(p, info.id, msgs, p.temperature, wantImage) { delta ->
            activity.runOnUiThread {
                // The first delta replaces the placeholder content
                if (firstDelta.element) { asstMsg.content = ""; firstDelta.element = false }
                asstMsg.content += delta
                // Only the last row is refreshed, so this relies on the streamed message sitting
                // at the end of the list.
                activity.adapter.notifyItemChanged(activity.chat.messages.size - 1)
                activity.b.rvChat.scrollToPosition(activity.chat.messages.size - 1)
            }
        }
    }
