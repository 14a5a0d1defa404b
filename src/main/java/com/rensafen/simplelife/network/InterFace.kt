/*
 * Collects the network layer's integer request codes and the endpoint URLs they are used with. The
 * codes are compile-time constants copied into calling code, so changing one means recompiling
 * those callers. The URLs are ordinary properties computed from URL_ROOT when the object first
 * initialises. Many codes share a name stem with a URL, such as publicNearbyContents_what and
 * publicNearbyContents, while others, such as authUserFollow_what, have no matching URL here.
 */
package com.rensafen.simplelife.network

/**
 * As a Kotlin object it has one instance, created on first access. That is when the system
 * property is read, so setting it later has no effect on the URLs.
 */
object InterFace {
    const val comments_delete_what = 24

    /**
     * These codes are plain Ints with no type of their own, so any Int can be passed where one is
     * expected.
     */
    const val authNotices_what : Int = 1
    const val authContents_what : Int = 2
    const val authUserFavourites_what : Int = 3
    const val authUser_what : Int = 4
    //用户关注列表
    const val authUserCircles_what : Int = 5
    const val authContentsComments_what : Int = 6
    const val authMsgsSend_what : Int = 7
    const val authMsgs_what : Int = 8
    const val authUserCirclesQuit_what : Int = 9
    //用户关注用户
    const val authUserFollow_what : Int = 10
    //用户取消关注
    const val authUserCancelFollow_what : Int = 11
    //评论点赞
    const val authContentsCommentsLike_what : Int = 12
    //取消点赞
    const val authContentsCommentsCancelLike_what : Int = 13
    //添加收藏
    const val addToFavourite_what : Int = 14
    //取消收藏
    const val removeFromFavourite_what : Int = 15
    const val like_what : Int = 16
    const val cancelLike_what : Int = 17
    //拉黑用户
    const val block_what : Int = 18
    //取消拉黑
    const val cancelBlock_what : Int = 19
    //举报
    const val authReport_what : Int = 20
    //黑名单列表
    const val authBlockList_what : Int = 21

    const val authContentsDelete_what : Int = 22
    //用户关注的圈子
    const val followings_what : Int = 23

    const val publicUser_what : Int = 20

    const val publicUserContents_what : Int = 21

    const val publicCircle_what : Int = 22

    const val publicCircleCategories_what : Int = 23

    const val apiAuthUserCircle_what : Int = 24

    const val apiAuthUserCirclesContents_what : Int = 25

    const val publicSearchHot_what : Int = 26

    const val publicSearchUsers_what : Int = 27

    //帖子信息
    const val publicContents_what : Int = 28

    /**
     * Codes skip 29, so publicAdsRand_what follows publicContents_what at 30.
     */
    const val publicAdsRand_what : Int = 30

    const val publicNearbyContents_what : Int = 31

    //热门圈子
    const val publicCircles_what : Int = 32

    const val publicAdsList_what : Int = 33

    //热门搜索

    const val searchHot_what : Int = 34

    const val searchUsers_what : Int = 35

    /**
     * Third-party service and login codes sit at 40 to 43, with dataDict_what at 50.
     */
    const val vodSignature_what : Int = 40

    const val cosSts_what : Int = 41

    const val wechatLogin_what : Int = 42

    const val weiboLogin_what : Int = 43

    const val dataDict_what : Int = 50

    /**
     * Every URL below is built from this root when the object initialises, so changing it moves
     * all endpoints at once: the JVM system property simplelife.url.root sets it.
     */
    private val URL_ROOT : String = System.getProperty("simplelife.url.root") ?: "https://api.backend-host.example/app"


    //需要登录的

    //消息列表
    val authNotices : String = "$URL_ROOT/api/auth/notices"
    /**
     * Concatenation here and the string template on authNotices build the same result, a path
     * appended to URL_ROOT.
     */
    val authContents : String = URL_ROOT + "/api/auth/contents"
    //收藏列表
    val authUserFavourites : String = URL_ROOT + "/api/auth/user/favourites"
    val authUser : String = URL_ROOT + "/api/auth/user"
    val authUserCircles : String = URL_ROOT + "/api/auth/user/circles"
    val authMsgsSend : String = URL_ROOT + "/api/auth/user"
    val authMsgs : String = URL_ROOT + "/api/auth/msgs"
    val authReport : String = URL_ROOT + "/api/auth/report"
    //黑名单列表
    val authBlockList : String = URL_ROOT + "/api/auth/user/block-list"
    //关注的圈子
    val followings : String = URL_ROOT + "/api/auth/user/followings"

    //不需要登录的

    //用户主页
    val publicUser : String = URL_ROOT + "/public/user"
    //用户的帖子
    val publicUserContents : String = URL_ROOT + "/public/user"
    //圈子主页
    val publicCircle : String = URL_ROOT + "/public/circles"

    val publicCircleCategories : String = URL_ROOT + "/public/circle/categories"

    val apiAuthUserCircle : String = URL_ROOT + "/api/auth/user/circle"

    val apiAuthUserCirclesContents : String = URL_ROOT + "/api/auth/user/circles/contents"

    val publicSearchHot : String = URL_ROOT + "/public/search/hot"

    val publicSearchUsers : String = URL_ROOT + "/public/search/users"
    //帖子信息
    val publicContents : String = URL_ROOT + "/public/contents"

    val publicAdsRand : String = URL_ROOT + "/public/ads/rand"

    val publicNearbyContents : String = URL_ROOT + "/public/nearby/contents"

    //热门圈子
    val publicCircles : String = URL_ROOT + "/public/circles"

    val publicAdsList : String = URL_ROOT + "/public/ads/list"

    //热门搜索

    val searchHot : String = URL_ROOT + "/public/search/hot"

    val searchUsers : String = URL_ROOT + "/public/search/users"

    /**
     * The /public/third-party paths group the signature and STS helpers with the two OAuth login
     * endpoints that follow.
     */
    val vodSignature : String = URL_ROOT + "/public/third-party/vod/signature"

    val cosSts : String = URL_ROOT + "/public/third-party/cos/sts"

    val wechatLogin : String = URL_ROOT + "/public/third-party/oauth/wechat-open/login"

    val weiboLogin : String = URL_ROOT + "/public/third-party/oauth/weibo-open/login"

    /**
     * A new endpoint added after this one must also be built from URL_ROOT to follow the
     * system-property override.
     */
    val dataDict : String = URL_ROOT + "/public/data/dict"

}
