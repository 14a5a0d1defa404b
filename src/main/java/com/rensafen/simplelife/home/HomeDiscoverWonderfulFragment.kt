/*
 * Shows a two-column staggered feed of public contents fetched page by page, with one weighted
 * random ad from a locally stored ad list mixed into each loaded batch. initView registers with
 * EventBus, wires pull-to-refresh and load-more to publicContents, reads the ads from FileConfig,
 * then requests the first page. Each response passes through handleList, which adds an ad built by
 * randomAd, before it replaces or extends the adapter's data. EventBus handlers reload or prune
 * the list after publish, comment, favourite, like and delete events, and the registration made in
 * initView is undone in onDestroy.
 */
package com.rensafen.simplelife.home

import android.app.Activity
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.alibaba.fastjson.JSON
import com.rensafen.simplelife.R
import com.rensafen.simplelife.ad.AdDetailActivity
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.home.adapter.DiscoverWonderfulAdapter
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.DeleteEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicAdsListResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.network.response.PublicContentsResponse
import com.rensafen.simplelife.publish.PublishSuccess
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.ResUtils
import kotlin.random.Random
import kotlinx.android.synthetic.main.fragment_discover_wonderful.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeDiscoverWonderfulFragment : BaseFragment() {


  var mAdapter: DiscoverWonderfulAdapter? = null
  /**
   * Last page requested: a refresh resets it to lastPageNo and a load more increments it before
   * the request.
   */
  private var pageNo = 1
  /**
   * Null until initView parses it; randomAd returns null while it is null.
   */
  private var adList: ArrayList<PublicAdsListResponse>? = null

  override fun getLayoutId(): Int {
    return R.layout.fragment_discover_wonderful
  }

  override fun initView() {
    EventBus.getDefault().register(this)
    refreshLayout.setOnRefreshListener { publicContents(true) }
    refreshLayout.setOnLoadMoreListener { publicContents(false) }
    recycler_view?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
    mAdapter = DiscoverWonderfulAdapter()
    recycler_view?.adapter = mAdapter
    loadingView?.showLoading()

    adList = JSON.parseArray(FileConfig.get().getString(Constants.ALL_ADS,""), PublicAdsListResponse::class.java) as ArrayList<PublicAdsListResponse>?
    refreshLayout.setEnableLoadMoreWhenContentNotFull(false)
    publicContents(true)
  }

  override fun initListener() {
    mAdapter?.setOnItemClickListener { adapter, view, position ->
      if(mAdapter?.data?.get(position)?.contentType.equals("1")){
        DetailsInsideActivity.startIntent(activity as Activity?,mAdapter?.data?.get(position)?.id.toString())
      }else{
        AdDetailActivity.startIntent(context as Activity,mAdapter?.data?.get(position))
      }

    }
  }

  /**
   * lastPageNo defaults to 1, so a plain refresh reloads only the first 20 items.
   */
  private fun publicContents(isRefresh: Boolean,lastPageNo:Int = 1) {
    if (isRefresh) {
      pageNo = lastPageNo
      refreshLayout.setEnableLoadMore(true)
    } else {
      pageNo++
    }
    // Page size grows with lastPageNo while the page stays 1, so a reload after an event refetches
    // everything loaded so far in one request; with pageNo 3 that is 60 items from page 1, and the
    // next load more asks for page 4.
    PUBRequest.publicContents("", "",20*lastPageNo, if (isRefresh) 1 else pageNo, object : DialogCallback<PublicContentsResponse>(activity, false) {

      override fun onResponse(response: SimpleResponse<PublicContentsResponse, String>?) {
        refreshLayout.finishRefresh()
        val data = response?.succeed()?.records
        if (data != null) {
          if (isRefresh) {
            loadingView.dismiss()
            // An empty first page shows the no-data view, whose retry shows the loading view and
            // refreshes again.
            if (data.size <= 0) {
              loadingView?.showNoData(ResUtils.getStringFromResource(R.string.no_more_content)) {
                loadingView?.showLoading()
                publicContents(true)
              }
            } else {
              val handleList = handleList(data)
              mAdapter?.setList(handleList)
            }
          } else {
            val handleList = handleList(data)
            mAdapter?.addData(handleList)

          }

        }

        val result = response?.succeed()
        if (result != null) {
          // When the current page equals the total page count, the footer switches to the
          // no-more-data state.
          if(result.pages == result.current){
            refreshLayout.finishLoadMoreWithNoMoreData()
          }else{
            refreshLayout.finishLoadMore()
          }
        }
      }

      // Any failure shows the error view, and its retry does a full refresh from page 1.
      override fun onException(e: Exception?) {
        loadingView?.showCommonError("无数据",-1)
        loadingView?.registerNoNetworkRefresh {
          loadingView?.showLoading()
          publicContents(true)
        }
      }
    })
  }

  fun handleList(data: java.util.ArrayList<PublicContents>): ArrayList<PublicContents> {
    var tempList = arrayListOf<PublicContents>()
    tempList.addAll(data)
    // Twenty or more items get the ad at index 10, fewer get it at the end: 20 items become 21
    // with the ad at index 10, 7 items become 8 with the ad at index 7. With no ad the result is
    // just a copy of data.
    if(tempList.size >= 20){
      var publicContents = randomAd()
      if (publicContents != null) {
        tempList.add(10,publicContents)
      }
    }else{
      var publicContents = randomAd()
      if (publicContents != null) {
        tempList.add(publicContents)
      }
    }

    return tempList
  }

  private fun randomAd():PublicContents? {
    // Each ad index is added sort * sort + 1 times, so ads with a higher sort are drawn more often
    tailrec fun generateList(adList:ArrayList<PublicAdsListResponse>?,index:Int, mList:ArrayList<Int>):ArrayList<Int>{
      if (adList == null || index >= adList.size) {
        return mList
      }
      // A null or non-numeric sort counts as 0, so that ad still gets one entry; sorts "0" and "2"
      // give index 0 once and index 1 five times, a 5 in 6 chance for the second ad.
      var times = adList[index].sort?.toIntOrNull() ?: 0
      for (i in 0 .. times*times) {
        mList.add(index)
      }

      return generateList(adList,index+1,mList)
    }

    if(adList != null){
      var mList = generateList(adList,0,arrayListOf<Int>())
      // Only an empty ad list leaves mList empty, since every ad adds at least one entry.
      if (mList.isEmpty()) {
        return null
      }
      val index = Random.nextInt(mList.size)
      val adIndex = mList[index]
      var ad:PublicAdsListResponse? = adList?.get(adIndex)
      if (ad != null) {
        // The ad is reshaped into a feed item so the adapter can show it alongside normal
        // contents.
        var publicContents = PublicContents()
        publicContents.content = ad.description
        publicContents.createdByName = "广告推广"
        publicContents.type = ad.adType
        publicContents.contentType = "2"
        publicContents.mediaUrl = ad.mediaUrl
        publicContents.likeCount = ad.likeCount
        publicContents.id = ad.id
        publicContents.createdOn = ad.createdOn
        publicContents.coverUrl = ad.coverUrl
        return publicContents
      }
    }

    return null

  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onPublishSuccess(event: PublishSuccess) {
    // After a publish only the first page is reloaded.
    publicContents(true)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onCommentEvent(event: CommentEvent) {
    // A comment reload keeps the depth already loaded by passing the current pageNo.
    publicContents(true,pageNo)
  }

  /**
   * True only between onResume and onPause.
   */
  private var isFront:Boolean = false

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
   // Favourite and like events reload only while this fragment is not in front.
   if(!isFront){ publicContents(true,pageNo) }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onLikeEvent(msg: LikeEvent) {
    if(!isFront){publicContents(true,pageNo) }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onDeleteEvent(e: DeleteEvent) {
    val data = mAdapter?.data ?: return
    // Walk backwards so removing an item does not disturb the indices still to be visited
    for (index in data.indices.reversed()) {
      // Ids are compared as strings, and every matching item is removed, duplicates included.
      if(e.id == data[index]?.id.toString()){
        mAdapter?.removeAt(index)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Pairs with the register call in initView so the bus holds no reference after destruction.
    EventBus.getDefault().unregister(this)
  }

}
