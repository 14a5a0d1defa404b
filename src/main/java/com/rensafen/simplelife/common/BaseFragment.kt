/*
 * Base for fragments: onCreateView inflates getLayoutId(), onViewCreated marks the view ready and
 * calls initView then initListener, and onAttach stores the host activity. Visibility is reported
 * through onFragmentVisible from setUserVisibleHint once the view exists, and from onResume and
 * onStop while the user-visible hint is set.
 */
package com.rensafen.simplelife.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

abstract class BaseFragment : Fragment() {

    protected lateinit var mActivity: FragmentActivity

    //Fragment填充的View
    private var mRootView: View? = null

    //控件是否已经初始化完毕
    protected var isViewCreated = false


    /**
     * 获取Fragment的布局ID
     *
     * @return 布局ID
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化视图
     */
    abstract fun initView()

    /**
     * 监听事件
     */
    abstract fun initListener()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isViewCreated = true
        initView()
        initListener()
    }

    //onCreateView()方法为Fragment填充View，为该Fragment提供布局（UI）


         override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
    ): View? {
    mRootView = inflater.inflate(getLayoutId(), container, false)

        return mRootView
    }

    /**
     * Calling this before onAttach throws, because mActivity is lateinit.
     */
    fun isActivityEnable(): Boolean {
        //mActivity必须需要值
        return !mActivity.isFinishing && isAdded
    }

    open fun onPageSelected() {
        //Page is selected
    }

    open fun onBackPressed(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = requireActivity()
    }

    /**
     * Hints that arrive before onViewCreated are dropped here; onResume reports them later if the
     * hint is still true.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        //视图初始化之后才通知可见性变化
        if (isViewCreated) {
            onFragmentVisible(isVisibleToUser)
        }
    }

    open fun onFragmentVisible(isVisibleToUser: Boolean) {
    }

    override fun onResume() {
        super.onResume()

        if (userVisibleHint) {
            onFragmentVisible(true)
        }
    }

    override fun onStop() {
        super.onStop()

        // Hiding is reported from onStop, not onPause, so a paused but still shown fragment still
        // counts as visible.
        if (userVisibleHint) {
            onFragmentVisible(false)
        }
    }
}
