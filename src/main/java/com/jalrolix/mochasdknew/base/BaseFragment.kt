/*
 * Base fragment that inflates a subclass-supplied layout, wires an optional back icon and app bar
 * found by id, and passes the view to initView before returning it. It also owns a Main-dispatcher
 * coroutine scope, a lazily built centered ProgressBar and a LoadingDialog. A restored fragment
 * registers as an SDK init listener until its view is destroyed. useAnimation lets subclasses make
 * fragment transitions instant.
 */
package com.jalrolix.mochasdknew.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.common.MochaSDKManager
import com.jalrolix.mochasdknew.ui.dialog.LoadingDialog
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

open class BaseFragment : Fragment(),
    View.OnClickListener,
    MochaSDKManager.SDKInitListener {
    var useAnimation: Boolean = true
    var icBackToolbar: AppCompatImageView? = null
    var loadingProgress: ProgressBar? = null
    var isShowKeyboard = false
    var appBar: ViewGroup? = null
    /**
     * Only the dialog from the latest showDialogLoading call is kept, so hideDialogLoading
     * dismisses that one.
     */
    private var dialogLoading: LoadingDialog? = null

    /**
     * Layout inflated by onCreateView; the default 0 is no resource, so subclasses using this
     * onCreateView must override it.
     */
    @LayoutRes
    open fun getViewLayoutId(): Int = 0

    /** Sets appBar, for the screens that build their own app bar and call it as a setter. */
    @JvmName("setAppBarView")
    fun setAppBar(appBar: ViewGroup?) {
        this.appBar = appBar
    }

    override fun baseInitCompleted() {
        super.baseInitCompleted()
    }

    override fun loadedData() {
        super.loadedData()
    }

    /**
     * Created on first access and cancelled in onDestroy, so coroutines launched here run on the
     * main thread and stop with the fragment.
     */
    val fragmentScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.Main) }

    /** The same scope, for the callers that read it through a getter. */
    @JvmName("fragmentScopeOf")
    fun getFragmentScope(): CoroutineScope = fragmentScope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(getViewLayoutId(), container, false)
        // Both ids are optional: the fields stay null when the layout lacks them, and a back icon
        // click goes to onClick.
        icBackToolbar = view.findViewById(R.id.icBackToolbar)
        appBar = view.findViewById(R.id.appBar)
        icBackToolbar?.setOnClickListener(this)
        // initView runs before onCreateView returns, and so before onViewCreated, with the id
        // lookups already done.
        initView(view, savedInstanceState)
        return view
    }

    @CallSuper
    open fun initView(view: View, savedInstanceState: Bundle?) {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only a restored fragment registers for the SDK data
        if (savedInstanceState == null) {
            return
        }
        // The SDK data may already be loaded
        if (!MochaSDKManager.instance.isLoadedData) {
            MochaSDKManager.instance.addInitListener(this)
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (useAnimation) {
            return super.onCreateAnimation(transit, enter, nextAnim)
        }
        // A zero-duration empty Animation replaces the transition, so the fragment appears or
        // leaves at once.
        val anim: Animation = object : Animation() {}
        anim.duration = 0
        return anim
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the registration made in onActivityCreated for restored fragments.
        MochaSDKManager.instance.removeInitListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentScope.cancel()
    }

    /**
     * Tags frag with its class name; with isAddToBack the back stack entry gets a random name.
     * Nothing happens while fragmentManager is null.
     */
    fun replaceFragment(contailerId: Int, frag: Fragment, isAddToBack: Boolean = false) {
        val transaction = fragmentManager?.beginTransaction()
        ?.replace(contailerId, frag, frag.javaClass.name)

        if (isAddToBack) {
            transaction?.addToBackStack(Math.random().toString())
    }
        transaction?.commit()
    }

    fun showViewNoInternet() {
    }

    open fun onBackPress(): Boolean = false

    override fun onClick(v: View) {
        when (v.id) {
            R.id.icBackToolbar -> activity?.onBackPressed()
        }
    }

    open fun showLoading(parent: ViewGroup? = (view as ViewGroup?)) {
            // The first call builds the bar at ms_loading_view_size square, centered with a 50 dp
            // bottom margin, and adds it to parent or the root view. Later calls only make it
            // visible again, so parent is ignored after the first call.
            if (loadingProgress == null) {
                loadingProgress = ProgressBar(requireActivity()).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        AndroidUtils.convertDpToPx(
                            R.dimen.ms_loading_view_size,
                            requireContext()
                        ),
                        AndroidUtils.convertDpToPx(
                            R.dimen.ms_loading_view_size,
                            requireContext()
                        )
                    ).apply {
                        gravity = Gravity.CENTER
                        setMargins(0, 0, 0, Utils.dpToPx(50f, requireContext()))
                    }
                    isIndeterminate = true
                }.also {
                    (parent ?: view as? ViewGroup)?.addView(it)
                }
            } else {
                loadingProgress?.visibility = View.VISIBLE
            }
    }

    open fun hideLoading() {
        // Hidden with GONE rather than removed, so the next showLoading reuses it.
        loadingProgress?.visibility = View.GONE
    }

    fun showDialogLoading(idMessageString: Int = R.string.ms_loading) {
        dialogLoading = LoadingDialog.newInstance(getString(idMessageString))
        // fragmentManager!! throws when the fragment is not attached.
        dialogLoading?.show(fragmentManager!!, LoadingDialog::class.simpleName)
    }

    fun hideDialogLoading() {
        dialogLoading?.dismiss()
    }
}
