/*
 * Shows a circle's posts sorted as "hot" in a pull-to-refresh list that loads 20 items a page. The
 * circle id comes from the host CircleDetailsActivity at attach time, initView wires up the list
 * and makes the first fetch, and every later fetch goes through publicCircleContents, which keeps
 * pageNo in step with what the adapter holds. EventBus events from other screens trigger a reload
 * sized to cover every page seen so far, so the list keeps its length. Deleting runs from the
 * item's button to a confirm popup, then a server call, then a DeleteEvent and removal of the
 * local row.
 */
package com.rensafen.simplelife.circle

import android.app.Activity
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.adapter.CircleDetailsAllAdapter
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.DeleteEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.mine.widget.DeletePopup
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ContentRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicCircleContentsResponse
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.xpopup.XPopup
import kotlinx.android.synthetic.main.fragment_circle_details_hot.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CircleDetailsHotFragment : BaseFragment() {

    /**
     * Highest page the adapter holds; a refresh sets it to the number of pages that one reload
     * covers, and each load-more adds one.
     */
    private var pageNo: Int = 1
    var mAdapter: CircleDetailsAllAdapter? = null
    private var mId: String? = null
    /**
     * True between onResume and onPause, so like and favourite events only cause a reload if they
     * arrive while this fragment is hidden.
     */
    private var isFront = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be CircleDetailsActivity or this cast throws; mId is read here, before
        // initView sends any request with it.
        mId = (context as CircleDetailsActivity).mId
    }

    override fun initView() {
        // Registered here and unregistered only in onDestroy, so events still arrive while the
        // fragment is paused, which the isFront checks rely on.
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = CircleDetailsAllAdapter()
        recycler_view?.adapter = mAdapter
        refreshLayout.setOnRefreshListener { publicCircleContents(true) }
        refreshLayout.setOnLoadMoreListener { publicCircleContents(false) }
        publicCircleContents(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: CommentEvent) {
        // The reload fetches page 1 sized to cover every page loaded so far, e.g. pageNo 3 gives
        // one request of 60 items, and pageNo stays 3.
        publicCircleContents(true, pageNo)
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
    fun onLikeEvent(msg: LikeEvent) {
        // While this fragment is in front the event is ignored; when it is hidden, the list is
        // rebuilt with every page loaded so far, e.g. pageNo 2 fetches 40 items.
        if (!isFront) {
            publicCircleContents(true, pageNo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFavouriteEvent(msg: FavouriteEvent) {
        // Same rule as onLikeEvent.
        if (!isFront) {
            publicCircleContents(true, pageNo)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initListener() {
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            val id = mAdapter?.data?.get(position)?.id
            // The id is passed as text, so a null id arrives as the string "null".
            DetailsInsideActivity.startIntent(activity, id.toString())
        }
        mAdapter?.setListener(object : CircleDetailsAllAdapter.DeleteItemListener {
            override fun deleteItemListener(position: Int) {
                // Nothing is deleted until the popup's confirm item is clicked.
                showDeletePopup(position)
            }

        })
    }


    /**
     * A refresh asks for page 1 again, counts pageNum pages as loaded and re-enables load-more;
     * load-more advances pageNo first. The request size is pageNum * 20, so the default pageNum of
     * 1 asks for 20.
     */
    private fun publicCircleContents(isRefresh: Boolean, pageNum: Int = 1) {
        if (isRefresh) {
            pageNo = pageNum
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo++
        }

        // Load-more example: after a plain refresh pageNo goes to 2 and page 2 of 20 is asked for;
        // after a refresh with pageNum 3 it asks for page 4 of 20, items 61 to 80, right after the
        // 60 already shown.
        ContentRequest.publicCircleContents(
            mId,
            "hot",
            if (isRefresh) 1 else pageNo,
            pageNum * 20,
            object : DialogCallback<PublicCircleContentsResponse>(activity, false) {
                override fun onResponse(response: SimpleResponse<PublicCircleContentsResponse, String>?) {
                    // Runs for load-more and failed responses too, so a refresh spinner never
                    // stays open.
                    refreshLayout.finishRefresh()
                    if (isRefresh) {
                        val records = response?.succeed()?.records
                        if (records != null) {
                            loadingView?.dismiss()
                            // An empty first page empties the list and shows the no-data view.
                            if (records.size <= 0) {
                                mAdapter?.setList(records)
                                loadingView?.showNoData()
                            }else{
                                mAdapter?.setList(records)
                            }
                        }
                    } else {
                        val records = response?.succeed()?.records
                        if (records != null) {
                            mAdapter?.addData(records)
                        }
                    }
                    val result = response?.succeed()
                    if (result != null) {
                        // Equal pages and current means the last page has arrived, so load-more
                        // stays off until the next refresh turns it back on.
                        if (result.pages == result.current) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.finishLoadMore()
                        }
                    } else if (!isRefresh) {
                        // A failed load-more ends, and its page is asked for again next time.
                        pageNo--
                        refreshLayout.finishLoadMore()
                    }
                }
            })
    }

    private fun authContentsDelete(position: Int) {
        // The id is taken from the position the popup was opened for, when the confirm is clicked.
        val id = mAdapter?.data?.get(position)?.id.toString()
        UserRequest.authContentsDelete(
            id,
            object : DialogCallback<String>(activity) {
                override fun onResponse(response: SimpleResponse<String, String>?) {
                    if (response != null && response.isSucceed) {
                        // Other screens drop the item through this event; this fragment removes
                        // its own row, looked up again by id.
                        EventBus.getDefault().post(DeleteEvent(id))
                        mAdapter?.data?.indexOfFirst { it.id.toString() == id }?.takeIf { it >= 0 }?.let { mAdapter?.removeAt(it) }
                        // A list emptied by deletion shows the same no-data view as an empty first
                        // page.
                        if (mAdapter?.data?.size==0){
                            loadingView?.showNoData()
                        }
                    }
                }
            })
    }

    private fun showDeletePopup(position: Int) {
        // Both casts need the fragment to be attached to an Activity.
        val deletePopup = DeletePopup(context as Activity)
        deletePopup.setClickPopListener(object : DeletePopup.OnClickPop {
            override fun onClickItem() {
                authContentsDelete(position)
            }
        })
        XPopup.Builder(context as Activity)
            .autoOpenSoftInput(true)
            .asCustom(deletePopup)
            .show()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_circle_details_hot
    }

}
