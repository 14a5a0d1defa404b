// Stand-in for Tencent UGCKit's ImageFile: a captured picture's path (EventBus payload).
package com.tencent.qcloud.ugckit.module

class ImageFile @JvmOverloads constructor(var filePath: String? = null)
