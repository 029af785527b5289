/*
 * Shows a confirm dialog whose texts, layout and button handlers are set through the nested
 * Builder. Builder.show puts every text, resource id, type and HTML flag into the arguments
 * Bundle, gives the two callbacks directly to the new fragment's fields, and then shows it.
 * onCreateView reads the layout choice and type from those arguments, inflates the layout and
 * looks up the title, message and button views. onActivityCreated then fills those views and wires
 * the buttons, so it depends on onCreateView having run first. Each button runs its callback and
 * then dismisses the dialog.
 */
package com.jalrolix.mochasdknew.ui.dialog

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.jalrolix.core.utils.PhoneSizeHolder
import com.jalrolix.mochasdknew.R

class DialogConfirm : DialogFragment() {

    /**
     * TYPE_INTRO selects the intro layout only when no positive layout resource id is given; any
     * other type value falls back to the confirm layout.
     */
    companion object {
        const val TYPE_NORMAL = 0
        const val TYPE_INTRO = 1

        /**
         * Argument keys that Builder.show writes and the lifecycle methods read back.
         */
        private const val KEY_TITLE = "key_title"
        private const val KEY_MESSAGE = "key_message"
        private const val KEY_TYPE = "key_type"
        private const val KEY_USE_HTML = "key_user_html"

        private const val KEY_BUTTON_POSITIVE = "key_button_positive"
        private const val KEY_BUTTON_NEGATIVE = "key_button_negative"

        private const val KEY_RES_LAYOUT = "key_res_layout"
        private const val KEY_RES_TITLE = "key_res_title"
        private const val KEY_RES_MESSAGE = "key_res_message"
        private const val KEY_RES_BUTTON_POSITIVE = "key_res_button_positive"
        private const val KEY_RES_BUTTON_NEGATIVE = "key_res_button_negative"
    }

    /**
     * Read from the arguments in onCreateView; stays TYPE_NORMAL when there are no arguments.
     */
    private var type: Int = TYPE_NORMAL
    private var tvTitle: AppCompatTextView? = null
    private var tvMessage: AppCompatTextView? = null

    private var btnPositive: TextView? = null
    private var btnNegative: TextView? = null

    /**
     * Set only by Builder.show and not stored in the arguments; when a callback is null, its
     * button still dismisses the dialog.
     */
    private var positiveCallback: ((Any) -> Unit)? = null
    private var negativeCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MSDialogConfirmStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Stays 0 without arguments, which falls through to the type check. With a Builder the
        // stored value is -1 unless setLayoutId was called, so the type decides; the
        // ms_dialog_confirm default applies only when the key is absent.
        var resLayout: Int = 0
        if (arguments != null) {
            resLayout = arguments!!.getInt(KEY_RES_LAYOUT, R.layout.ms_dialog_confirm)
            type = arguments!!.getInt(KEY_TYPE)
        }

        // Any positive resource id wins over type. For example, -1 with TYPE_INTRO picks
        // ms_dialog_intro, and -1 with TYPE_NORMAL picks ms_dialog_confirm.
        val rootView = if (resLayout > 0) {
            inflater.inflate(resLayout, container, false)
        } else if (type == TYPE_INTRO) {
            inflater.inflate(R.layout.ms_dialog_intro, container, false)
        } else {
            inflater.inflate(R.layout.ms_dialog_confirm, container, false)
        }

        // A custom layout may lack these ids, which leaves the fields null; the null checks in
        // onActivityCreated then skip those views.
        try {
            tvTitle = rootView.findViewById(R.id.tvTitle)
            tvMessage = rootView.findViewById(R.id.tvMessage)

            // A button view that is missing or is not a TextView leaves its field null, so it gets
            // neither a label nor a click handler.
            if (rootView.findViewById<View>(R.id.btnPositive) is TextView) {
                btnPositive = rootView.findViewById<View>(R.id.btnPositive) as TextView
            }
            if (rootView.findViewById<View>(R.id.btnNegative) is TextView) {
                btnNegative = rootView.findViewById<View>(R.id.btnNegative) as TextView
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (dialog != null) {
            // Width is 75% of PhoneSizeHolder.widthPixels, so 1080 gives 810 pixels, and the
            // height wraps the content.
            dialog!!.window?.setLayout((PhoneSizeHolder.widthPixels * 0.75).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val bundle = arguments
        if (bundle != null) {
            if (tvTitle != null) {
                // A positive resource id wins over the string; Builder stores -1 when no id was
                // set.
                val idTitle = bundle.getInt(KEY_RES_TITLE)
                if (idTitle > 0) {
                    tvTitle?.setText(idTitle)
                } else {
                    val title = bundle.getString(KEY_TITLE)
                    // A null title leaves the view as inflated, an empty title hides it, and any
                    // other text sets it and makes it visible.
                    if (title != null) {
                        if (TextUtils.isEmpty(title)) {
                            tvTitle?.visibility = View.GONE
                        } else {
                            tvTitle?.text = title
                            tvTitle?.visibility = View.VISIBLE
                        }
                    }
                }
            }

            if (tvMessage != null) {
                val idMessage = bundle.getInt(KEY_RES_MESSAGE)
                if (idMessage > 0) {
                    tvMessage?.setText(idMessage)
                } else {
                    // A null or empty message keeps whatever text the layout holds, and the
                    // message view's visibility is never changed here.
                    val useHtml = bundle.getBoolean(KEY_USE_HTML)
                    val message = bundle.getString(KEY_MESSAGE)
                    if (message != null && !TextUtils.isEmpty(message)) {
                        if (useHtml) {
                            // The FROM_HTML_MODE_COMPACT overload needs API 24 (N), so older
                            // devices use the one-argument form.
                            val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT)
                            else
                                Html.fromHtml(message)
                            tvMessage?.text = spanned
                        } else {
                            tvMessage?.text = message
                        }
                    }
                }
            }

            if (btnPositive != null) {
                // Follows the same order as the title: resource id first, then a non-empty label;
                // otherwise the layout's own label stays.
                val idList = bundle.getInt(KEY_RES_BUTTON_POSITIVE)
                if (idList > 0) {
                    btnPositive?.setText(idList)
                } else {
                    val label = bundle.getString(KEY_BUTTON_POSITIVE)
                    if (label != null && !TextUtils.isEmpty(label)) {
                        btnPositive?.text = label
                    }
                }
            }

            if (btnNegative != null) {
                val idList = bundle.getInt(KEY_RES_BUTTON_NEGATIVE)
                if (idList > 0) {
                    btnNegative?.setText(idList)
                } else {
                    val label = bundle.getString(KEY_BUTTON_NEGATIVE)
                    if (label != null && !TextUtils.isEmpty(label)) {
                        btnNegative?.text = label
                    }
                }
            }
        }

        // Listeners are set even when there are no arguments. The positive callback receives a new
        // Any() each time, which carries no data. Each callback runs before
        // dismissAllowingStateLoss, which dismisses even after state has been saved.
        if (btnPositive != null) {
            btnPositive?.setOnClickListener {
                positiveCallback?.invoke(Any())
                dismissAllowingStateLoss()
            }
        }
        if (btnNegative != null) {
            btnNegative?.setOnClickListener {
                negativeCallback?.invoke()
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Collects settings and creates the dialog in show; every setter returns this same Builder for
     * chaining. Unset resource ids stay -1, so they never pass the > 0 checks.
     */
    class Builder @JvmOverloads constructor(var type: Int = 0) {
        private var title: String? = null
        private var message: String? = null
        private var useHtml: Boolean = false

        private var labelPositive: String? = null
        private var labelNegative: String? = null

        private var resLayoutId: Int = -1
        private var resTitle: Int = -1
        private var resMessage: Int = -1
        private var resPositive: Int = -1
        private var resNegative: Int = -1

        private var positiveCallback: ((Any) -> Unit)? = null
        private var negativeCallback: (() -> Unit)? = null

        /**
         * When both a string and a resource id are set for the same text, the dialog shows the
         * resource.
         */
        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        fun setTitle(resTitle: Int): Builder {
            this.resTitle = resTitle
            return this
        }

        fun setMessage(resMessage: Int): Builder {
            this.resMessage = resMessage
            return this
        }

        fun setUseHtml(useHtml: Boolean): Builder {
            this.useHtml = useHtml
            return this
        }

        /**
         * okCallback and setPositiveCallback write the same field, as do cancelCallback and
         * setNegativeCallback, so the last call wins.
         */
        fun okCallback(itemClick: (Any) -> Unit): Builder {
            this.positiveCallback = itemClick
            return this
        }

        fun cancelCallback(itemClick: (() -> Unit)?): Builder {
            this.negativeCallback = itemClick
            return this
        }

        /**
         * setIdTextConfirm and setButtonPositive(Int) both set resPositive, and setIdTextCancel
         * and setButtonNegative(Int) both set resNegative.
         */
        fun setIdTextConfirm(idConfirm: Int): Builder {
            this.resPositive = idConfirm
            return this
        }

        fun setType(type: Int): Builder {
            this.type = type
            return this
        }

        fun setIdTextCancel(idCancel: Int): Builder {
            this.resNegative = idCancel
            return this
        }

        fun setLayoutId(resLayoutId: Int): Builder {
            this.resLayoutId = resLayoutId
            return this
        }

        fun setButtonNegative(resNegative: Int): Builder {
            this.resNegative = resNegative
            return this
        }

        fun setButtonPositive(resPositive: Int): Builder {
            this.resPositive = resPositive
            return this
        }

        fun setButtonNegative(labelNegative: String?): Builder {
            this.labelNegative = labelNegative
            return this
        }

        fun setButtonPositive(labelPositive: String?): Builder {
            this.labelPositive = labelPositive
            return this
        }

        fun setPositiveCallback(callback: (Any) -> Unit): Builder {
            positiveCallback = callback
            return this
        }

        fun setNegativeCallback(callback: (() -> Unit)?): Builder {
            negativeCallback = callback
            return this
        }

        fun show(fragmentManager: FragmentManager): DialogConfirm {
            // Null strings are still stored, so the lifecycle reads them back as null and the
            // matching views keep their layout text.
            val bundle = Bundle()
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, message)
            bundle.putInt(KEY_TYPE, type)
            bundle.putBoolean(KEY_USE_HTML, useHtml)

            bundle.putString(KEY_BUTTON_POSITIVE, labelPositive)
            bundle.putString(KEY_BUTTON_NEGATIVE, labelNegative)

            bundle.putInt(KEY_RES_LAYOUT, resLayoutId)
            bundle.putInt(KEY_RES_TITLE, resTitle)
            bundle.putInt(KEY_RES_MESSAGE, resMessage)
            bundle.putInt(KEY_RES_BUTTON_POSITIVE, resPositive)
            bundle.putInt(KEY_RES_BUTTON_NEGATIVE, resNegative)

            val dialogConfirm = DialogConfirm()
            dialogConfirm.arguments = bundle
            // Callbacks go on the instance rather than into the Bundle, so they exist only on this
            // object.
            dialogConfirm.positiveCallback = positiveCallback
            dialogConfirm.negativeCallback = negativeCallback
            // Shows the dialog with the fixed tag "javaClass" and returns the instance so the
            // caller can keep or dismiss it.
            dialogConfirm.show(fragmentManager, "javaClass")
            return dialogConfirm
        }
    }
}
