/*
 * Shows the user's circles in a swipeable list, where each row reveals a right-side menu with a
 * publish action and a quit action. initView sets up the list, attaches the menu creator and the
 * menu click listener, and then requests the circles. The response either fills the adapter or
 * shows an empty-state message in the loading view. Tapping a row opens that circle's details.
 * Quitting asks for confirmation, calls the server, removes the row locally and posts a refresh
 * event.
 */
package com.rensafen.simplelife.mine

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.rensafen.simplelife.R
import com.rensafen.simplelife.circle.CircleDetailsActivity
import com.rensafen.simplelife.circle.RefreshUserCirclesEvent
import com.rensafen.simplelife.circle.widget.QuitCircleDialog
import com.rensafen.simplelife.common.BaseFragment
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.mine.adapter.MyCircleAdapter
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.rensafen.simplelife.publish.PublishActivity
import com.rensafen.simplelife.widget.LoadingView
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

class MyCircleFragment : BaseFragment() {

    /**
     * Shared by every callback below, which all read rows by position from its data, so it must be
     * created in initView before any click or menu event arrives.
     */
    private var mAdapter: MyCircleAdapter? = null

    override fun getLayoutId(): Int = R.layout.fragment_my_circle

    override fun initView() {
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.layoutManager = LinearLayoutManager(activity)
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.setOnItemMenuClickListener(mItemMenuClickListener)
        // The adapter is given the recycler itself. The swipe menu creator and menu click listener
        // are attached around it, before the adapter is assigned.
        mAdapter = MyCircleAdapter(view!!.findViewById(R.id.swipe_recycler))
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.setSwipeMenuCreator(mSwipeMenuCreator)
        view?.findViewById<SwipeRecyclerView>(R.id.swipe_recycler)?.adapter = mAdapter
        // The fetch starts only after the adapter exists, so a quick response always has a list to
        // fill.
        authUserCircles()
    }

    override fun initListener() {
        // The row id is turned into text. If the row is missing, the nullable chain makes it the
        // text "null".
        mAdapter?.setOnItemClickListener { _, _, position ->
            CircleDetailsActivity.startIntent(activity, mAdapter?.data?.get(position)?.id.toString())
        }
    }

    private fun authUserCircles() {
        UserRequest.authUserCircles(object : DialogCallback<PublicCirclesResponse>(activity) {
            override fun onResponse(response: SimpleResponse<PublicCirclesResponse, String>?) {
                // The view changes only for a successful response with non-null records. Otherwise
                // the loading state set in onStart stays on screen.
                response?.succeed()?.let {
                    it.records?.let {
                        view?.findViewById<LoadingView>(R.id.loadingView)?.dismiss()
                        // For example, three records fill the list, while zero records show the
                        // join-a-circle hint instead of an empty list.
                        if (it.size > 0) {
                            mAdapter?.setList(it)
                        } else {
                            view?.findViewById<LoadingView>(R.id.loadingView)?.showNoData(ResUtils.getStringFromResource(R.string.home_please_join_circle_look))
                        }
                    }
                }
            }

            override fun onException(e: Exception) {
                view?.findViewById<LoadingView>(R.id.loadingView)?.dismiss()
                // The loader is always dismissed, but the login prompt appears only for a
                // logged-out user. Other failures leave the area blank.
                if (!LoginManager.getInstance().isLogin) {
                    view?.findViewById<LoadingView>(R.id.loadingView)?.showLoginError {
                        CompatApplication.appInstance.showLoginDialog()
                    }
                }
            }

            // Runs before the request, so the loader is visible until onResponse or onException
            // replaces it.
            override fun onStart() {
                view?.findViewById<LoadingView>(R.id.loadingView)?.showLoading()
            }
        })
    }

    /**
     * Builds two right-menu items of the same width, publish first and quit second. Their indexes
     * 0 and 1 are what the listener at 104 branches on.
     */
    private val mSwipeMenuCreator = SwipeMenuCreator { _, swipeRightMenu, _ ->
        val width = DeviceUtils.dip2px(68f)
        run {
            val publishItem = SwipeMenuItem(activity)
                .setText(ResUtils.getStringFromResource(R.string.circle_publishing_content))
                .setTextSize(12)
                .setTextColor(ResUtils.getColorFromResource(R.color.white))
                .setBackgroundColor(ResUtils.getColorFromResource(R.color.color_FF6700))
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            swipeRightMenu.addMenuItem(publishItem)// 添加菜单到右侧。
        }
        run {
            val quitItem = SwipeMenuItem(activity)
                .setText(ResUtils.getStringFromResource(R.string.circle_quit_the_circle))
                .setTextSize(12)
                .setTextColor(ResUtils.getColorFromResource(R.color.white))
                .setBackgroundColor(ResUtils.getColorFromResource(R.color.color_FF3C4D))
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            swipeRightMenu.addMenuItem(quitItem)// 添加菜单到右侧。
        }
    }

    /**
     * Here position is the row index in the adapter, while menuBridge.position is the index of the
     * tapped menu item within that row.
     */
    private val mItemMenuClickListener = OnItemMenuClickListener { menuBridge, position ->
        // 任何操作必须先关闭菜单，否则可能出现Item菜单打开状态错乱。
        menuBridge.closeMenu()
        // 菜单在Item中的Position：
        if (menuBridge.position == 0) {// 发布内容。
            // Passes the whole row object, which is null if the adapter or row is missing.
            PublishActivity.startIntent(
                activity,
                mAdapter?.data?.get(position)
            )
        } else {// 退出圈子。
            activity?.let { context ->
                val quitCircleDialog = QuitCircleDialog(context).apply {
                    setClickPopListener(object : QuitCircleDialog.OnClickPop {
                        override fun onClickConfirm() {
                            // Quits by the row's id, or 0 when the row cannot be read. The same
                            // captured position is used again when the response returns.
                            UserRequest.quitCircle(mAdapter?.data?.get(position)?.id ?: 0, object : DialogCallback<String>(this@MyCircleFragment.activity) {
                                override fun onResponse(response: SimpleResponse<String, String>?) {
                                    // A null response is treated like a success, so the row is
                                    // removed in both cases.
                                    if (response == null || response.isSucceed) {
                                        mAdapter?.data?.removeAt(position)
                                        // For example, removing the only row leaves a count of 0,
                                        // so the removal is animated and the hint is shown.
                                        // Removing one of three rows leaves two, so only the
                                        // removal is animated.
                                        var childCount = 0
                                        mAdapter?.data?.let {
                                            childCount = it.size
                                        }
                                        // Once the last row is removed, the empty-state text is
                                        // shown as well.
                                        if (childCount <= 0) {
                                            mAdapter?.notifyItemRemoved(position)
                                            view?.findViewById<LoadingView>(R.id.loadingView)?.let {
                                                it.showNoData(ResUtils.getStringFromResource(R.string.home_please_join_circle_look))
                                            }
                                        } else {
                                            mAdapter?.notifyItemRemoved(position)
                                        }
                                        // Lets other event subscribers reload their circle lists
                                        // after the quit.
                                        EventBus.getDefault().post(RefreshUserCirclesEvent())
                                        EventBus.getDefault().post(RefreshUserCirclesEvent())
                                    }
                                }
                            })
                        }
                    })
                }
                // The dialog is shown through the popup builder. Nothing runs until the user taps
                // confirm.
                XPopup.Builder(context).autoOpenSoftInput(true).asCustom(quitCircleDialog).show()
            }
        }
    }
}
