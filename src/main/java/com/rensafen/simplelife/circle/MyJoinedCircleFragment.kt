/*
 * Shows the circles the user has joined in a swipeable list and lets them publish to a circle or
 * leave it. initView registers with EventBus, wires the recycler, adapter and swipe menu, then
 * loads the list through authUserCircles. The same load runs again whenever a
 * RefreshUserCirclesEvent arrives. Leaving a circle asks for confirmation in a dialog and calls
 * quitCircle. On success it drops the row locally and posts a sticky RefreshAllCirclesEvent.
 * Tapping a row opens CircleDetailsActivity with the circle id as a string.
 */
package com.rensafen.simplelife.circle

import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.adapter.MyJoinedCircleAdapter
import com.rensafen.simplelife.circle.widget.QuitCircleDialog
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.widget.LoadingView
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyJoinedCircleFragment : BaseFragment() {
    /**
     * Every row gets the same two right-side items, each 68dp wide and full row height. The order
     * they are added sets menuBridge.position in mItemMenuClickListener: publish is 0 and quit is
     * 1.
     */
    private val mSwipeMenuCreator = SwipeMenuCreator { _, swipeRightMenu, _ ->
        val width: Int = DeviceUtils.dip2px(68f)
        val publishItem = SwipeMenuItem(activity).setText(ResUtils.getStringFromResource(R.string.circle_publishing_content)).setTextSize(12).setTextColor(ResUtils.getColorFromResource(R.color.white)).setBackgroundColor(ResUtils.getColorFromResource(R.color.color_FF6700)).setWidth(width).setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        swipeRightMenu.addMenuItem(publishItem);// 在Item右侧添加一个菜单。
        val quitItem = SwipeMenuItem(activity).setText(ResUtils.getStringFromResource(R.string.circle_quit_the_circle)).setTextSize(12).setTextColor(ResUtils.getColorFromResource(R.color.white)).setBackgroundColor(ResUtils.getColorFromResource(R.color.color_FF3C4D)).setWidth(width).setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        swipeRightMenu.addMenuItem(quitItem);// 在Item右侧添加一个菜单。
    }

    /**
     * The open menu closes first; position 0 opens PublishActivity with the row's data item, and
     * any other position starts the quit flow.
     */
    private val mItemMenuClickListener = OnItemMenuClickListener { menuBridge: SwipeMenuBridge, adapterPosition: Int ->
        menuBridge.closeMenu()
        when (menuBridge.position) {
            0 -> {
                PublishActivity.startIntent(activity, mAdapter?.data?.get(adapterPosition))
            }
            else -> {
                activity?.let {
                    val pop = QuitCircleDialog(it)
                    pop.setClickPopListener(object : QuitCircleDialog.OnClickPop{
                        override fun onClickConfirm() {
                            // adapterPosition is the one captured when the menu was tapped and is
                            // reused here after the request returns; the id falls back to 0 when
                            // the adapter or item is null.
                            UserRequest.quitCircle(mAdapter?.data?.get(adapterPosition)?.id ?: 0, object : DialogCallback<String>(activity, true){
                                override fun onResponse(response: SimpleResponse<String, String>?) {
                                    // The check is "not false", so a null response or a null
                                    // isSucceed counts as success and the row is still removed.
                                    if (response?.isSucceed != false) {
                                        // The row is removed from the backing list before
                                        // notifyItemRemoved, so the adapter's count already
                                        // matches when the change is signalled.
                                        mAdapter?.data?.removeAt(adapterPosition)
                                        // When the last item is removed, the no-data view is shown
                                        // as well.
                                        if ((mAdapter?.data?.size ?: 0) <= 0) {
                                            mAdapter?.notifyItemRemoved(adapterPosition)
                                            view?.findViewById<LoadingView>(R.id.loadingView)?.showNoData()
                                        } else {
                                            mAdapter?.notifyItemRemoved(adapterPosition)
                                        }
                                        // A sticky post keeps the latest event, so a subscriber
                                        // that registers later still receives it.
                                        EventBus.getDefault().postSticky(RefreshAllCirclesEvent())
                                    }

                                }

                            })
                        }

                    })
                    XPopup.Builder(it).autoOpenSoftInput(true).asCustom(pop).show()
                }
            }

        }
    }
    /**
     * Created in initView; until then every use goes through safe calls and does nothing.
     */
    private var mAdapter: MyJoinedCircleAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_joined_circle
    }

    override fun initListener() {

    }

    /**
     * Registration happens here and is paired with unregister in onDestroy; the adapter is built
     * only after the menu listener is set.
     */
    override fun initView() {
        EventBus.getDefault().register(this)
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.layoutManager = LinearLayoutManager(activity)
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.setOnItemMenuClickListener(mItemMenuClickListener)
        // The !! throws if the fragment view or the recycler is missing when initView runs.
        mAdapter = MyJoinedCircleAdapter(view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)!!)
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.setSwipeMenuCreator(mSwipeMenuCreator)
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.adapter = mAdapter
        mAdapter?.setOnItemClickListener { _, _, position ->
            CircleDetailsActivity.startIntent(activity, mAdapter?.data?.get(position)?.id.toString())
        }
        // The first load runs at the end of setup, once the adapter exists to receive setList.
        authUserCircles()
    }

    /**
     * Unregistering here stops refreshUserCircles calls after the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread because the handler reloads the list and updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshUserCircles(event: RefreshUserCirclesEvent) { // 刷新圈子列表
        authUserCircles()
    }

    private fun authUserCircles() {
        UserRequest.authUserCircles(object : DialogCallback<PublicCirclesResponse>(activity, false) {
            override fun onStart() {
                view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
            }

            override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                // A null response returns at once, and a null records value skips the block, so in
                // both cases the loading view stays as it was.
                val data = (response ?: return)?.succeed()?.records
                data?.let {
                    view?.findViewById<LoadingView>(R.id.loadingView)?.dismiss()
                    // An empty result empties the list and switches to the no-data view.
                    if (it.size <= 0) {
                        mAdapter?.setList(it)
                        view?.findViewById<LoadingView>(R.id.loadingView)?.showNoData()
                    }else {
                        mAdapter?.setList(it)
                        // Any swipe menu left open on a row is closed once the fresh list is in
                        // place.
                        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.smoothCloseMenu()
                    }

                }
            }

            // The loading view is dismissed on every failure, but a login error with a
            // login-dialog action is shown only when the user is not logged in.
            override fun onException(e: java.lang.Exception?) {
                view?.findViewById<LoadingView>(R.id.loadingView)?.dismiss()
                if (!LoginManager.getInstance().isLogin) {
                    view?.findViewById<LoadingView>(R.id.loadingView)?.showLoginError { CompatApplication.appInstance.showLoginDialog(); }
                }
            }

        })
    }

}
