/*
 * Lists the content the signed-in user has published and lets them delete entries. initView
 * registers with EventBus, builds the adapter and calls authContents, which replaces the adapter's
 * list on each successful fetch. Comment events always refetch, while favourite and like events
 * refetch only when the fragment is not resumed. A delete tap goes through authContentsDelete,
 * which asks the server first and, only on success, broadcasts a DeleteEvent and drops the row.
 * isFront is set by onResume and onPause, and the EventBus registration lasts until onDestroy.
 */
package com.rensafen.simplelife.mine

import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.DeleteEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.mine.adapter.MyPublishAdapter
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthContentsResponse
import com.zwlee.network.simple.SimpleResponse
import kotlinx.android.synthetic.main.fragment_my_publish.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyPublishFragment : BaseFragment() {
    private var mAdapter: MyPublishAdapter? = null
    /**
     * True only between onResume and onPause; the favourite and like handlers read it and skip
     * refetching while this fragment is in front.
     */
    private var isFront = false

    override fun initView() {
        // Paired with the unregister in onDestroy; events reach the @Subscribe methods only while
        // the fragment is registered.
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = MyPublishAdapter()
        recycler_view?.adapter = mAdapter

        authContents()
    }

    /**
     * A comment event refetches whatever the value of isFront.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: CommentEvent) {
        authContents()
    }

    override fun onResume() {
        super.onResume()
        isFront = true
    }

    override fun onPause() {
        super.onPause()
        isFront = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavouriteEvent(msg: FavouriteEvent) {
        if (isFront) {
            return
        }
        authContents()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLikeEvent(msg: LikeEvent) {
        if (isFront) {
            return
        }
        authContents()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initListener() {
        // Opens the details screen, passing the tapped row's id as a string.
        mAdapter?.setOnItemClickListener { _, _, position ->
            DetailsInsideActivity.startIntent(activity, mAdapter?.data?.get(position)?.id.toString())
        }
        // The tap only starts the server request; the row stays on screen until that request
        // succeeds.
        mAdapter?.setListener(object: MyPublishAdapter.DeleteItemListener {
            override fun deleteItemListener(position: Int) {
                authContentsDelete(position)
            }

        })
    }

    private fun authContents() {
        UserRequest.authContents(object : DialogCallback<AuthContentsResponse>(activity) {
            override fun onResponse(response: SimpleResponse<AuthContentsResponse, String>?) {
                // If the response, succeed() or its records is null, this returns before the
                // loading view is dismissed.
                val list = response?.succeed()?.records ?: return
                loadingView?.dismiss()
                // An empty result empties the list and shows the no-data state.
                if (list.size <= 0) {
                    mAdapter?.setList(list)
                    loadingView?.showNoData()
                } else {
                    mAdapter?.setList(list)
                }
            }

            override fun onException(e: Exception) {
                loadingView?.dismiss()

                // For a signed-in user the loading view is only dismissed; otherwise a login-error
                // state is shown whose action opens the app's login dialog.
                if (!LoginManager.getInstance().isLogin) {
                    loadingView?.showLoginError { CompatApplication.appInstance.showLoginDialog() }
                }
            }

            // Runs before the request, so the loading state stays until onResponse or onException
            // dismisses it.
            override fun onStart() {
                loadingView?.showLoading()
            }
        })
    }

    private fun authContentsDelete(position: Int) {
        // The id is read at tap time and captured, so both the server request and the later lookup
        // use it.
        val id = mAdapter?.data?.get(position)?.id.toString()
        UserRequest.authContentsDelete(id, object : DialogCallback<String>(activity) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                // A null or unsuccessful response leaves the list unchanged.
                if (response?.isSucceed == true) {
                    // Sends the deleted id to every registered DeleteEvent subscriber before the
                    // local row is removed.
                    EventBus.getDefault().post(DeleteEvent(id))
                    // The row is looked up again by id, as rows may have moved since the tap.
                    mAdapter?.data?.indexOfFirst { it?.id.toString() == id }?.takeIf { it >= 0 }?.let { mAdapter?.removeAt(it) }
                    // If deleting empties the list, the no-data state is shown.
                    if (mAdapter?.data?.size == 0) {
                        loadingView?.showNoData()
                    }
                }
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_publish
    }
}
