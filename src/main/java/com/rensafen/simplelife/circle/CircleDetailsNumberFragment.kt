/*
 * Lists the members of the circle whose id the host CircleDetailsActivity holds, fetched in a
 * single request that replaces the whole list. initView sets up the list and makes the first
 * fetch, and each FollowAuth event on EventBus makes it again. Tapping a member opens either the
 * user's own page or that member's publisher page.
 */
package com.rensafen.simplelife.circle

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.adapter.CircleDetailsNumberAdapter
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.event.FollowAuth
import com.rensafen.simplelife.mine.MineActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ContentRequest
import com.rensafen.simplelife.network.response.PublicCircleUsersResponse
import com.rensafen.simplelife.publisher.PublisherActivity
import com.zwlee.network.simple.SimpleResponse
import kotlinx.android.synthetic.main.fragment_circle_details_number.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CircleDetailsNumberFragment : BaseFragment() {

    var mAdapter: CircleDetailsNumberAdapter?= null
    private var mId: String? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be CircleDetailsActivity or this cast throws.
        mId = (context as CircleDetailsActivity).mId
    }

    override fun initView() {
        // Stays registered until onDestroy, so follow changes made on other screens reload this
        // list even while it is hidden.
        EventBus.getDefault().register(this)
        recycler_view?.layoutManager = LinearLayoutManager(activity)
        mAdapter = CircleDetailsNumberAdapter()
        recycler_view?.adapter = mAdapter
        publicCircleUsers()
    }

    override fun initListener() {
        mAdapter?.setOnItemClickListener { adapter, view, position ->
            val userId = LoginManager.getInstance().user?.id.toString()
            val memberId = mAdapter?.data?.get(position)?.id
            // Tapping your own entry opens MineActivity instead of a publisher page.
            if (userId == memberId){
                MineActivity.startIntent(activity)
            }else{
                PublisherActivity.startIntent(activity,memberId.toString())
            }
        }
    }

    private fun publicCircleUsers() {
        ContentRequest.publicCircleUsers(
            mId,
            1,
            9999,
            object : DialogCallback<PublicCircleUsersResponse>(activity) {
                override fun onResponse(response: SimpleResponse<PublicCircleUsersResponse, String>?) {
                   val records = response?.succeed()?.records
                    // A failed response or one without records leaves the current list unchanged.
                    if (records != null) {
                        mAdapter?.setList(records)
                    }
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFollowAuthChanged(msg: FollowAuth) {
        publicCircleUsers()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_circle_details_number
    }

}
