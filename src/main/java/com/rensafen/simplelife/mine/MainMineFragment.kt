/*
 * Fragment for the bottom-menu mine tab; it only supplies its layout id and leaves both setup
 * hooks empty.
 */
package com.rensafen.simplelife.mine

import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.BaseFragment


/* 底部菜单-我的-主界面 */
class MainMineFragment : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_mine
    }

    override fun initView() {
    }

    override fun initListener() {
    }

}
