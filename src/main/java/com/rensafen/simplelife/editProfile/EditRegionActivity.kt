/*
 * Lets the user pick a region from a list fetched as the "REGION" data dictionary and saves the
 * choice to their profile. initView sets up the RecyclerView with a RegionAdapter and starts the
 * dictionary request, which fills the adapter on success. Tapping the right button sends the
 * selected entry's text under the key "region". A successful save updates the stored user through
 * LoginManager, posts an EditEvent and closes the screen.
 */
package com.rensafen.simplelife.editProfile

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.editProfile.adapter.RegionAdapter
import com.rensafen.simplelife.editProfile.event.EditEvent
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.DataDictRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.rensafen.simplelife.network.response.DataDictResponse
import com.zwlee.network.simple.SimpleResponse
import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_edit_region)
class EditRegionActivity: BaseActivity() {
    /**
     * Created in initView and shared by the dictionary callback and the save button. While it is
     * null, the safe calls skip both the list update and the save.
     */
    var mAdapter: RegionAdapter? = null

    companion object {
        /**
         * Does nothing when context is null, and passes no extras to the screen.
         */
        fun startIntent(context: Activity?){
            context?.let {
                context.startActivity(Intent(context, EditRegionActivity::class.java))
            }
        }
    }

    override fun initView() {
        whiteImmersionMode()
        mAdapter = RegionAdapter()
        findViewById<RecyclerView>(R.id.recycler)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler)?.adapter = mAdapter
        dataDict()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.back_layout)?.setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.right_btn)?.setOnClickListener {
            // Saves only when the adapter has a selected entry; a null text is sent as an empty
            // string.
            mAdapter?.getSelected()?.let {
                editAuthUser("region", it.text ?: "")
            }
        }
    }

    private fun dataDict() {
        // Only a succeeded response reaches the adapter; on any other response the list keeps its
        // current contents.
        DataDictRequest.dataDict("REGION", object : DialogCallback<ArrayList<DataDictResponse>>(this){
            override fun onResponse(response: SimpleResponse<ArrayList<DataDictResponse>, String>?) {
                response?.succeed()?.let {
                    mAdapter?.setList(it)
                }
            }
        })
    }

    private fun editAuthUser(key: String, value: String) {
        // The screen stays open unless the response succeeds, so the user can tap save again. On
        // success the user is updated before the EditEvent is posted and the screen finishes.
        UserRequest.editAuthUserNew(key, value, object : DialogCallback<AuthUserResponse>(this){
            override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                response?.succeed()?.let {
                    LoginManager.getInstance().updateUser(it)
                    EventBus.getDefault().post(EditEvent())
                    finish()
                }
            }
        })
    }
}
