// Stand-in for LiteAVSDK's TXVodPlayConfig. The MediaPlayer-based TXVodPlayer stand-in streams
// directly, so the cache settings are kept but not used.
package com.tencent.rtmp

class TXVodPlayConfig {
    var cacheFolderPath: String? = null
    var maxCacheItems: Int = 0
}
