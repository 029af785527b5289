/*
 * Wraps a CustomBottomSheetDialog holding a wheel picker of read-timer durations, in seconds, for
 * one conversation. Construction does all the work: it inflates the layout, builds the dialog,
 * wires its listeners, fills the six options and preselects the conversation's current value.
 * Submit passes the picked item to the callback and closes the sheet only when its id differs from
 * the starting value. After dismiss(), bottomSheetDialog is null and show() has no effect.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jalrolix.database.entity.Conversation
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.model.MenuItem
import com.jalrolix.mochasdknew.util.Utils
import com.jalrolix.mochasdknew.widget.CustomBottomSheetDialog
import com.jalrolix.mochasdknew.widget.WheelView
import timber.log.Timber

class BottomSheetTimerMessage(
    activity: Activity,
    conversation: Conversation?,
    itemClick: ((item: MenuItem)-> Unit)?
) {

    /**
     * Filled once by initData and then handed to the wheel; its order is the order shown in the
     * picker.
     */
    private val listData: ArrayList<MenuItem> by lazy {
        arrayListOf()
    }

    private var oldIdSelected: Int = -1
    private var itemClick: ((item: MenuItem)-> Unit)? = null
    var bottomSheetDialog: CustomBottomSheetDialog? = null

    var activity: Activity? = null
    private var loopView: WheelView? = null
    private var btnSubmit: AppCompatTextView? = null
    private var isShowing = false

    init {
        this.activity = activity
        // A null conversation gives -1, which matches no option's id, so any pick is reported.
        // With a stored value of 60, picking 60 again does nothing.
        oldIdSelected = conversation?.readTimeSeconds ?: -1
        this.itemClick = itemClick
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.ms_dialog_set_timer_message, null, false)
        bottomSheetDialog = CustomBottomSheetDialog(activity,R.style.MSBottomSheetDialogTheme)
        bottomSheetDialog?.setContentView(view)
        // Forces the sheet fully open and locks dragging; isShowing only becomes true here. If the
        // design_bottom_sheet frame is missing, the exception is caught and logged, and the sheet
        // stays in its default state.
        bottomSheetDialog?.setOnShowListener {
            try {
                val bottomSheetBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(
                    bottomSheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                )
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetDialog!!.setLockDragging(true)
                isShowing = true
            } catch (e: Exception) {
                Timber.e("BottomSheet show: Can not expand", e)
            }
        }

        // Runs on every close, including a swipe or back press, and drops the activity and
        // callback references held in the properties.
        bottomSheetDialog?.setOnDismissListener {
            this.activity = null
            this.itemClick = null
            isShowing = false
        }

        btnSubmit = view.findViewById(R.id.btnSubmit)
        btnSubmit?.run {
            setOnClickListener {
                val itemSelected = loopView?.selectedItem
                itemSelected?.run {
                    if (oldIdSelected != menuId) {
                        // This resolves to the constructor's itemClick parameter, not the
                        // property, so the property being cleared on dismiss does not affect this
                        // call.
                        itemClick?.invoke(itemSelected)
                            bottomSheetDialog?.dismiss()
                    }
                }
            }
        }


        loopView = view.findViewById(R.id.pickerTimer)
        // Must run before setItems below, which receives listData.
        initData()

        loopView?.run {
            setItems(listData)
            setOffset(1)
            setSeletion(Utils.getIndexFromTimeInSecond(oldIdSelected))
        }
    }

    // Read timer options, in seconds
    private fun initData() {
        // Each option's id is its duration in seconds. Submit compares that id against
        // oldIdSelected.
        listData.add(MenuItem(Utils.getResTitleTimer(0), 0))
        listData.add(MenuItem(Utils.getResTitleTimer(30), 30))
        listData.add(MenuItem(Utils.getResTitleTimer(60), 60))
        listData.add(MenuItem(Utils.getResTitleTimer(300), 300))
        listData.add(MenuItem(Utils.getResTitleTimer(600), 600))
        listData.add(MenuItem(Utils.getResTitleTimer(1800), 1800))
    }

    /**
     * Acts only while activity is still set and not finishing. After the dismiss listener has
     * cleared activity, this call does nothing.
     */
    fun dismiss(){
        if(activity != null && !activity!!.isFinishing){
            if (bottomSheetDialog != null) {
                bottomSheetDialog?.dismiss()
                bottomSheetDialog = null
            }
            itemClick = null
            activity = null
            isShowing = false
        }
    }

    fun show(){
        bottomSheetDialog?.show()
    }
}
