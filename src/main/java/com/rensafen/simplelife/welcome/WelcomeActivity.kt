/*
 * Runs a five-second splash screen that counts down on its skip label and then opens the main
 * screen, showing a picture ad picked at random. initView starts the timer and reads the ad list
 * cached as JSON in FileConfig under Constants.ALL_ADS. It draws a weighted pick from that list's
 * PIC entries and makes the image open the ad detail. getADList then fetches a fresh list, shows a
 * pick from it only when nothing was cached, and overwrites the cache. The timer, the skip label
 * and the ad tap each end at MainActivity and finish, and the early exits cancel the timer first.
 */
package com.rensafen.simplelife.welcome

import android.os.CountDownTimer
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.sunfusheng.GlideImageView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.ad.AdDetailActivity
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.Constants
import com.rensafen.simplelife.common.FileConfig
import com.rensafen.simplelife.main.MainActivity
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.PUBRequest
import com.rensafen.simplelife.network.response.PublicAdsListResponse
import com.rensafen.simplelife.network.response.PublicContents
import com.zwlee.network.simple.SimpleResponse
import kotlin.random.Random

/**
 * 欢迎页/启动页
 */
@ActivityInject(layoutId = R.layout.activity_welcome)
class WelcomeActivity : BaseActivity() {
    /**
     * Holds only the list parsed from the cache; it stays null on a launch with no cache, and the
     * fresh network list is never stored here.
     */
    private var adList :ArrayList<PublicAdsListResponse>? = null

    private val  countDownTimer = object : CountDownTimer(5 * 1000,1000){
        override fun onTick(millisUntilFinished: Long) {
            // The +1 rounds the shown seconds up: 4,990 ms left gives 4 + 1 = 5, so the label
            // reads 跳过5秒 rather than 跳过4秒.
            val second = millisUntilFinished / 1000 +1
            findViewById<TextView>(R.id.skip_loading).text = "跳过${second}秒"
        }
        override fun onFinish() {
            MainActivity.startIntent(this@WelcomeActivity)
            finish()
        }
    }

    override fun initView() {
        countDownTimer.start()
        if (FileConfig.get().contains(Constants.ALL_ADS)){
            adList = JSON.parseArray(FileConfig.get().getString(Constants.ALL_ADS,""),PublicAdsListResponse::class.java) as ArrayList<PublicAdsListResponse>

            // 按 sort 的平方加一加权，随机选出一张图片广告
            val indexList = arrayListOf<Int>()
            adList?.forEachIndexed { index, response ->
                if (response.adType == "PIC"){
                    val sort = response.sort?.toIntOrNull() ?: 0
                    // Each PIC ad gets sort² + 1 slots, so sort "2" yields 5 entries and a missing
                    // or non-numeric sort yields 1; with sorts 0 and 2 the odds are 1 in 6 against
                    // 5 in 6.
                    for (count in 0..sort * sort){
                        indexList.add(index)
                    }
                }
            }
            if (indexList.isNotEmpty()) {
                val randomIndex = Random.nextInt(indexList.size)
                adList?.get(indexList[randomIndex])?.let { ad ->
                    findViewById<GlideImageView>(R.id.ad_image).load(ad.mediaUrl)

                    // Only this cached path makes the image tappable.
                    findViewById<GlideImageView>(R.id.ad_image).setOnClickListener {
                        // Cancelling keeps onFinish from opening the main screen a second time.
                        countDownTimer.cancel()
                        // Main is started before the detail, so leaving the detail returns to the
                        // main screen.
                        MainActivity.startIntent(this@WelcomeActivity)
                        AdDetailActivity.startIntent(this@WelcomeActivity,PublicContents().apply {
                            contentType = "2"
                            content = ad.description
                            createdByName = ad.name
                            type = ad.adType
                            mediaUrl = ad.mediaUrl
                            likeCount = ad.likeCount
                            id = ad.id
                            createdOn = ad.createdOn
                        })
                        finish()
                    }
                }
            }
        }
        // Runs even when the cache was used, so the next launch gets the newer list.
        getADList()
    }

    override fun initListener() {
        findViewById<TextView>(R.id.skip_loading)?.setOnClickListener {
            countDownTimer.cancel()
            MainActivity.startIntent(this)
            finish()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // A splash left early (back) must not open the main screen when the countdown ends.
        countDownTimer.cancel()
    }

    private fun getADList() {
        PUBRequest.publicAdsList(object :DialogCallback<ArrayList<PublicAdsListResponse>>(this,false){
            override fun onResponse(response: SimpleResponse<ArrayList<PublicAdsListResponse>, String?>?) {
                // A null response or null result leaves both the image and the cache unchanged.
                val ads = response?.succeed()
                if (ads != null) {
                    val indexList = arrayListOf<Int>()
                    ads.forEachIndexed { index, response ->
                        if (response.adType == "PIC"){
                            val sort = response.sort?.toIntOrNull() ?: 0
                            for (count in 0..sort * sort){
                                indexList.add(index)
                            }
                        }
                    }
                    if (indexList.isNotEmpty()) {
                        val randomIndex = Random.nextInt(indexList.size)

                        // Checked before the write below, so the image is loaded here only on a
                        // launch with no cache, and it then gets no click handler.
                        if (!FileConfig.get().contains(Constants.ALL_ADS)){
                            findViewById<GlideImageView>(R.id.ad_image).load(ads[indexList[randomIndex]].mediaUrl)
                        }
                    }
                    // Saved even when it holds no PIC ad, replacing the earlier list for the next
                    // initView.
                    FileConfig.get().setStringApply(Constants.ALL_ADS,JSON.toJSONString(ads))
                }
            }
        })
    }
}
