package de.calterel.melaniechat

import android.content.DialogInterface

class MainActivityExternalSyntheticLambda33 public constructor(
  private val  activity: MainActivity,
  private val  list: List<*>?,
  private val  first: Int,
  private val  second: Int,
  private val  third: Int,
  private val  fourth: Int,
  private val  otherList: List<*>?,
  private val  firstLong: Long,
  private val  secondLong: Long
) : DialogInterface.OnClickListener {
  public override fun onClick(di: DialogInterface?, i: Int) {
    MainActivity.handleDialogClick(this.activity, this.list, this.first, this.second, this.third,
        this.fourth, this.otherList, this.firstLong, this.secondLong, di, i)
  }
}
