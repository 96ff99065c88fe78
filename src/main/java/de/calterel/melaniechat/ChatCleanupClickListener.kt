package de.calterel.melaniechat

import android.content.DialogInterface

class ChatCleanupClickListener(
  private val activity: MainActivity,
  private val labels: List<*>?,
  private val weekCount: Int,
  private val monthCount: Int,
  private val emptyCount: Int,
  private val allCount: Int,
  private val chats: List<*>?,
  private val weekCutoff: Long,
  private val monthCutoff: Long
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface?, i: Int) {
    MainActivity.handleCleanupClick(activity, labels, weekCount, monthCount, emptyCount,
        allCount, chats, weekCutoff, monthCutoff, di, i)
  }
}
