/*
 * Lets the user pick a city from the "CITIES_LBS" data dictionary and sends the choice back as a
 * sticky EventBus ChooseLocation event. startIntent passes in the previous choice. initView reads
 * it, checks location permission, wires the RecyclerView to an IndustryAdapter and starts the
 * request. The response callback may put a current-location row at the top, then marks the
 * previous choice as selected and fills the adapter. Confirming posts the adapter's selection and
 * finishes; going back finishes without posting.
 */
package com.rensafen.simplelife.publish

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tencent.bugly.crashreport.BuglyLog
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.editProfile.adapter.IndustryAdapter
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.DataDictRequest
import com.rensafen.simplelife.network.response.DataDictResponse
import com.zwlee.network.simple.SimpleResponse
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.zwlee.utilcode.ResUtils

import org.greenrobot.eventbus.EventBus

@ActivityInject(layoutId = R.layout.activity_choose_location)
class ChooseLocationActivity : BaseActivity() {

    private var chooseLocation: DataDictResponse? = null
    /**
     * Read once in initView; granting permission while this screen is open does not change it.
     */
    private var hasPermission = false
    override fun initView() {
        whiteImmersionMode()
        chooseLocation = intent.getSerializableExtra("choose") as DataDictResponse?
        hasPermission = AndPermission.hasPermissions(this, Permission.Group.LOCATION)
        BuglyLog.e("tests", "Permission.Group.LOCATION = $hasPermission")
        mAdapter = IndustryAdapter()

        findViewById<RecyclerView>(R.id.recycler)?.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler)?.adapter = mAdapter

        // Runs after mAdapter exists because the response callback writes into it.
        dataDict()
    }

    override fun initListener() {
        // Leaving this way posts no event, so any earlier sticky ChooseLocation stays as it was.
        findViewById<LinearLayout>(R.id.back_layout)?.let { it.setOnClickListener { finish() } }
        findViewById<TextView>(R.id.right_btn)?.let {
            it.setOnClickListener {
                // A sticky post reaches subscribers that register after this activity finishes. A
                // null mAdapter gives ChooseLocation(null).
                EventBus.getDefault().postSticky(ChooseLocation(mAdapter?.getSelected()))
                finish()
            }
        }
    }


    companion object {
        fun startIntent(context: Activity?, chooseLocation: DataDictResponse?) {
            context?.let {
                val intent = Intent(context, ChooseLocationActivity::class.java)
                // Read back in initView with getSerializableExtra.
                intent.putExtra("choose", chooseLocation)
                context.startActivity(intent)
            }
        }
    }

    private fun dataDict() {
        DataDictRequest.dataDict("CITIES_LBS", object : DialogCallback<ArrayList<DataDictResponse>>(this@ChooseLocationActivity) {
            override fun onResponse(response: SimpleResponse<ArrayList<DataDictResponse>, String>?) {
                // A null result leaves the adapter untouched.
                val list = response?.succeed()
                list?.let {
                    if (hasPermission
                            && !CompatApplication.appInstance.newestAddress.isNullOrEmpty()
                            && !CompatApplication.appInstance.newestAddress.isNullOrEmpty()) {
                        // The synthetic row sits at index 0 with value "latitude,longitude", so
                        // every server entry moves down one place.
                        list.add(0, DataDictResponse().apply {
                            value = CompatApplication.appInstance.newestLatLng.latitude.toString() + "," + CompatApplication.appInstance.newestLatLng.longitude.toString()
                            title = ResUtils.getStringFromResource(R.string.publish_choose_location_now)
                            text = CompatApplication.appInstance.newestAddress
                        })
                        mAdapter?.showNowLocation = true
                    } else {
                        mAdapter?.showNowLocation = false
                    }

                    BuglyLog.e("chooseLocation", "chooseLocation = " + getIndexOf(list, chooseLocation))
                    // Computed after the insert, so the index counts the synthetic row. A previous
                    // current-location choice matches only if the address and coordinates are
                    // unchanged.
                    mAdapter?.selected = getIndexOf(list, chooseLocation)
                    mAdapter?.setList(list)
                }
            }

        })
    }

    internal var mAdapter: IndustryAdapter? = null

    /**
     * Returns the first position whose text, title and value all equal the item's, or -1 for a
     * null or empty list, a null item or no match. For example, with [now, A, B] and an item equal
     * to B, it returns 2.
     */
    private fun getIndexOf(list: ArrayList<DataDictResponse>?, item: DataDictResponse?): Int {
        if (list == null || list.isEmpty()) return -1
        if (item == null) return -1
        return list.indices.firstOrNull {
            item.text == list[it].text
                    && item.title == list[it].title
                    && item.value == list[it].value
        } ?: -1
    }
}
