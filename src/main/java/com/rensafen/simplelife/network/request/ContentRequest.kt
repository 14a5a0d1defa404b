/*
 * Builds requests for single users, circles and content items and the lists under them, plus a
 * circle quit call and a paged feed. Each method starts a fresh Params builder and adds any scope
 * or paging fields. It then chains a Kalle request with an InterFace endpoint, path segments, a
 * tag and the params, and passes the caller's DialogCallback to perform. publicUser, publicCircle,
 * apiAuthUserCircle, apiAuthUserCirclesContents and publicSearchUsers first call cancelByTag with
 * the same tag they then set; the other methods send without cancelling.
 */
package com.rensafen.simplelife.network.request

import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.InterFace
import com.rensafen.simplelife.network.response.ApiAuthUserCircleResponse
import com.rensafen.simplelife.network.response.ApiAuthUserCirclesContentsResponse
import com.rensafen.simplelife.network.response.AuthUserCirclesResponse
import com.rensafen.simplelife.network.response.ContentsCommentsResponse
import com.rensafen.simplelife.network.response.PublicCircleContentsResponse
import com.rensafen.simplelife.network.response.PublicCircleUsersResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.rensafen.simplelife.network.response.PublicSearchUsersResponse
import com.rensafen.simplelife.network.response.PublicUserResponse
import com.zwlee.network.Kalle
import com.zwlee.network.Params

object ContentRequest {

    /**
     * There are no fields to add, but the empty Params is still built so the chain matches the
     * other methods; id is the only path segment.
     */
    fun publicUser(id: String?, callback: DialogCallback<PublicUserResponse>?) {
        cancelByTag(InterFace.publicUser_what)
        var params = Params.newBuilder()
        Kalle.get(InterFace.publicUser)
            .tag(InterFace.publicUser_what)
            .path(id)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * Segments are appended in call order, so id 42 gives <publicUserContents>/42/contents, with
     * pageNo and pageSize as fields; overlapping page loads are not cancelled.
     */
    fun publicUserContents(id: String?, pageNo: Int, pageSize: Int, callback: DialogCallback<PublicCircleContentsResponse>?) {
        var params = Params.newBuilder()
        params.add("pageNo", pageNo)
        params.add("pageSize", pageSize)
        Kalle.get(InterFace.publicUserContents)
            .tag(InterFace.publicUserContents_what)
            .path(id)
            .path("contents")
            .setParams(params.build())
            .perform(callback)
    }

    fun publicCircle(id: String?, callback: DialogCallback<AuthUserCirclesResponse>?) {
        cancelByTag(InterFace.publicCircle_what)
        var params = Params.newBuilder()
        Kalle.get(InterFace.publicCircle)
            .tag(InterFace.publicCircle_what)
            .path(id)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * The type argument goes out under the field name scope; the URL is the publicCircles endpoint
     * plus id and contents.
     */
    fun publicCircleContents(id: String?, type: String, pageNo: Int, pageSize: Int, callback: DialogCallback<PublicCircleContentsResponse>?) {
        var params = Params.newBuilder()
        params.add("scope", type)
        params.add("pageNo", pageNo)
        params.add("pageSize", pageSize)
        // Own tag 36, not the 32 that PUBRequest's circle queries cancel.
        Kalle.get(InterFace.publicCircles)
            .tag(36)
            .path(id)
            .path("contents")
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * Same endpoint and id segment as publicCircleContents but ending in users, with paging fields
     * and no scope.
     */
    fun publicCircleUsers(id: String?, pageNo: Int, pageSize: Int, callback: DialogCallback<PublicCircleUsersResponse>?) {
        var params = Params.newBuilder()
        params.add("pageNo", pageNo)
        params.add("pageSize", pageSize)
        // Own tag 37, not the 32 that PUBRequest's circle queries cancel.
        Kalle.get(InterFace.publicCircles)
            .tag(37)
            .path(id)
            .path("users")
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * A POST to <apiAuthUserCircle>/id/quit with no fields; id is non-null here, unlike the read
     * calls.
     */
    fun apiAuthUserCircle(id: String, callback: DialogCallback<ApiAuthUserCircleResponse>?) {
        cancelByTag(InterFace.apiAuthUserCircle_what)
        var params = Params.newBuilder()
        Kalle.post(InterFace.apiAuthUserCircle)
            .tag(InterFace.apiAuthUserCircle_what)
            .path(id)
            .path("quit")
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * pageSize defaults to 20, but callback follows it with no default, so using the default means
     * naming the callback, as in apiAuthUserCirclesContents(1, callback = cb).
     */
    fun apiAuthUserCirclesContents(pageNo: Int, pageSize: Int = 20, callback: DialogCallback<ApiAuthUserCirclesContentsResponse>?) {
        cancelByTag(InterFace.apiAuthUserCirclesContents_what)
        var params = Params.newBuilder()
        params.add("pageNo", pageNo)
        params.add("pageSize", pageSize)
        Kalle.get(InterFace.apiAuthUserCirclesContents)
            .tag(InterFace.apiAuthUserCirclesContents_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * Posts with no fields, so no keyword or paging is sent from here.
     */
    fun publicSearchUsers(callback: DialogCallback<PublicSearchUsersResponse>?) {
        cancelByTag(InterFace.publicSearchUsers_what)
        var params = Params.newBuilder()
        Kalle.post(InterFace.publicSearchUsers)
            .tag(InterFace.publicSearchUsers_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * Shares the publicContents endpoint and tag with publicContentsComments and
     * PUBRequest.publicContents; none of the three cancel before sending.
     */
    fun publicContents(id: String?, callback: DialogCallback<PublicContents>?) {
        var params = Params.newBuilder()
        Kalle.get(InterFace.publicContents)
            .tag(InterFace.publicContents_what)
            .path(id)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * id 7 gives <publicContents>/7/comments; as in apiAuthUserCirclesContents, the default
     * pageSize of 20 only applies when the callback is passed by name.
     */
    fun publicContentsComments(id: String?, pageNo: Int, pageSize: Int = 20, callback: DialogCallback<ContentsCommentsResponse>?) {
        var params = Params.newBuilder()
        params.add("pageNo", pageNo)
        params.add("pageSize", pageSize)
        Kalle.get(InterFace.publicContents)
            .tag(InterFace.publicContents_what)
            .path(id)
            .path("comments")
            .setParams(params.build())
            .perform(callback)
    }

    private fun cancelByTag(tag: Int) {
        Kalle.cancel(tag)
    }


}
