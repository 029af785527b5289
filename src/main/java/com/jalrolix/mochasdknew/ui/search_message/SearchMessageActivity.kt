/*
 * Searches the messages of one conversation and shows, for a picked result, the messages around it
 * scrolled into view. onCreate reads the conversation from the intent as JSON and finishes if none
 * is parsed. It then wires the views and observes four LiveData streams of SearchMessageViewModel:
 * the key, the result list, the related list and the showRelateMessage flag. Each stream toggles
 * the visibility of the two recycler views, the description, the divider and the no-data layout. A
 * search dialog sends each query to viewModel.search, and the back key first leaves the related
 * view before closing.
 */
package com.jalrolix.mochasdknew.ui.search_message

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.jalrolix.core.contact.TextHelper
import com.jalrolix.database.GsonProvider
import com.jalrolix.database.entity.Conversation
import com.jalrolix.database.entity.Message
import com.jalrolix.mochasdknew.R
import com.jalrolix.mochasdknew.base.BaseChatActivity
import com.jalrolix.mochasdknew.common.SDKViewModelFactory
import com.jalrolix.mochasdknew.model.TagMember
import com.jalrolix.mochasdknew.model.event.SearchMessageEvent
import com.jalrolix.mochasdknew.ui.chat.adapter.MessageListAdapter
import com.jalrolix.mochasdknew.ui.dialog.DialogSearchMessage
import com.jalrolix.mochasdknew.widget.CustomLinearLayoutManager
import com.jalrolix.mochasdknew.widget.SmartTextClickListener

import org.greenrobot.eventbus.EventBus

class SearchMessageActivity : BaseChatActivity(), SmartTextClickListener {
    private var dialogSearch: DialogSearchMessage? = null
    private var btnSearch: View? = null

    private var recyclerResultSearch: RecyclerView? = null
    internal var recyclerRelateMessage: RecyclerView? = null
    private var viewNoData: View? = null
    private var tvMessageNoData: AppCompatTextView? = null
    private var tvDescription: AppCompatTextView? = null
    private var line: View? = null
    internal var scrollView: NestedScrollView? = null
    private val viewModelFactory: SDKViewModelFactory by lazy {
        SDKViewModelFactory(application)
    }

    /**
     * Created lazily through the factory and scoped to this activity, so it is first built when
     * onCreate touches it and is shared by every observer below.
     */
    internal val viewModel: SearchMessageViewModel by lazy {
        ViewModelProvider(
            this,
            viewModelFactory
        ).get(SearchMessageViewModel::class.java)
    }

    private val adapterResultSearch: SearchMessageAdapter by lazy { SearchMessageAdapter() }

    /**
     * The conversation is captured when this adapter is first accessed, which in onCreate happens
     * only after currentConversation has been parsed; touching it earlier would hand the adapter
     * null.
     */
    private val adapterRelateMessage: MessageListAdapter by lazy {
        MessageListAdapter(
            this,
            viewModel.currentConversation,
            object : TagMember.OnClickTag {
                override fun onClickUser(userId: String?, phoneNumber: String?) {

                }
            })
    }

    override fun onSmartTextClick(rawText: String?, type: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ms_activity_search_message)
        try {
            // The extra holds a Conversation serialized as JSON. An empty string is skipped, and a
            // parse failure is only printed, so either case leaves currentConversation null for
            // the check below.
            intent.getStringExtra("ms_key_data")?.let {
                if (it.isNotEmpty()) {
                    viewModel.currentConversation =
                        GsonProvider.gsonInstance.fromJson(it, Conversation::class.java)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The return is needed because finish() does not stop onCreate, and the code after it
        // dereferences currentConversation with !!.
        if (viewModel.currentConversation == null) {
            finish()
            return
        }
        findViewById<View>(R.id.icBackToolbar)?.setOnClickListener {
            onBackPressed()
        }
        findViewById<AppCompatTextView>(R.id.tvTitleToolbar).text =
            viewModel.currentConversation!!.getConversationName(this)

        tvDescription = findViewById(R.id.tvDescription)
        line = findViewById(R.id.line)
        recyclerResultSearch = findViewById(R.id.recyclerResultSearch)
        recyclerRelateMessage = findViewById(R.id.recyclerRelateMessage)
        btnSearch = findViewById(R.id.btnSearch)
        viewNoData = findViewById(R.id.layoutNoData)
        scrollView = findViewById(R.id.scroll_view)
        viewNoData?.let { view ->
            view.findViewById<AppCompatImageView>(R.id.ivNoData)
                ?.setImageResource(R.drawable.ms_ic_no_saved_message)
            view.findViewById<AppCompatTextView>(R.id.tvTitleNoData)
                ?.setText(R.string.ms_title_search_result)
            tvMessageNoData = view.findViewById(R.id.tvMessageNoData)
        }

        btnSearch?.setOnClickListener {
            showDialogSearch()
        }
        // The description tap acts only while the related list is shown. It posts a sticky
        // SearchMessageEvent(true), so a subscriber that registers later still receives it, and
        // then closes the screen.
        tvDescription?.setOnClickListener {
            if (recyclerRelateMessage?.visibility == View.VISIBLE) {
                EventBus.getDefault().postSticky(SearchMessageEvent(true))
                finish()
            }
        }

        adapterResultSearch.setDelegate(object : SearchMessageAdapter.Delegate {
            override fun click(
                pos: Int,
                ent: Message?
            ) {
                // Asks the view model for the messages around the tapped one; the results come
                // back through listRelateMessageLiveData and showRelateMessage.
                viewModel.loadRelateMessage(ent)
            }
        })
        recyclerResultSearch?.apply {
            // A layout manager is installed only when the layout XML did not already set one.
            if (layoutManager == null)
                layoutManager =
                    CustomLinearLayoutManager(
                        context,
                        RecyclerView.VERTICAL,
                        false
                    )
            setHasFixedSize(true)
            adapter = adapterResultSearch
        }

        adapterRelateMessage.bindSmartTextClickListener(this)
        recyclerRelateMessage?.apply {
            if (layoutManager == null)
                layoutManager =
                    CustomLinearLayoutManager(
                        context,
                        RecyclerView.VERTICAL,
                        false
                    )
            setHasFixedSize(true)
            adapter = adapterRelateMessage
        }

        // A null or empty key hides the description and the divider, while the no-data text still
        // gets the key formatted into it.
        viewModel.keySearchLiveData.observe(this, Observer { keySearch ->
            tvMessageNoData?.text = getString(R.string.ms_msg_not_found_search_message, keySearch)
            tvDescription?.also {
                it.text = getString(R.string.ms_desc_search_message_with_key, keySearch)
                if (keySearch.isNullOrEmpty()) {
                    it.visibility = View.GONE
                    line?.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    line?.visibility = View.VISIBLE
                }
            }
        })

        // A null or empty list swaps the results for the no-data layout and also hides the
        // description; a non-empty list restores all three.
        viewModel.listMessageLiveData.observe(this, Observer {
            val keySearch = viewModel.keySearchLiveData.value
            adapterResultSearch.updateItems(it)
            if (it.isNullOrEmpty()) {
                tvDescription?.visibility = View.GONE
                line?.visibility = View.GONE
                recyclerResultSearch?.visibility = View.GONE
                viewNoData?.visibility = View.VISIBLE
            } else {
                tvDescription?.visibility = View.VISIBLE
                line?.visibility = View.VISIBLE
                recyclerResultSearch?.visibility = View.VISIBLE
                viewNoData?.visibility = View.GONE
            }
        })

        viewModel.listRelateMessageLiveData.observe(this, Observer {
            adapterRelateMessage.updateItems(it)

            // INVISIBLE rather than GONE keeps the button's space in the layout; onBackPressed
            // makes it visible again.
            btnSearch?.visibility = View.INVISIBLE
            val size = it.size
            // The target index must lie inside the new list, e.g. size 20 with posScrollRelate 5
            // scrolls, while -1 or 20 does nothing; it is reset to -1 after scrolling so later
            // emissions do not scroll again.
            if (viewModel.posScrollRelate >= 0 && viewModel.posScrollRelate < size) {
                // Wait for the list to lay out, then scroll to the selected message once
                recyclerRelateMessage?.postDelayed({
                    // The scroll target is the recycler's offset inside the scroll content plus
                    // the child's offset inside the recycler, e.g. 120 + 480 scrolls to 600. A
                    // missing child or recycler falls back to 0.
                    val rcvY = recyclerRelateMessage?.y?.toInt() ?: 0
                    val childY =
                        recyclerRelateMessage?.getChildAt(viewModel.posScrollRelate)?.y?.toInt()
                            ?: 0
                    val y = childY + rcvY
                    scrollView?.smoothScrollTo(0, y)
                    viewModel.posScrollRelate = -1
                }, 200)
            }
        })

        // When true, the description shows the key and realSizeRelate, rendered from HTML, above
        // the related list; when false, only the related list is hidden and the plain key
        // description returns.
        viewModel.showRelateMessage.observe(this, Observer {
            if (it) {
                recyclerResultSearch?.visibility = View.GONE
                recyclerRelateMessage?.visibility = View.VISIBLE
                tvDescription?.apply {
                    visibility = View.VISIBLE
                    text = TextHelper.fromHtml(
                        getString(
                            R.string.ms_desc_relate_message,
                            viewModel.keySearchLiveData.value,
                            viewModel.realSizeRelate
                        )
                    )
                }
                line?.visibility = View.VISIBLE
                viewNoData?.visibility = View.GONE
            } else {
                recyclerRelateMessage?.visibility = View.GONE
                tvDescription?.text = TextHelper.fromHtml(
                    getString(
                        R.string.ms_desc_search_message_with_key,
                        viewModel.keySearchLiveData.value
                    )
                )
            }
        })

        // Data loading starts and the search dialog opens at once, so the screen always begins
        // with a query prompt.
        viewModel.loadData()
        showDialogSearch()
    }

    /**
     * Any open dialog is dismissed before a new one is shown, so only one is referenced. Each
     * submitted query goes to viewModel.search, and the dialog's onDismiss callback finishes the
     * activity.
     */
    private fun showDialogSearch() {
        dialogSearch?.dismiss()
        dialogSearch = DialogSearchMessage.show(supportFragmentManager, {
            viewModel.search(it)
        }, onDismiss = { finish() })
    }

    /**
     * While the related list is visible, back returns to the result list and restores the button
     * and the key description without closing. Otherwise the default back handling runs.
     */
    override fun onBackPressed() {
        if (recyclerRelateMessage?.visibility == View.VISIBLE) {
            recyclerRelateMessage?.visibility = View.GONE
            recyclerResultSearch?.visibility = View.VISIBLE
            btnSearch?.visibility = View.VISIBLE
            tvDescription?.text = TextHelper.fromHtml(
                getString(
                    R.string.ms_desc_search_message_with_key,
                    viewModel.keySearchLiveData.value
                )
            )
        } else
            super.onBackPressed()
    }
}
