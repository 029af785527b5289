/*
 * Full-screen fragment base that, once the view exists, pads the app bar by DimensionValue's
 * statusBarHeight and the root by its systemBarHeight. createCoordinatorRoot builds a white
 * CoordinatorLayout in code. Its AppBarLayout holds a row with a back icon and a centered title,
 * stored in appBar, icBackToolbar and titleToolbar so the inherited back click and the inset
 * padding use them. disableCollapsing freezes collapsibleToolbar and reapplies the padding.
 */
package com.jalrolix.mochasdknew.base

import android.animation.AnimatorInflater
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.CallSuper
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.util.AndroidUtils
import com.jalrolix.mochasdknew.util.DimensionValue
import com.jalrolix.mochasdknew.util.Utils

abstract class BaseFragmentFullScreen : BaseFragment() {

    var useCollapsing: Boolean = true
    var collapsibleToolbar: CollapsingToolbarLayout? = null
    /**
     * Set only by createCoordinatorRoot; reading it before that throws.
     */
    lateinit var titleToolbar: AppCompatTextView
    /**
     * While false, insetsView applies padding; once true, it leaves the views untouched.
     */
    var isSetInset = false

    @CallSuper
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after onCreateView. For the top padding to apply, appBar must already be found
        // by id, set through setAppBar or built by createCoordinatorRoot.
        applyListenerInset(view)
    }

    fun applyInset() {
        // Does nothing when no view exists.
        view?.let { applyListenerInset(it) }
    }

    fun applyListenerInset(view: View) {
        DimensionValue.apply {
            insetsView(view, statusBarHeight, systemBarHeight)
        }
    }

    /**
     * setPadding replaces all four sides, so the app bar keeps only a top padding and the root
     * only a bottom one.
     */
    open fun insetsView(rootView: View, statusBarHeight: Int, systemBarHeight: Int) {
        if (!isSetInset) {
            appBar?.setPadding(0, statusBarHeight, 0, 0)
            rootView.setPadding(0, 0, 0, systemBarHeight)
        }
    }

    fun createCoordinatorRoot(container: ViewGroup): CoordinatorLayout {
        val cooDinatorLayout =
            CoordinatorLayout(activity!!).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.ms_colorWhite))
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        appBar = AppBarLayout(activity!!).apply {
            id = R.id.appBar
            layoutParams = CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundResource(R.drawable.ms_bg_app_bar)
        }.also {
           cooDinatorLayout.addView(it)
        }

        // The row's top margin keeps the icon below the app bar's top edge. After the row is added
        // to appBar, the following apply fills it, with this meaning the row.
        ConstraintLayout(activity!!).apply {
            layoutParams = AppBarLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = AndroidUtils.convertDpToPx(R.dimen.ms_margin_top_icon_appbar,context)
            }
        }.also { appBar?.addView(it) }.apply {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // View.setStateListAnimator exists from API 21; this replaces the app bar's
                // default state list animator.
                appBar?.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                    context,
                    R.animator.ms_appbar_not_elevated
                )
            }

            AppCompatImageView(ContextThemeWrapper(activity, R.style.MSIconAppBarStyle)).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    Utils.convertDpToPx(R.dimen.ms_size_icon_appbar_size, requireContext()),
                    Utils.convertDpToPx(R.dimen.ms_size_icon_appbar_size, requireContext())
                ).apply {
                    leftToLeft = PARENT_ID
                    topToTop = PARENT_ID
                    leftMargin = Utils.dpToPx(7f, requireContext())
                }
                // This id matches the one BaseFragment.onClick checks, so a click calls the
                // activity's onBackPressed.
                id = R.id.icBackToolbar
            }.also {
                this.addView(it)
            }.also {
                it.setOnClickListener(this@BaseFragmentFullScreen)
            }.also {
                icBackToolbar = it
            }

            AppCompatTextView(ContextThemeWrapper(activity, R.style.MSTextView_Title_Toolbar)).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Constrained to both parent sides and to the icon's top and bottom, the title
                    // is centered horizontally in the row and vertically on the icon.
                    leftToLeft = PARENT_ID
                    rightToRight = PARENT_ID
                    topToTop = R.id.icBackToolbar
                    bottomToBottom = R.id.icBackToolbar
                }
                id = R.id.tvTitleToolbar
            }.also {
                this.addView(it)
            }.also {
                titleToolbar = it
            }
        }
        return cooDinatorLayout
    }

    fun disableCollapsing() {
        // Scroll flags of 0 stop collapsing, and reassigning layoutParams makes the view apply
        // them. The cast throws if the params are not AppBarLayout.LayoutParams.
        collapsibleToolbar?.run {
            (layoutParams as AppBarLayout.LayoutParams).scrollFlags = 0
            layoutParams = layoutParams
        }
        // view!! throws when no view exists, so call this only between onCreateView and
        // onDestroyView.
        insetsView(
            view!!,
            DimensionValue.statusBarHeight,
            DimensionValue.systemBarHeight
        )
    }
}
