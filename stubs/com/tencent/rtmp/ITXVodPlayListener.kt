// Stand-in for LiteAVSDK's ITXVodPlayListener.
package com.tencent.rtmp

import android.os.Bundle

interface ITXVodPlayListener {
    fun onPlayEvent(player: TXVodPlayer, event: Int, param: Bundle)
    fun onNetStatus(player: TXVodPlayer?, param: Bundle?)
}
