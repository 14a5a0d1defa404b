// Stand-in for Tencent UGCKit's UGCKitResult: a recorded/edited video and its cover (EventBus payload).
package com.tencent.qcloud.ugckit.basic

class UGCKitResult @JvmOverloads constructor(
    var outputPath: String? = null,
    var coverPath: String? = null
)
