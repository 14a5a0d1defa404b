/*
 * Lists circles beside a category menu. The menu comes from the "CIRCLE_CATEGORY" data dictionary
 * with a blank entry added at index 0. Index 0 shows "HOT" circles, and any other index shows the
 * circles of that category. choosePosition keeps the current selection, so a
 * RefreshAllCirclesEvent reloads the menu and the list for the same position. The fragment
 * registers with EventBus in initView and unregisters in onDestroy.
 */
package com.rensafen.simplelife.circle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.adapter.AllCircleAdapter
import com.rensafen.simplelife.circle.adapter.AllCircleMenuAdapter
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.DataDictRequest
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.DataDictResponse
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.zwlee.network.simple.SimpleResponse
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AllCircleFragment : BaseFragment() {

    var category: ArrayList<DataDictResponse>? = null
    var mAdapter: AllCircleAdapter? = null
    var mMenuAdapter: AllCircleMenuAdapter? = null
    /**
     * Selected menu index. It starts at 0, so the first load shows the hot list.
     */
    private var choosePosition = 0

    override fun getLayoutId(): Int {
        return R.layout.fragment_all_circle
    }

    override fun initView() {
        EventBus.getDefault().register(this)
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager =
            LinearLayoutManager(activity)
        mAdapter = AllCircleAdapter()
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
        // The tapped circle's id is passed as a string. A null id becomes the text "null".
        mAdapter?.setOnItemClickListener { _, _, position ->
            CircleDetailsActivity.startIntent(
                activity,
                mAdapter?.data?.get(position)?.id.toString()
            )
        }

        view?.findViewById<RecyclerView>(R.id.menu_recycler)?.layoutManager =
            LinearLayoutManager(activity)
        mMenuAdapter = AllCircleMenuAdapter()
        view?.findViewById<RecyclerView>(R.id.menu_recycler)?.adapter = mMenuAdapter
        // The selection is stored before loading, so a later refresh event reloads this same
        // category.
        mMenuAdapter?.setOnItemClickListener { _, _, position ->
            mMenuAdapter?.setSelected(position)
            choosePosition = position
            getCircles(position)
        }

        publicCircles()
    }

    override fun initListener() {}

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("UNUSED_PARAMETER")
    fun refreshAllCircles(event: RefreshAllCirclesEvent) {
        publicCircles(false)
    }

    private fun publicCircles(isShow: Boolean = true) {
        DataDictRequest.dataDict(
            "CIRCLE_CATEGORY",
            object : DialogCallback<ArrayList<DataDictResponse>>(activity, false) {
                override fun onResponse(response: SimpleResponse<ArrayList<DataDictResponse>, String>?) {
                    response?.succeed()?.let { successedResponse ->
                        successedResponse.add(0, DataDictResponse())
                        category = successedResponse
                        mMenuAdapter?.setList(category)
                    }
                }
            })
        // The circles request starts right away and does not wait for the dictionary response. For
        // a position above 0 it uses the category list from the previous load. On the first load
        // choosePosition is 0, so no category list is needed.
        getCircles(choosePosition, isShow)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun getCircles(position: Int, isShow: Boolean = true) {
        if (position == 0) {
            PUBRequest.publicCircles("HOT",
                object : DialogCallback<PublicCirclesResponse>(activity, false) {
                    override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                        response?.succeed()
                            ?.let { successedResponse ->
                                mAdapter?.setList(successedResponse.records)
                            }
                    }
                })
        } else {
            // If the categories are not loaded yet, or the entry's value is null, an empty string
            // is sent as the category.
            PUBRequest.publicCirclesCategory(category?.get(position)?.value ?: "",
                object : DialogCallback<PublicCirclesResponse>(activity, false) {
                    override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                        response?.succeed()?.let { successedResponse ->
                            mAdapter?.setList(successedResponse.records)
                        }
                    }
                })
        }
    }


}
