// Stand-in for SmartRefreshLayout's OnRefreshListener and OnLoadMoreListener.
package com.zwlee.smart.refresh.layout.listener

import com.zwlee.smart.refresh.layout.SmartRefreshLayout

fun interface OnRefreshListener {
    fun onRefresh(refreshLayout: SmartRefreshLayout)
}

fun interface OnLoadMoreListener {
    fun onLoadMore(refreshLayout: SmartRefreshLayout)
}
