/*
 * Shows one circle's content as a paged list with pull-to-refresh, load-more and delete. The
 * circle id is read from the host activity on attach, then initView registers for bus events, sets
 * up the adapter and loads the first page. Refresh and load-more both run through
 * publicCircleContents, which keeps pageNo as the last page asked for. Comment events, and like or
 * favourite events while the fragment is not resumed, reload every page loaded so far in one
 * request. A delete is confirmed in a popup, then posts a DeleteEvent and drops the row.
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
import kotlinx.android.synthetic.main.fragment_circle_details_all.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CircleDetailsAllFragment : BaseFragment() {

    /**
     * Circle id passed to every content request; null until onAttach has run.
     */
    private var mId: String? = null
    /**
     * Last page asked for; load-more raises it before sending, and a failed load-more steps it
     * back.
     */
    private var pageNo: Int = 1
    var mAdapter: CircleDetailsAllAdapter? = null
    /**
     * True only between onResume and onPause; like and favourite events reload the list only while
     * it is false.
     */
    private var isFront = false

    override fun getLayoutId(): Int {
       return R.layout.fragment_circle_details_all
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not a CircleDetailsActivity.
        mId = (context as CircleDetailsActivity).mId
    }

    override fun initView() {
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = CircleDetailsAllAdapter()
        recycler_view?.adapter = mAdapter

        refreshLayout.setOnRefreshListener {
            publicCircleContents(true)
        }

        refreshLayout.setOnLoadMoreListener {
            publicCircleContents(false)
        }

        // The first load is a refresh of one page of 20 items.
        publicCircleContents(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onMessage(msg: CommentEvent) {
        // Passes the current pageNo, so the reload covers every page loaded so far.
        publicCircleContents(true,pageNo)
    }
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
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
    public fun onLikeEvent(msg: LikeEvent) {
        if (!isFront){
            publicCircleContents(true,pageNo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onFavouriteEvent (msg:FavouriteEvent) {
        if (!isFront){
            publicCircleContents(true,pageNo)
        }
    }

    override fun initListener() {
        // Opens the details screen with the tapped row's id as a string.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            DetailsInsideActivity.startIntent(activity, mAdapter?.data?.get(position)?.id.toString())
        }

        // The adapter's delete callback only opens the confirm popup; nothing is removed until the
        // user confirms.
        mAdapter?.setListener(object : CircleDetailsAllAdapter.DeleteItemListener{
            override fun deleteItemListener(position: Int) {
                showDeletePopup(position)
            }
        })
    }

    // On refresh, pageNum pages are reloaded at once as the first page
    private fun publicCircleContents(isRefresh: Boolean,pageNum:Int=1) {
        if (isRefresh) {
            pageNo = pageNum
            // Turns load-more back on, since an earlier last page may have switched it off with
            // finishLoadMoreWithNoMoreData.
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo++
        }
        // A refresh asks for page 1 holding pageNum*20 items: with pageNum 3, page 1 of 60 items is
        // fetched, so the list keeps the three pages already shown and load-more goes on at page 4.
        ContentRequest.publicCircleContents(mId,"all",if (isRefresh) 1 else pageNo,pageNum*20,object : DialogCallback<PublicCircleContentsResponse>(activity){
            override fun onResponse(response: SimpleResponse<PublicCircleContentsResponse, String>?) {
                // Called on every response, load-more included, so the refresh indicator always
                // stops.
                refreshLayout.finishRefresh()
                if (isRefresh){
                    response?.succeed()?.records?.let {
                        // With no succeeded body the loading view is not dismissed here.
                        loadingView?.dismiss()
                        // An empty first page empties the list and shows the no-data view.
                        if (it.size <= 0) {
                            mAdapter?.setList(it)
                            loadingView?.showNoData()
                        } else {
                            mAdapter?.setList(it)
                        }
                    }
                }else{
                    response?.succeed()?.records?.let {
                        // Load-more results are appended after the rows already shown.
                        mAdapter?.addData(it)
                    }
                }

                response?.succeed()?.let{
                    // Paging stops when the server reports its current page as the last, for
                    // example pages 4 and current 4; a multi-page refresh asks with a larger page
                    // size, so pages is counted in that size.
                    if (it.pages == it.current) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.finishLoadMore()
                    }
                }
                // A failed load-more ends, and the page it asked for is asked for again next time.
                if (response?.succeed() == null && !isRefresh) {
                    pageNo--
                    refreshLayout.finishLoadMore()
                }

            }
        })
    }

    private fun authContentsDelete(position: Int) {
        // The id is read before the request; the removal after success looks the row up again by
        // id, as rows may have moved since the tap.
        val id = mAdapter?.data?.get(position)?.id.toString()
        UserRequest.authContentsDelete(id, object : DialogCallback<String>(activity) {
            override fun onResponse(response: SimpleResponse<String, String>?) {
                if (response?.isSucceed == true) {
                    EventBus.getDefault().post(DeleteEvent(id))
                    mAdapter?.data?.indexOfFirst { it.id.toString() == id }?.takeIf { it >= 0 }?.let { mAdapter?.removeAt(it) }
                    // When the last row is deleted the list shows the no-data view.
                    if (mAdapter?.data?.size == 0) {
                        loadingView?.showNoData()
                    }
                }
            }
        })
    }

    private fun showDeletePopup(position: Int) {
        // The context is cast to Activity both for the popup and for the builder below.
        val popup = DeletePopup(context as Activity)
        popup.setClickPopListener(object : DeletePopup.OnClickPop {
            override fun onClickItem() {
                authContentsDelete(position)
            }

        })
        XPopup.Builder(context as Activity
        ).autoOpenSoftInput(true).asCustom(popup).show()
    }
}
