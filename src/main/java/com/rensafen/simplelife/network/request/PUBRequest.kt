/*
 * Builds the public list and search requests: ads, content lists, hot words, nearby content,
 * circles and user search. Each method fills a fresh Params builder, leaving out keyword-like
 * fields when TextUtils.isEmpty reports them null or empty. It then sends through Kalle with an
 * InterFace endpoint and tag and hands the result to the caller's DialogCallback. Every method
 * except publicContents passes its tag to cancelByTag first. The five circle methods share the
 * publicCircles endpoint and tag: both publicCircles overloads, publicCirclesCategory and both
 * searchCircles overloads. Starting any of them cancels by the tag that a pending one from the
 * others carries.
 */
package com.rensafen.simplelife.network.request

import android.text.TextUtils

import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.InterFace
import com.rensafen.simplelife.network.response.PublicAdsListResponse
import com.rensafen.simplelife.network.response.PublicAdsRandResponse
import com.rensafen.simplelife.network.response.PublicCircleUsersResponse
import com.rensafen.simplelife.network.response.PublicCirclesResponse
import com.rensafen.simplelife.network.response.PublicContentsResponse
import com.rensafen.simplelife.network.response.PublicNearbyContentsResponse
import com.rensafen.simplelife.network.response.PublicSearchHotResponse
import com.rensafen.simplelife.network.response.SearchHotResponse
import com.zwlee.network.Kalle
import com.zwlee.network.Params

import java.util.ArrayList

/**
 * Every circle query here cancels tag 32 before sending.
 */
object PUBRequest {

    /**
     * A POST with no fields, cancelled by its tag before building like its neighbours.
     */
    fun publicAdsRand(callback: DialogCallback<PublicAdsRandResponse>?) {
        cancelByTag(InterFace.publicAdsRand_what)
        var params = Params.newBuilder()
        Kalle.post(InterFace.publicAdsRand)
            .tag(InterFace.publicAdsRand_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * Always sends pageNo 1 and pageSize 20, so callers cannot page past the first 20 ads through
     * this method.
     */
    fun publicAdsList(callback: DialogCallback<ArrayList<PublicAdsListResponse>>?) {
        cancelByTag(InterFace.publicAdsList_what)
        var params = Params.newBuilder()
        params.add("pageSize", 20)
        params.add("pageNo", 1)
        Kalle.get(InterFace.publicAdsList)
            .tag(InterFace.publicAdsList_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * No cancel step, unlike the rest of this object. Null or empty type and keywords are dropped
     * rather than sent blank, and keywords goes out under the singular name keyword. pageNo
     * defaults to 1, but callback then has to be named. For example, publicContents("", "tea", 20,
     * callback = cb) sends only keyword=tea, pageSize=20 and pageNo=1.
     */
    fun publicContents(type: String, keywords: String, pageSize: Int, pageNo: Int = 1, callback: DialogCallback<PublicContentsResponse>?) {
        var params = Params.newBuilder()
        if(!TextUtils.isEmpty(type)) {
            params.add("type", type)
        }
        if(!TextUtils.isEmpty(keywords)) {
            params.add("keyword", keywords)
        }
        params.add("pageSize", pageSize)
        params.add("pageNo", pageNo)
        Kalle.get(InterFace.publicContents)
            .tag(InterFace.publicContents_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 公开搜索-热词
     */
    fun publicSearchCacheHot( callback: DialogCallback<PublicSearchHotResponse>?) {
        // POST with no fields, separate from searchHot, which GETs its own endpoint under its own
        // tag.
        cancelByTag(InterFace.publicSearchHot_what)
        var params = Params.newBuilder()
        Kalle.post(InterFace.publicSearchHot)
            .tag(InterFace.publicSearchHot_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 获取附近的动态内容
     */
    fun publicNearbyContents( longitude: Double, latitude: Double, pageSize: Int = 20, pageNo: Int, callback: DialogCallback<PublicNearbyContentsResponse>?) {
        // pageSize defaults to 20 but sits before the required pageNo, so the default only applies
        // with named arguments, as in publicNearbyContents(lng, lat, pageNo = 1, callback = cb).
        cancelByTag(InterFace.publicNearbyContents_what)
        var params = Params.newBuilder()
        params.add("longitude", longitude)
        params.add("latitude", latitude)
        params.add("pageSize", pageSize)
        params.add("pageNo", pageNo)
        Kalle.get(InterFace.publicNearbyContents)
            .tag(InterFace.publicNearbyContents_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 获取圈子
     */
    fun publicCircles( scope: String, callback: DialogCallback<PublicCirclesResponse>?) {
        // Always sends page 1 with pageSize 9999, so one request covers up to 9999 circles for the
        // scope.
        cancelByTag(InterFace.publicCircles_what)
        var params = Params.newBuilder()
        params.add("scope", scope)
        params.add("pageSize", 9999)
        params.add("pageNo", 1)
        Kalle.get(InterFace.publicCircles)
            .tag(InterFace.publicCircles_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 获取圈子
     */
    fun publicCircles( scope: String, keyword: String?, pageSize: Int, pageNo: Int = 1, callback: DialogCallback<PublicCirclesResponse>?) {
        // keyword is nullable and left out when null or empty; with no keyword this differs from
        // the one-argument overload only in the caller's paging.
        cancelByTag(InterFace.publicCircles_what)
        var params = Params.newBuilder()
        params.add("scope", scope)
        if(!TextUtils.isEmpty(keyword)) {
            params.add("keyword", keyword)
        }
        params.add("pageSize", pageSize)
        params.add("pageNo", pageNo)
        Kalle.get(InterFace.publicCircles)
            .tag(InterFace.publicCircles_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 按分类获取圈子
     */
    fun publicCirclesCategory( category: String, callback: DialogCallback<PublicCirclesResponse>?) {
        // Sends only category, with no scope and no paging fields.
        cancelByTag(InterFace.publicCircles_what)
        var params = Params.newBuilder()
        params.add("category", category)
        Kalle.get(InterFace.publicCircles)
            .tag(InterFace.publicCircles_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 获取热门搜索
     */
    fun searchHot( callback: DialogCallback<SearchHotResponse>?) {
        cancelByTag(InterFace.searchHot_what)
        var params = Params.newBuilder()
        Kalle.get(InterFace.searchHot)
            .tag(InterFace.searchHot_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 通过关键词搜索用户列表
     */
    fun searchUsers( keywords: String, pageSize: Int = 20, pageNo: Int, callback: DialogCallback<PublicCircleUsersResponse>?) {
        // Uses the searchUsers endpoint and tag, not ContentRequest.publicSearchUsers; empty
        // keywords sends only paging. The default pageSize of 20 precedes the required pageNo, so
        // it needs named arguments.
        cancelByTag(InterFace.searchUsers_what)
        var params = Params.newBuilder()
        if(!TextUtils.isEmpty(keywords)) {
            params.add("keyword", keywords)
        }
        params.add("pageSize", pageSize)
        params.add("pageNo", pageNo)
        Kalle.get(InterFace.searchUsers)
            .tag(InterFace.searchUsers_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 搜索圈子列表
     */
    fun searchCircles( keywords: String, pageSize: Int= 20, pageNo: Int, callback: DialogCallback<PublicCirclesResponse>?) {
        // Like publicCircles but with no scope; it reuses the circle tag, so a search cancels a
        // pending scope or category load by that tag, and those cancel a search.
        cancelByTag(InterFace.publicCircles_what)
        var params = Params.newBuilder()
        if(!TextUtils.isEmpty(keywords)) {
            params.add("keyword", keywords)
        }
        params.add("pageSize", pageSize)
        params.add("pageNo", pageNo)
        Kalle.get(InterFace.publicCircles)
            .tag(InterFace.publicCircles_what)
            .setParams(params.build())
            .perform(callback)
    }

    /**
     * 搜索圈子列表
     */
    fun searchCircles( keywords: String, callback: DialogCallback<PublicCirclesResponse>?) {
        // Always sends page 1 with 10 items; a two-argument call such as searchCircles("tea", cb)
        // resolves here, since the paged overload requires pageNo.
        cancelByTag(InterFace.publicCircles_what)
        var params = Params.newBuilder()
        if(!TextUtils.isEmpty(keywords)) {
            params.add("keyword", keywords)
        }
        params.add("pageSize", 10)
        params.add("pageNo", 1)
        Kalle.get(InterFace.publicCircles)
            .tag(InterFace.publicCircles_what)
            .setParams(params.build())
            .perform(callback)
    }

    private fun cancelByTag(tag: Int) {
        Kalle.cancel(tag)
    }


}
