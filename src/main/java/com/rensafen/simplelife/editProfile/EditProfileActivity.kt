/*
 * Shows the signed-in user's profile (background, avatar, nickname, sign, gender, birthday,
 * region, industry) and lets each field be changed. Nickname, sign, region and industry open other
 * screens, gender and birthday are picked in popups here, and images are chosen or shot, uploaded
 * through CosManager, and the returned URL is saved as a field. Every save goes through
 * editAuthUser, which redraws the views, stores the user in LoginManager and posts an EditEvent.
 * This activity subscribes to EditEvent, so any such event makes it reread the user from
 * LoginManager and redraw; it registers in initView and unregisters in onDestroy.
 */
package com.rensafen.simplelife.editProfile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bumptech.glide.Glide
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.tencent.cos.xml.transfer.TransferState
import com.rensafen.simplelife.R
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.editProfile.event.EditEvent
import com.rensafen.simplelife.editProfile.widget.ChangeHeadDialog
import com.rensafen.simplelife.editProfile.widget.SexPopup
import com.rensafen.simplelife.mine.widget.ProfileItemView
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.AuthUserResponse
import com.rensafen.simplelife.publish.CosManager
import com.rensafen.simplelife.publish.model.MediaData
import com.rensafen.simplelife.utils.GlideEngine
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.utilcode.DateUtils
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup

import kotlinx.android.synthetic.main.activity_edit_profile.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@ActivityInject(
    layoutId = R.layout.activity_edit_profile
)
class EditProfileActivity : BaseActivity() {

    /**
     * Cached user used to prefill the nickname and sign editors. It is set in initView and
     * onMessage only; a successful save here refreshes it indirectly through the EditEvent it
     * posts.
     */
    private var userInfo: AuthUserResponse? = null

    override fun initView() {
        // Sizes the spacer view to the status bar height so the page content starts below the bar.
        val params = statusBarHeight.layoutParams
        params.height = DeviceUtils.getStatusBarHeight()
        statusBarHeight.layoutParams = params

        // Registered before any listener can save, because editAuthUser posts EditEvent and this
        // activity is itself a subscriber.
        EventBus.getDefault().register(this)

        back.setOnClickListener {
            finish()
        }

        userInfo = LoginManager.getInstance().getUser()
        setView(userInfo)
    }


    override fun initListener() {
        // Background change: single image from the gallery with no camera tile, compressed, then
        // the first item's compressPath is uploaded under the field key "bg".
        change_background?.apply {
            setOnClickListener {
                PictureSelector.create(this@EditProfileActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine()) // 外部传入图片加载引擎，必传项
                    .isWeChatStyle(true) //设置是否是微信风格
                    .imageSpanCount(4) // 每行显示个数
                    .isReturnEmpty(false) // 未选择数据时点击按钮是否可以返回
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .selectionMode(PictureConfig.SINGLE) // 多选 or 单选
                    .isPreviewImage(true)
                    .isCamera(false)
                    .isZoomAnim(true)
                    .isEnableCrop(false)
                    .isCompress(true)
                    .synOrAsy(true)
                    .isGif(false)
                    .cutOutQuality(90)
                    .minimumCompressSize(500)
                    .forResult(object :
                        OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            // Single selection mode means only the first item matters; an empty or
                            // null result uploads nothing.
                            if (!result.isNullOrEmpty()) {
                                cos(result[0].compressPath, "bg")
                            }
                        }

                        override fun onCancel() {
                        }
                    })
            }
        }

        nickname?.apply {
            setClickListener(object : ProfileItemView.OnClickListener {
                override fun onClick() {
                    EditNickNameActivity.startIntent(
                        this@EditProfileActivity,
                        userInfo?.nickName
                    )
                }
            })
        }

        autograph?.apply {
            setClickListener(object : ProfileItemView.OnClickListener {
                override fun onClick() {
                    EditSignActivity.startIntent(this@EditProfileActivity, userInfo?.sign)
                }
            })
        }

        gender?.apply {
            setClickListener(object : ProfileItemView.OnClickListener {
                override fun onClick() {
                    showSexPopup()
                }
            })
        }

        birthday?.apply {
            setClickListener(object : ProfileItemView.OnClickListener {
                override fun onClick() {
                    showPicker()
                }
            })
        }

        region?.apply {
            setClickListener(object : ProfileItemView.OnClickListener {
                override fun onClick() {
                    EditRegionActivity.startIntent(this@EditProfileActivity)
                }
            })
        }

        industry?.apply {
            setClickListener(object : ProfileItemView.OnClickListener {
                override fun onClick() {
                    EditIndustryActivity.startIntent(this@EditProfileActivity)
                }
            })
        }

        user_icon?.apply {
            setOnClickListener(View.OnClickListener {
                showChangeHeadDialog()
            })
        }
    }

    /**
     * A null user leaves every view as it was. Otherwise each row shows the matching field as
     * given.
     */
    fun setView(info: AuthUserResponse?) {
        if (info != null) {
            Glide.with(this@EditProfileActivity).load(info.bg).into(top_bg)
            user_icon?.loadCircle(info.avatar)
            nickname?.setContent(info.nickName)
            autograph?.setContent(info.sign)

            // Gender is stored as a code: "M" shows edit_nan, "F" shows edit_nv, and any other
            // value, including null, shows edit_u.
            if (info.gender == "M") {
                gender?.setContent(ResUtils.getStringFromResource(R.string.edit_nan))
            } else if (info.gender == "F") {
                gender?.setContent(ResUtils.getStringFromResource(R.string.edit_nv))
            } else {
                gender?.setContent(ResUtils.getStringFromResource(R.string.edit_u))
            }

            birthday?.setContent(info.birthday)
            region?.setContent(info.region)
            industry?.setContent(info.industry)
        }
    }

    /**
     * Delivered on the main thread, so it can update views directly. It reads LoginManager rather
     * than the event, so the event carries no data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(msg: EditEvent) {
        userInfo = LoginManager.getInstance().getUser()
        setView(userInfo)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * A null context starts nothing.
         */
        fun startIntent(context: Activity?) {
            context?.startActivity(Intent(context, EditProfileActivity::class.java))
        }
    }

    /**
     * Sends one field change to the server as a key and value pair. showDialog defaults to true;
     * image uploads pass false because cos has already shown the loading view.
     */
    private fun editAuthUser(key: String, value: String, showDialog: Boolean?=true) {
        UserRequest.editAuthUserNew(
            key,
            value,
            object : DialogCallback<AuthUserResponse>(this@EditProfileActivity, showDialog) {
                override fun onResponse(response: SimpleResponse<AuthUserResponse, String>?) {
                    // Hides the upload spinner on every response, whether or not it succeeded.
                    loading?.visibility = View.GONE
                    // Only a successful body is applied. updateUser runs before the event is
                    // posted, so onMessage, which rereads LoginManager, sees the new user.
                    response?.succeed()?.let {
                        setView(it)
                        LoginManager.getInstance().updateUser(it)
                        EventBus.getDefault().post(EditEvent())
                    }
                }
            }
        )
    }


    private fun showSexPopup() {
        val sexPopup = SexPopup(this)
        sexPopup.setClickPopListener(object : SexPopup.OnClickPop {
            override fun onClickItem(index: Int) {
                // Maps the popup row to the same codes setView reads: 0 gives "M", 1 gives "F",
                // and any other index gives "U".
                when (index) {
                    0 -> editAuthUser("gender", "M")
                    1 -> editAuthUser("gender", "F")
                    else -> editAuthUser("gender", "U")
                }
            }
        })
        // The sex popup reports its choice through the listener set above, so saving happens only
        // when a row is clicked.
        XPopup.Builder(this)
            .autoOpenSoftInput(true)
            .asCustom(sexPopup)
            .show()

    }


    /**
     * Birthday picker: the flags show year, month and day only. A chosen date such as 7 March 1995
     * is formatted as "1995-03-07" and saved as "birthday".
     */
    private fun showPicker() {
        val pvTime = TimePickerBuilder(
            this
        ) { date, view ->
            val result = DateUtils.dateToString(date, "yyyy-MM-dd")
            editAuthUser("birthday", result)
        }
            .setTimeSelectChangeListener {
            }
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .isDialog(false)
            .addOnCancelClickListener {
            }
            .setItemVisibleCount(5)
            .setLineSpacingMultiplier(2.0f)
            .isAlphaGradient(true)
            .build()

        pvTime.show()
    }


    /**
     * Uploads a local image, then saves its URL under the given field key ("bg" or "avatar")
     * without a dialog. The loading view shown here is hidden either by editAuthUser's response or
     * by onFailure. Progress and state updates are ignored.
     */
    fun cos(path: String, key: String) {
        loading?.visibility = View.VISIBLE
        CosManager.INSTANCE.upload(
            getSuffix(path),
            object : CosManager.Callback {
                override fun onSuccess(url: String) {
                    editAuthUser(key, url, false)
                }

                override fun onFailure(errorCode: Int, errorMsg: String) {
                    loading?.visibility = View.GONE
                }

                override fun onProgress(percent: Long, total: Long) {
                }

                override fun onState(state: TransferState) {
                }

            }
        )
    }

    /**
     * Wraps a path for upload, taking the suffix as the text after the last dot: "/a/b/photo.jpg"
     * has its last dot at index 10, so start is 11 and the suffix is "jpg". With no dot,
     * lastIndexOf gives -1, start is 0, and the whole path becomes the suffix. The type is always
     * "PIC".
     */
    private fun getSuffix(filePath: String): MediaData {
        val result = MediaData()
        result.path = filePath
        val start = filePath.lastIndexOf(".") + 1
        result.suffix = filePath.substring(start)
        result.type = "PIC"
        return result
    }

    /**
     * Avatar change offers camera or album. Either way, the first result's compressPath is
     * uploaded under the field key "avatar".
     */
    private fun showChangeHeadDialog() {
        val changeHeadDialog = ChangeHeadDialog(this@EditProfileActivity)
        changeHeadDialog.setClickPopListener(object : ChangeHeadDialog.OnClickPop {
            override fun onClickCamera() {
                // Camera capture with compression on, so that compressPath is filled for the
                // upload.
                PictureSelector.create(this@EditProfileActivity)
                    .openCamera(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .isCompress(true) // the upload below reads compressPath
                    .forResult(object :
                        OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            if (!result.isNullOrEmpty()) {
                                cos(result[0].compressPath, "avatar")
                            }
                        }

                        override fun onCancel() {
                        }
                    })
            }

            override fun onClickAlbum() {
                // Same gallery setup as the background picker, except that isCamera(true) adds a
                // camera tile inside the gallery.
                PictureSelector.create(this@EditProfileActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine()) // 外部传入图片加载引擎，必传项
                    .isWeChatStyle(true) //设置是否是微信风格
                    .imageSpanCount(4) // 每行显示个数
                    .isReturnEmpty(false) // 未选择数据时点击按钮是否可以返回
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .selectionMode(PictureConfig.SINGLE) // 多选 or 单选
                    .isPreviewImage(true)
                    .isCamera(true)
                    .isZoomAnim(true)
                    .isEnableCrop(false)
                    .isCompress(true)
                    .synOrAsy(true)
                    .isGif(false)
                    .cutOutQuality(90)
                    .minimumCompressSize(500)
                    .forResult(object :
                        OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: MutableList<LocalMedia>?) {
                            if (!result.isNullOrEmpty()) {
                                cos(result[0].compressPath, "avatar")
                            }
                        }

                        override fun onCancel() {
                        }
                    })
            }
        })
        // The dialog routes the user's choice to onClickCamera or onClickAlbum above.
        XPopup.Builder(this@EditProfileActivity)
            .autoOpenSoftInput(true)
            .asCustom(changeHeadDialog)
            .show()
    }

}
