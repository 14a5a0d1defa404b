/*
 * Sends the signed-in user's HTTP requests through Kalle for notices, posts, favourites, profile
 * edits, circles, likes, comments, private messages, follows, blocks, reports and deletions. Each
 * method builds a URL path, query Params or a fastjson JsonBody, tags the request with an integer
 * from InterFace and passes the caller's callback to perform. Reads, edits and posts first pass
 * their tag to Kalle.cancel, while one-tap actions such as likes, follows and deletes return early
 * when Kalle.contain reports the tag. Many methods check LoginManager first and show the login
 * dialog instead of sending, but block, cancelBlock, authReport and the profile edits skip that
 * check.
 */
package com.rensafen.simplelife.network.request

import com.alibaba.fastjson.JSONObject
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.InterFace
import com.rensafen.simplelife.network.body.PublishContentsBody
import com.rensafen.simplelife.network.response.AuthBlockListResponse
import com.rensafen.simplelife.network.response.AuthContentsResponse
import com.rensafen.simplelife.network.response.AuthMsgsResponse
import com.rensafen.simplelife.network.response.AuthNoticesResponse
import com.rensafen.simplelife.network.response.AuthUserFavouritesResponse
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.rensafen.simplelife.network.response.Comment
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.news.model.FollowResponse
import com.zwlee.network.JsonBody
import com.zwlee.network.Kalle
import com.zwlee.network.Params
import com.zwlee.network.simple.SimpleCallback

import java.util.HashMap

/**
 * 用户相关接口
 */
object UserRequest {
    /**
     * 获取通知列表
     */
    fun authNotices(type: String, pageNo: Int, pageSize: Int = 20, callback: DialogCallback<AuthNoticesResponse>?) {
        // No cancelByTag runs first, so earlier notice requests with this tag are left running.
        // With the default size, type "x" and pageNo 2 send noticeType=x, pageNo=2 and
        // pageSize=20.
        Params.newBuilder()
            .apply {
                add("noticeType",type)
                add("pageNo", pageNo)
                add("pageSize", pageSize)
            }.build().let {
                Kalle.get(InterFace.authNotices)
                    .tag(InterFace.authNotices_what)
                    .setParams(it)
                    .perform(callback)
            }


    }

    /**
     * 发布的我的圈子、关注的作者、浏览的圈子贴子
     */
    fun authContents( callback: DialogCallback<AuthContentsResponse>?) {
        // publishContents also passes authContents_what to Kalle.cancel and tags its POST with it,
        // so loading this list and publishing a post share one tag.
        cancelByTag(InterFace.authContents_what)
        // The apply block adds nothing, so this GET goes out with an empty Params.
        Params.newBuilder()
           .apply {
            }.build().let {
                Kalle.get(InterFace.authContents)
                    .tag(InterFace.authContents_what)
                    .setParams(it)
                    .perform(callback)
            }
    }

    /**
     * 获取用户收藏
     */
    fun authUserFavourites( callback: DialogCallback<AuthUserFavouritesResponse>?) {
        // The same tag is passed to Kalle.cancel and then set on the request, so cancelling and
        // sending use one key.
        cancelByTag(InterFace.authUserFavourites_what)
        Params.newBuilder()
            .apply {
            }.build().let {
                Kalle.get(InterFace.authUserFavourites)
                    .tag(InterFace.authUserFavourites_what)
                    .setParams(it)
                    .perform(callback)
            }
    }


    /**
     * 获取用户资料
     * */
    fun authUser( callback: DialogCallback<AuthUserResponse>?) {
        // editAuthUserNew and editAuthUserExtField5 also cancel and tag with authUser_what, so a
        // profile fetch and a profile edit share one tag.
        cancelByTag(InterFace.authUser_what)
        Params.newBuilder()
            .apply {
                // Every profile fetch sends extField1 with the fixed value "Android".
                add("extField1", "Android")
            }.build().let {
                Kalle.get(InterFace.authUser)
                    .tag(InterFace.authUser_what)
                    .setParams(it)
                    .perform(callback)
            }
    }


    //修改下用户信息
    fun editAuthUserNew(key: String, value: String, callback: DialogCallback<AuthUserResponse>?) {
        cancelByTag(InterFace.authUser_what)
        // The single pair becomes a one-field JSON object: key "a" with value "b" is sent as
        // {"a":"b"}.
        val body = JsonBody(JSONObject.toJSONString(hashMapOf(key to value)))
        // This PATCH goes to the same authUser URL that the profile GET reads, and its
        // Content-Type matches the JSON body.
        Kalle.patch(InterFace.authUser)
            .tag(InterFace.authUser_what)
            .body(body)
            .setHeader("Content-Type", "application/json")
            .perform(callback)
    }

    //修改下用户信息
    fun editAuthUserExtField5(values: String,  callback: DialogCallback<AuthUserResponse>?) {
        cancelByTag(InterFace.authUser_what)
        // The key is fixed to extField5, and values is sent as one string without being split.
        val body = JsonBody(JSONObject.toJSONString(hashMapOf("extField5" to values)))
        Kalle.patch(InterFace.authUser)
            .tag(InterFace.authUser_what)
            .body(body)
            .setHeader("Content-Type", "application/json")
            .perform(callback)
    }

    //获取自己创建或加入的圈子
    fun authUserCircles(callback: DialogCallback<PublicCirclesResponse>?){
        cancelByTag(InterFace.authUserCircles_what)
        Params.newBuilder()
            .apply {
                // Page 1 with a size of 9999 asks for the whole circle list in a single response,
                // so no paging is done here.
                add("pageSize", 9999)
                add("pageNo", 1)
            }.build().let {

                Kalle.get(InterFace.authUserCircles)
                    .tag(InterFace.authUserCircles_what)
                    .setParams(it)
                    .perform(callback)
            }
    }

    //加入圈子
    fun addCircle(id: String?,  callback: DialogCallback<String>?) {
        // When logged out, no request is built, and the callback is never invoked; only the login
        // dialog appears.
        if (LoginManager.getInstance().isLogin()){
            // Own tag 29 (not authUserCircles' 5), so a circle-list refresh cannot cancel a join.
            cancelByTag(29)
            Params.newBuilder()
                .apply {
                }.build().let {

                    // The nullable id is appended as a path segment after the authUserCircles URL,
                    // and the POST carries an empty Params.
                    Kalle.post(InterFace.authUserCircles)
                        .tag(29)
                        .path(id)
                        .setParams(it)
                        .perform(callback)
                }
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }

    }

    /**
     * Unlike addCircle, the circle id here is a non-null Long, and this method has its own quit
     * tag.
     */
    fun quitCircle(id: Long, callback: DialogCallback<String>?) {
        if (LoginManager.getInstance().isLogin()){
            cancelByTag(InterFace.authUserCirclesQuit_what)
            Params.newBuilder()
                .apply {
                }.build().let {
                    // With id 42 this sends DELETE <authUserCircles>/42/quit; the "quit" segment
                    // is added after the id.
                    Kalle.delete(InterFace.authUserCircles)
                        .tag(InterFace.authUserCirclesQuit_what)
                        .path(id)
                        .path("quit")
                        .setParams(it)
                        .perform(callback)
                }
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }

    }

    /**
    发布文章
     */
    fun publishContents(body: PublishContentsBody, callback: SimpleCallback<String?>?) {
        // This method takes a SimpleCallback rather than a DialogCallback, and its callback type
        // is nullable String.
        if (LoginManager.getInstance().isLogin()){
            cancelByTag(InterFace.authContents_what)
            // fastjson serializes the whole PublishContentsBody, and the result becomes the JSON
            // body of the POST.
            val data = JSONObject.toJSONString(body)
            val reqBody = JsonBody(data)
            Kalle.post(InterFace.authContents)
                .tag(InterFace.authContents_what)
                .body(reqBody)
                .setHeader("Content-Type", "application/json")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }


    }
    /**
    点赞
     */
    fun like(id: String?, callback: DialogCallback<PublicContents>?) {
        if (LoginManager.getInstance().isLogin()){
            // A second like is dropped while one tagged like_what is pending. The return comes
            // before perform, so the dropped call's callback never fires.
            if (containByTag(InterFace.like_what)) return
            // With id "7" this sends PATCH <authContents>/7/like with no body.
            Kalle.patch(InterFace.authContents)
                .tag(InterFace.like_what)
                .path(id)
                .path("like")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }

    }
    /**
    取消点赞
     */
    fun cancelLike(id: String?, callback: DialogCallback<PublicContents>?) {
        if (LoginManager.getInstance().isLogin()){
            // cancelLike uses its own tag, so a pending like does not block a cancel-like, and the
            // reverse also holds.
            if (containByTag(InterFace.cancelLike_what)) return
            Kalle.patch(InterFace.authContents)
                .tag(InterFace.cancelLike_what)
                .path(id)
                .path("cancel-like")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }

    }

    fun addToFavourite(id: String?, callback: DialogCallback<PublicContents>?) {

        if (LoginManager.getInstance().isLogin()) {
            if (containByTag(InterFace.addToFavourite_what)) return

            // With id "7" this sends PATCH <authContents>/7/add-to-favourite; the base URL is the
            // same one that likes use.
            Kalle.patch(InterFace.authContents)
                .tag(InterFace.addToFavourite_what)
                .path(id)
                .path("add-to-favourite")
                .perform(callback)
        } else {
            CompatApplication.appInstance.showLoginDialog()
        }


    }

    /**
    取消收藏
     */
    fun  removeFromFavourite(id: String?, callback: DialogCallback<PublicContents>?) {

        if (LoginManager.getInstance().isLogin()){
            // A repeat removal is dropped while one is pending, the same guard that addToFavourite
            // uses with its own tag.
            if (containByTag(InterFace.removeFromFavourite_what)) return
            Kalle.patch(InterFace.authContents)
                .tag(InterFace.removeFromFavourite_what)
                .path(id)
                .path("remove-from-favourite")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }


    }



    /**
    评论
     */
    fun authContentsComments(id: String?, body: HashMap<String, String>,  callback: DialogCallback<Comment>?) {
        if (LoginManager.getInstance().isLogin()){
            // Comment posting cancels the earlier pending post with this tag instead of dropping
            // the new one, which is the opposite of the like guard.
            cancelByTag(InterFace.authContentsComments_what)
            // The caller's map is serialized as a flat JSON object, and its keys are not checked
            // here.
            val data = JSONObject.toJSONString(body)
            val reqBody = JsonBody(data)
            // With id "7" this sends POST <authContents>/7/comments with the JSON body.
            Kalle.post(InterFace.authContents)
                .tag(InterFace.authContentsComments_what)
                .path(id)
                .path("comments")
                .setHeader("Content-Type", "application/json")
                .body(reqBody)
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }


    }

    /**
    发送私信
     */
    fun authMsgsSend(id: String?, body: HashMap<String, String>, callback: DialogCallback<String>?) {

        if (LoginManager.getInstance().isLogin()){
            cancelByTag(InterFace.authMsgsSend_what)
            val data = JSONObject.toJSONString(body)
            val reqBody = JsonBody(data)
            // The message is posted to <authMsgsSend>/<id>/msgs, where id is the nullable value
            // given by the caller.
            Kalle.post(InterFace.authMsgsSend)
                .tag(InterFace.authMsgsSend_what)
                .path(id)
                .path("msgs")
                .setHeader("Content-Type", "application/json")
                .body(reqBody)
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }
    }
    /**
    获取私信列表
     */
    fun authMsgs(userId: String?, pageNo: Int, pageSize: Int = 20, callback: DialogCallback<AuthMsgsResponse>?) {
        // Only the newest message-list request is kept, because earlier ones with the same tag are
        // passed to Kalle.cancel.
        cancelByTag(InterFace.authMsgs_what)
        Params.newBuilder()
            .apply {
                // userId is nullable and is handed to Params.add without a check.
                add("userId", userId)
                add("pageNo", pageNo)
                add("pageSize", pageSize)
            }.build().let {
                // This GET sets a JSON Content-Type header even though it sends no body; the
                // fields travel as query Params.
                Kalle.get(InterFace.authMsgs)
                    .tag(InterFace.authMsgs_what)
                    .setHeader("Content-Type","application/json")
                    .setParams(it)
                    .perform(callback)
            }
    }

    /*-------------------------------关注作者和取消关注作者---------------------------------------------*/
    //关注
    fun followAuth(id: String?,  callback: DialogCallback<String>?) {
        if (LoginManager.getInstance().isLogin()){
            // A repeat follow is dropped while one is pending, and the return skips the callback.
            if (containByTag(InterFace.authUserFollow_what)) return
            // Following posts to <authUser>/<id>/follow, which uses the same base URL as the
            // profile fetch and edits.
            Kalle.post(InterFace.authUser)
                .tag(InterFace.authUserFollow_what)
                .path(id)
                .path("follow")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }
    }


    //取消关注
    fun cancelFollowAuth(id: String?, callback: DialogCallback<String>?) {
        if (LoginManager.getInstance().isLogin()){
            if (containByTag(InterFace.authUserCancelFollow_what)) return
            // Unfollowing is also a POST, to <authUser>/<id>/cancel-follow, with a separate tag so
            // it is not blocked by a pending follow.
            Kalle.post(InterFace.authUser)
                .tag(InterFace.authUserCancelFollow_what)
                .path(id)
                .path("cancel-follow")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }
    }

    /*---------------------------------帖子评论点赞和取消点赞-------------------------------------------*/

    //帖子评论点赞
    fun authContentsCommentsLike(id: String?, commentId: String?,  callback: DialogCallback<Comment>?) {
        if (LoginManager.getInstance().isLogin()){
            // While a comment like is pending, another like is dropped without a callback.
            if (containByTag(InterFace.authContentsCommentsLike_what)) return
            // With id "7" and commentId "3" this sends PATCH <authContents>/7/comments/3/like.
            Kalle.patch(InterFace.authContents)
                .tag(InterFace.authContentsCommentsLike_what)
                .path(id)
                .path("comments")
                .path(commentId)
                .path("like")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }
    }

    //帖子评论-取消点赞
    fun authContentsCommentsCancelLike(id: String?,commentId: String?, callback: DialogCallback<Comment>?) {
        if (LoginManager.getInstance().isLogin()){
            if (containByTag(InterFace.authContentsCommentsCancelLike_what)) return
            // This builds the same path as the comment like, but the last segment is cancel-like
            // and the tag is different.
            Kalle.patch(InterFace.authContents)
                .tag(InterFace.authContentsCommentsCancelLike_what)
                .path(id)
                .path("comments")
                .path(commentId)
                .path("cancel-like")
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }

    }
    //屏蔽
    fun block(id: String?,  callback: DialogCallback<String>?) {
        // No login check is made here, and only a pending block with the same tag stops the
        // request.
        if (containByTag(InterFace.block_what)) return
        // Blocking posts to <authUser>/<id>/block, which sits beside follow under the user URL.
        Kalle.post(InterFace.authUser)
            .tag(InterFace.block_what)
            .path(id)
            .path("block")
            .perform(callback)

    }

    //取消屏蔽
    fun cancelBlock(id: String?,  callback: DialogCallback<String>?) {
        if (containByTag(InterFace.cancelBlock_what)) return
        Kalle.post(InterFace.authUser)
            .tag(InterFace.cancelBlock_what)
            .path(id)
            .path("cancel-block")
            .perform(callback)

    }

    //举报
    fun authReport(body: HashMap<String, String>, callback: DialogCallback<String>?) {
        // Reports skip the login check, and the whole target is described by the caller's map,
        // since no path segment is added.
        if (containByTag(InterFace.authReport_what)) return
        val data = JSONObject.toJSONString(body)
        val reqBody = JsonBody(data)
        Kalle.post(InterFace.authReport)
            .tag(InterFace.authReport_what)
            .body(reqBody)
            .setHeader("Content-Type", "application/json")
            .perform(callback)

    }

    //黑名单
    fun authBlockList(pageNo: Int, pageSize: Int = 20, callback: DialogCallback<AuthBlockListResponse>?) {
        containByTag(InterFace.authBlockList_what)
        // Only the page fields are sent; with the default size, pageNo 1 sends pageNo=1 and
        // pageSize=20.
        Params.newBuilder()
            .apply {
                add("pageNo", pageNo)
                add("pageSize", pageSize)
            }.build().let {
                Kalle.get(InterFace.authBlockList)
                    .tag(InterFace.authBlockList_what)
                    .setParams(it)
                    .perform(callback)
            }
    }

    //删除帖子
    fun authContentsDelete(id: String?,  callback: DialogCallback<String>?) {
        if (LoginManager.getInstance().isLogin()){
            if (containByTag(InterFace.authContentsDelete_what)) return
            // With id "7" this sends DELETE <authContents>/7, and a repeat delete is dropped while
            // the first is pending.
            Kalle.delete(InterFace.authContents)
                .tag(InterFace.authContentsDelete_what)
                .path(id)
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }

    }
    //获取用户关注列表
    fun followings(pageNo: Int, pageSize: Int = 20, callback: DialogCallback<FollowResponse>?) {
        containByTag(InterFace.followings_what)
        // The page fields and the default size of 20 are the same as in authBlockList.
        Params.newBuilder()
            .apply {
                add("pageNo", pageNo)
                add("pageSize", pageSize)
            }.build().let {
                Kalle.get(InterFace.followings)
                    .tag(InterFace.followings_what)
                    .setParams(it)
                    .perform(callback)
            }
    }
    //删除评论
    fun commentsDelete(id: String?,commentId: String?,  callback: DialogCallback<String>?) {
        if (LoginManager.getInstance().isLogin()){
            // Own tag 24 (comments_delete_what), so a pending comment like does not drop a delete.
            if (containByTag(InterFace.comments_delete_what)) return
            // With id "7" and commentId "3" this sends DELETE <authContents>/7/comments/3.
            Kalle.delete(InterFace.authContents)
                .tag(InterFace.comments_delete_what)
                .path(id)
                .path("comments")
                .path(commentId)
                .perform(callback)
        }else{
            CompatApplication.appInstance.showLoginDialog()
        }

    }

    /**
     * Each method that calls this passes the same tag it then sets on its new request.
     */
    private fun cancelByTag(tag: Int) {
        Kalle.cancel(tag)
    }

    /**
     * This returns exactly what Kalle.contain reports. The one-tap actions use it to return before
     * perform, so their callback is not called.
     */
    private fun containByTag(tag: Int): Boolean {
        if (Kalle.contain(tag)) {
            return true
        }
        return false
    }

}
