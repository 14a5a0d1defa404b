/*
 * Shows a paged list of users that match a search keyword and removes the logged-in user from each
 * page. A SearchEvent delivered through EventBus stores the keyword and starts a page-1 search.
 * Pull-to-refresh and the no-network retry also start a page-1 search, while load-more asks for
 * the next page. Results replace the adapter's list on refresh and are appended on load-more.
 * Tapping a row opens MineActivity for the logged-in user and PublisherActivity for anyone else.
 * The click listener only attaches if initView has already created mAdapter when initListener
 * runs.
 */
package com.rensafen.simplelife.search

import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicCircleUsersResponse
import com.rensafen.simplelife.publisher.PublisherActivity
import com.rensafen.simplelife.search.adapter.SearchUsersAdapter
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.smart.refresh.layout.SmartRefreshLayout
import com.zwlee.utilcode.ResUtils
import kotlinx.android.synthetic.main.fragment_search_user.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SearchUserFragment:BaseFragment() {

    /**
     * Page numbers start at 1 and go up by one before each load-more request.
     */
    private var pageNo = 1
    /**
     * Stays null until the first SearchEvent arrives, and is then sent as an empty string.
     */
    private var keywords:String? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_search_user
    }

    var mAdapter:SearchUsersAdapter? = null

    override fun initListener() {

        // Reads the row's id from the adapter's current data at tap time, so it follows list
        // changes made by refresh or load-more.
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            //判断是否本人
            val myId = LoginManager.getInstance().user?.id
            val id = mAdapter?.data?.get(position)?.id
            // With no logged-in user, `myId.toString()` is "null", so the tap goes to
            // PublisherActivity.
            if (myId.toString() == id){
                MineActivity.startIntent(activity)
            }else{
                PublisherActivity.startIntent(activity, mAdapter?.data?.get(position)?.id.toString())
            }

        }

        loadingView?.registerNoNetworkRefresh {
            loadingView?.showLoading()
            searchUsers(true)
        }
    }

    override fun initView() {
        // The subscription is sticky, so a SearchEvent posted before this registration is still
        // delivered once registration happens.
        EventBus.getDefault().register(this)

        refreshLayout.setOnRefreshListener { searchUsers(true) }
        refreshLayout.setOnLoadMoreListener { searchUsers(false) }

        recycler_view?.layoutManager = LinearLayoutManager(activity)

        mAdapter = SearchUsersAdapter()
        recycler_view?.adapter = mAdapter


    }


    private fun searchUsers(isRefresh: Boolean) {
        if (isRefresh) {
            pageNo = 1
            refreshLayout.setEnableLoadMore(true)
        } else {
            pageNo += 1
        }
        // Asks for 20 users per page.
        PUBRequest.searchUsers(keywords?:"",20,pageNo,object :
            DialogCallback<PublicCircleUsersResponse>(activity,false) {
            override fun onResponse(response: SimpleResponse<PublicCircleUsersResponse, String>?) {


                // Load-more stays on while total differs from current and turns off once they
                // match. If the response is null, both sides are null and load-more is switched
                // off. The view lookup skips this step once the fragment's view is gone.
                view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(response?.succeed()?.total != response?.succeed()?.current)



                if (isRefresh) {

                    // Null records mean the request failed, so the server's failure text is shown,
                    // or data_error when there is none.
                    response?.succeed()?.records?.let { dataList ->
                        loadingView?.dismiss()

                        // Filtering runs before the size check, so a page that holds only the
                        // current user shows the no-results message.
                        removeCurrentUser(dataList)

                        if (dataList.size > 0) {
                            mAdapter?.setList(dataList)
                        } else {
                            loadingView?.showNoData(ResUtils.getStringFromResource(R.string.no_search_results))
                        }

                    } ?: run {
                        loadingView?.showCommonError(
                            response?.failed() ?: ResUtils.getStringFromResource(R.string.data_error),
                            -1
                        )
                    }
                } else {
                    val dataList = response?.succeed()?.records
                    // Missing records undo the page increment, so the next load-more asks for the
                    // same page again.
                    if(dataList != null){
                        removeCurrentUser(dataList)
                        mAdapter?.addData(dataList)
                        } else pageNo--
                    }
                }
            // Both indicators are stopped here because this callback does not track whether a
            // refresh or a load-more started it.
            override fun onEnd() {
                super.onEnd()
                refreshLayout?.finishRefresh()
                refreshLayout?.finishLoadMore()
            }
        })
    }

    //删除作者本人
    fun removeCurrentUser(dataList: ArrayList<PublicCircleUsersResponse.PublicCircleUsers>?){
        // Only the first matching user is removed. Returning right away also stops the loop from
        // going on over a list it has just changed.
        if (dataList != null) {
            for (user in dataList) {
                if(LoginManager.getInstance().user?.id.toString() == user.id){
                    dataList.remove(user)
                    return
                }
            }
        }
    }



    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    fun onMessage(msg:SearchEvent){
        loadingView?.showLoading()
        keywords = msg.keyword
        searchUsers(true)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView.
        EventBus.getDefault().unregister(this)
    }
}
