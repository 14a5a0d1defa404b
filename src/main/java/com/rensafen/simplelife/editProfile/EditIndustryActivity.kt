/*
 * Shows a list of industry choices and saves the one the user picks to their profile. During setup
 * the RecyclerView gets an IndustryAdapter, then the "INDUSTRY" data dictionary is requested, and
 * its entries fill the adapter once the call succeeds. Tapping the right button sends the selected
 * entry's text as the "industry" field. On success the cached user is replaced, an EditEvent is
 * posted and the screen closes.
 */
package com.rensafen.simplelife.editProfile

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.editProfile.adapter.IndustryAdapter
import com.rensafen.simplelife.editProfile.event.EditEvent
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.DataDictRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.rensafen.simplelife.network.response.DataDictResponse
import com.zwlee.network.simple.SimpleResponse
import org.greenrobot.eventbus.EventBus

@ActivityInject(
        layoutId = R.layout.activity_edit_industry
)
class EditIndustryActivity : BaseActivity(){

    /**
     * Created in initView; the safe calls on it let the click handler and the network callback do
     * nothing if it is still null.
     */
    private var mAdapter : IndustryAdapter? = null

    companion object {
        /**
         * A null activity starts nothing; no extras are passed, since the choices are fetched from
         * the network.
         */
        fun startIntent(context : android.app.Activity?){
            if (context!=null){
                val intent = Intent(context , EditIndustryActivity::class.java)
                context.startActivity(intent)
            }
        }
    }

    override fun initView() {
        whiteImmersionMode()
        mAdapter = IndustryAdapter()
        // The adapter is attached before dataDict runs, so the list the callback passes to setList
        // appears in this RecyclerView.
        findViewById<RecyclerView>(R.id.recycler)?.layoutManager = LinearLayoutManager(this@EditIndustryActivity)
        findViewById<RecyclerView>(R.id.recycler)?.adapter = mAdapter
        dataDict()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.right_btn)?.setOnClickListener {
            // With nothing selected no request is sent; a selected entry whose text is null is
            // saved as an empty string.
            mAdapter?.getSelected()?.let { item -> editAuthUser("industry", item.text ?: "") }
        }
    }

    /**
     * 编辑个人信息
     */
    private fun editAuthUser(key : String , value : String) {
        UserRequest.editAuthUserNew(key = key ,
                value = value ,
                callback = object : DialogCallback<AuthUserResponse>(this) {
                    override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                        // A response without a successful body leaves the screen open and the
                        // cached user unchanged.
                        response?.succeed()?.let {
                            LoginManager.getInstance().updateUser(it)
                            EventBus.getDefault().post(EditEvent())
                            finish()
                        }
                    }
                })
    }

    /**
     * 行业
     */
    private fun dataDict() {
        DataDictRequest.dataDict("INDUSTRY",object : DialogCallback<ArrayList<DataDictResponse>>(this) {
            override fun onResponse(response: SimpleResponse<ArrayList<DataDictResponse>, String>?) {
                response?.succeed()?.let {
                    mAdapter?.setList(it)
                }
            }
        })
    }

}
