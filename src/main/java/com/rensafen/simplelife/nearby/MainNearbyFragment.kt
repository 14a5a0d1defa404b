/*
 * Shows a paged, two-column feed of posts near the device's last known location, with
 * pull-to-refresh and load-more. Setup asks for location permission. A grant, a retry tap or a
 * GetLocationPermission event each start a refresh. publicNearbyContents keeps the page number,
 * takes one location fix first if the app holds none, then requests 20 records per page and either
 * replaces or appends to the adapter list. EventBus registration in initView is balanced by
 * unregistration in onDestroy.
 */
package com.rensafen.simplelife.nearby

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.CircleActivity
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.nearby.adapter.HomeNearbyAdapter
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicNearbyContentsResponse
import com.rensafen.simplelife.publish.GetLocationPermission
import com.rensafen.simplelife.search.SearchActivity
import com.rensafen.simplelife.widget.LoadingView
import com.zwlee.network.simple.SimpleResponse
import com.yanzhenjie.permission.runtime.Permission
import com.zwlee.smart.refresh.layout.SmartRefreshLayout
import com.zwlee.utilcode.ResUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainNearbyFragment : BaseFragment() {

    /**
     * Created in initView. initListener attaches the item click handler only if this already
     * exists.
     */
    var mAdapter: HomeNearbyAdapter? = null

    /**
     * One-based page index. A refresh resets it to 1, a load-more advances it before the request
     * is sent, and a failed load-more steps it back.
     */
    private var pageNo = 1

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_nearby;
    }

    override fun initView() {
        EventBus.getDefault().register(this)


        view?.findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        mAdapter = HomeNearbyAdapter()
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
        // Unlike the other lookups here, these two assert that the view exists, so they must run
        // after the layout is inflated.
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnRefreshListener {
            publicNearbyContents(true)
        }
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!.setOnLoadMoreListener {
            publicNearbyContents(false)
        }

        // The loading view starts in its no-permission state, and its button asks for location
        // permission again.
        view?.findViewById<LoadingView>(R.id.loadingView)?.apply {
            this.showNoData(ResUtils.getStringFromResource(R.string.no_location_permission, ResUtils.getStringFromResource(R.string.request_permission))) {
                CompatApplication.appInstance.requestPermission(object : CompatApplication.PermissionGrantedListener {
                    override fun onPermissionGranted() {
                        view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
                        publicNearbyContents(true)
                    }

                    override fun onPermissionCancel() {

                    }

                }, *Permission.Group.LOCATION)
            }
        }
        // The same request is also made once on setup without a tap. Cancelling leaves the
        // no-permission view in place.
        CompatApplication.appInstance.requestPermission(object : CompatApplication.PermissionGrantedListener {
            override fun onPermissionGranted() {
                view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
                publicNearbyContents(true)
            }

            override fun onPermissionCancel() {

            }
        }, *Permission.Group.LOCATION)
    }

    override fun initListener() {

        view?.findViewById<LinearLayout>(R.id.search_layout)?.setOnClickListener {
            SearchActivity.startIntent(activity)

        }

        view?.findViewById<LinearLayout>(R.id.circle_layout)?.setOnClickListener {

            CircleActivity.startIntent(activity)
        }

        // The position indexes the adapter's current list, and the item's id is passed on as a
        // string.
        mAdapter?.setOnItemClickListener { _, _, position ->


            DetailsInsideActivity.startIntent(activity, mAdapter?.data?.get(position)?.id.toString())
        }

    }

    /**
     * 请求附近的动态
     */
    fun publicNearbyContents(isRefresh: Boolean) {
        // Example: after two load-mores pageNo is 3, and a refresh puts it back to 1 and turns
        // load-more on again for the new list.
        if (isRefresh) {
            pageNo = 1
            view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(true)
        } else {
            ++pageNo
        }

        // With no stored location, no request is sent. The single-fix callback saves the location
        // and restarts as a refresh, so a pending load-more becomes a reload from page 1. A null
        // location leaves everything as it was.
        if (CompatApplication.appInstance.newestLatLng == null) {
            CompatApplication.appInstance.startLocationOnce(object : TencentLocationListener {
                override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?) {
                    if (location != null) {
                        CompatApplication.appInstance.newestLatLng = location
                        publicNearbyContents(true)
                    }

                }

                override fun onStatusUpdate(name: String?, status: Int, desc: String?) {

                }

            })
            return
        }
        // Longitude comes before latitude here, and 20 is the page size.
        PUBRequest.publicNearbyContents(CompatApplication.appInstance.newestLatLng!!.longitude, CompatApplication.appInstance.newestLatLng!!.latitude, 20, pageNo, object : DialogCallback<PublicNearbyContentsResponse>(activity, false) {
            override fun onResponse(response: SimpleResponse<PublicNearbyContentsResponse, String>?) {
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                // A refresh replaces the whole list. An empty result shows the no-data view, whose
                // tap reloads. Null records are routed to onException.
                if (isRefresh) {

                    response?.succeed()?.records?.apply {
                        view?.findViewById<LoadingView>(R.id.loadingView)?.dismiss()
                        if (this.size <= 0) {

                            view?.findViewById<LoadingView>(R.id.loadingView)?.showNoData {
                                view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
                                publicNearbyContents(true)
                            }
                        } else {

                            mAdapter?.setList(this)
                        }
                    } ?: onException(null) // a failed refresh shows the error view and its retry
                } else {

                    response?.succeed()?.records?.apply {
                        mAdapter?.addData(this)
                    }
                }
                // This runs for both refresh and load-more. For example, pages 3 and current 3
                // means the last page has arrived, so further load-more is stopped. Otherwise only
                // the load-more indicator is closed.
                response?.succeed()?.apply {
                    if (this.pages == this.current) {
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMoreWithNoMoreData()
                    } else {
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                    }
                }

            }

            // This handles both refresh and load-more failures. It swaps in the error view, whose
            // retry always starts again from a full refresh.
            override fun onException(e: Exception?) {
                // A failed load-more steps back to the page it asked for.
                if (!isRefresh) pageNo--
                view?.findViewById<LoadingView>(R.id.loadingView)?.showCommonError("无数据", -1)

                view?.findViewById<LoadingView>(R.id.loadingView)?.registerNoNetworkRefresh {

                    view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()

                    publicNearbyContents(true)
                }
            }

            // Closes both the refresh and load-more indicators, whichever one was active.
            override fun onEnd() {
                super.onEnd()
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
            }

        })
    }

    /**
     * Delivered on the main thread, so the view calls below run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetLocationPermission(event: GetLocationPermission) {

        view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
        publicNearbyContents(true)

    }

    /**
     * Balances the registration in initView, so the bus no longer delivers events to this
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
