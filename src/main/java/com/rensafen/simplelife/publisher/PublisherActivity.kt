/*
 * Shows another user's public profile: a header filled from one profile request, plus a paged list
 * of that user's posts with pull-to-refresh and load-more. The user id comes from the "id" extra
 * set by startIntent, and every request uses it. userNet holds the latest profile, and the follow
 * and block calls change it in place, so the buttons and dialogs later read the current state.
 * EventBus is registered in initView and unregistered in onDestroy. Follow, comment, favourite and
 * like events refetch the profile or the list.
 */
package com.rensafen.simplelife.publisher

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sunfusheng.GlideImageView
import com.sunfusheng.progress.GlideApp
import com.rensafen.simplelife.CompatApplication
import com.rensafen.simplelife.R
import com.rensafen.simplelife.chat.ChatActivity
import com.rensafen.simplelife.common.ActivityInject
import com.rensafen.simplelife.common.BaseActivity
import com.rensafen.simplelife.common.LoginManager
import com.rensafen.simplelife.home.DetailsInsideActivity
import com.rensafen.simplelife.home.event.CommentEvent
import com.rensafen.simplelife.home.event.FavouriteEvent
import com.rensafen.simplelife.home.event.FollowAuth
import com.rensafen.simplelife.home.event.LikeEvent
import com.rensafen.simplelife.home.widget.FollowDialog
import com.rensafen.simplelife.network.DialogCallback
import com.rensafen.simplelife.network.request.ContentRequest
import com.rensafen.simplelife.network.request.UserRequest
import com.rensafen.simplelife.network.response.PublicCircleContentsResponse
import com.rensafen.simplelife.network.response.PublicUserResponse
import com.rensafen.simplelife.publisher.adapter.PublisherAdapter
import com.rensafen.simplelife.publisher.widget.ShieldDialog
import com.rensafen.simplelife.utils.ZodiacUtil
import com.zwlee.network.simple.SimpleResponse
import com.zwlee.smart.refresh.layout.SmartRefreshLayout
import com.zwlee.utilcode.DeviceUtils
import com.zwlee.utilcode.ResUtils
import com.zwlee.xpopup.XPopup

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @title:个人主页
 * @projectName SimpleLife
 */
@ActivityInject(layoutId = R.layout.activity_publisher)
class PublisherActivity : BaseActivity() {

	/**
	 * Set from the intent in initView. The list and profile requests receive it as is; the follow
	 * and block calls receive it through toString().
	 */
	var mId: String? = null

	/**
	 * Last page loaded into the adapter. A refresh sets it to the number of pages refetched, so it
	 * also counts how many pages of 20 are on screen.
	 */
	private var pageNo = 1
	/**
	 * True between onResume and onPause. Favourite and like events refetch the list only while
	 * this is false.
	 */
	private var isFront = false

	/**
	 * Latest profile from publicUser. The follow and block calls update its follow and blocked
	 * fields after success, so the button handlers choose the right action without a refetch.
	 */
	internal var userNet: PublicUserResponse? = null
	internal var mAdapter: PublisherAdapter? = null

	companion object {
		/**
		 * Does nothing when context is null. The id goes into the "id" extra that initView reads.
		 */
		fun startIntent(context: Context?, id: String) {
			context?.let {
				val intent = Intent(it, PublisherActivity::class.java)
				intent.putExtra("id", id)
				it.startActivity(intent)
			}
		}
	}

	override fun initView() {
		// Sizes the spacer view to the status bar height so the header starts below the status
		// bar.
		findViewById<View>(R.id.statusBarHeight).layoutParams.also {
			it.height = DeviceUtils.getStatusBarHeight()
			findViewById<View>(R.id.statusBarHeight).layoutParams = it
		}

		// Registered here and unregistered in onDestroy; the @Subscribe methods receive events
		// only in between.
		EventBus.getDefault().register(this)
		mId = intent.getStringExtra("id")
		findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { publicUserContents(true) }
		findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener { publicUserContents(false) }
		// Created before the RecyclerView is bound and before the first list request fills it
		// through setList. initListener also needs it to be non-null to attach the item click.
		mAdapter = PublisherAdapter()
			findViewById<RecyclerView>(R.id.recycler_view)?.layoutManager = LinearLayoutManager(this)
		findViewById<RecyclerView>(R.id.recycler_view)?.adapter = mAdapter
		// The profile and the first page are requested independently, so their responses may
		// arrive in either order.
		publicUser()
		publicUserContents(true)
	}

	override fun initListener() {
		findViewById<LinearLayout>(R.id.back)?.setOnClickListener { finish() }
		findViewById<TextView>(R.id.send_msg)?.setOnClickListener {
			ChatActivity.startIntent(this, mId, userNet?.nickName)
		}

		// Opens the detail page for the tapped post, looked up in the adapter's current data,
		// which a refresh replaces and a load-more extends.
		mAdapter?.also {
			it.setOnItemClickListener { _, _, position ->
				DetailsInsideActivity.startIntent(this@PublisherActivity, mAdapter?.data?.get(position)?.id.toString())
			}
		}

		// Login is checked first. When already following, a confirmation dialog comes before
		// unfollowing; otherwise following happens at once. Before the profile arrives, userNet is
		// null, so a tap follows.
		findViewById<TextView>(R.id.follow_btn).setOnClickListener {
			if (!LoginManager.getInstance().isLogin) {
				CompatApplication.appInstance.showLoginDialog()
			} else {
				if ("YES" == userNet?.follow) {
					showFollowDialog()
				} else {
					followAuth()
				}
			}
		}

		findViewById<TextView>(R.id.shield_btn).setOnClickListener {
			if (!LoginManager.getInstance().isLogin) {
				CompatApplication.appInstance.showLoginDialog()
			} else {
				// Passes the blocked value as it is now; showShieldDialog chooses between block
				// and unblock from it.
				showShieldDialog(userNet?.blocked)
			}
		}
	}

	private fun publicUser() {
		ContentRequest.publicUser(mId, object : DialogCallback<PublicUserResponse>(this@PublisherActivity) {
			override fun onResponse(response: SimpleResponse<PublicUserResponse, String>?) {
				// Only a successful body is used; anything else leaves the header unchanged.
				response?.succeed()?.let { resp ->
					userNet = resp
					try {
						findViewById<GlideImageView>(R.id.user_icon)?.loadCircle(resp.avatar)
						findViewById<TextView>(R.id.user_name)?.text = resp.nickName
						findViewById<ImageView>(R.id.mine_top_bg)?.also {
							GlideApp.with(this@PublisherActivity)
								.load(resp.bg)
								.into(it)
						}
						findViewById<TextView>(R.id.introduction)?.text = resp.sign
						findViewById<TextView>(R.id.follow)?.text = resp.followCount
						findViewById<TextView>(R.id.fans)?.text = resp.followerCount

						// Gender codes other than M and F, null included, hide the whole gender
						// badge.
						if ("M" == resp.gender) {
							findViewById<RelativeLayout>(R.id.sex_layout).visibility = View.VISIBLE
							findViewById<AppCompatImageView>(R.id.sex)?.setImageResource(R.drawable.nan)
						} else if ("F" == resp.gender) {
							findViewById<RelativeLayout>(R.id.sex_layout).visibility = View.VISIBLE
							findViewById<AppCompatImageView>(R.id.sex)?.setImageResource(R.drawable.nv)
						} else {
							findViewById<RelativeLayout>(R.id.sex_layout).visibility = View.GONE
						}

						// Region, industry and constellation are made visible here only when they
						// have text. The constellation is derived from the birthday by ZodiacUtil.
						if (!TextUtils.isEmpty(resp.region)) {
							findViewById<TextView>(R.id.region)?.visibility = View.VISIBLE
							findViewById<TextView>(R.id.region)?.text = resp.region
						}
						if (!TextUtils.isEmpty(resp.industry)) {
							findViewById<TextView>(R.id.industry)?.visibility = View.VISIBLE
							findViewById<TextView>(R.id.industry)?.text = resp.industry
						}
						if (!TextUtils.isEmpty(resp.birthday)) {
							findViewById<TextView>(R.id.constellation)?.visibility = View.VISIBLE
							findViewById<TextView>(R.id.constellation)?.text = ZodiacUtil.date2Constellation(resp.birthday)
						}

						// Both buttons are styled from the server's YES flags and then made
						// visible, so they appear only after a successful profile load.
						if ("YES" == resp.follow) {
							findViewById<TextView>(R.id.follow_btn).text = ResUtils.getStringFromResource(R.string.home_followed)
							findViewById<TextView>(R.id.follow_btn).setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
							findViewById<TextView>(R.id.follow_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
						} else {
							findViewById<TextView>(R.id.follow_btn).text = ResUtils.getStringFromResource(R.string.home_follow)
							findViewById<TextView>(R.id.follow_btn).setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
							findViewById<TextView>(R.id.follow_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
						}
						findViewById<TextView>(R.id.follow_btn).visibility = View.VISIBLE

						if ("YES" == resp.blocked) {
							findViewById<TextView>(R.id.shield_btn).text = ResUtils.getStringFromResource(R.string.home_has_shield)
							findViewById<TextView>(R.id.shield_btn).setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
							findViewById<TextView>(R.id.shield_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
						} else {
							findViewById<TextView>(R.id.shield_btn).text = ResUtils.getStringFromResource(R.string.home_shield)
							findViewById<TextView>(R.id.shield_btn).setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
							findViewById<TextView>(R.id.shield_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
						}
						findViewById<TextView>(R.id.shield_btn).visibility = View.VISIBLE
					} catch (e: Exception) {}
				}
			}
		})
	}

	/**
	 * Refresh asks for page 1 again and counts last pages as loaded; load-more advances pageNo
	 * before the request. The page size is 20 * last, so the default last = 1 asks for 20 items.
	 */
	private fun publicUserContents(isRefresh: Boolean, last: Int = 1) {
		// A refresh re-enables load-more up front; the response may turn it off again.
		if (isRefresh) {
			pageNo = last
			findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(true)
		} else {
			// Load-more advances pageNo before the request. For example, after a refresh that kept
			// pageNo at 3, the next load asks for page 4 with 20 items, i.e. items 61 to 80,
			// following the 60 on screen.
			pageNo++
		}
		ContentRequest.publicUserContents(mId, if (isRefresh) 1 else pageNo, 20 * last, object : DialogCallback<PublicCircleContentsResponse>(this, false) {
			override fun onResponse(response: SimpleResponse<PublicCircleContentsResponse, String>?) {
				// Loading stays enabled while total and current differ. When the response or its
				// body is null, both sides are null, so load-more is switched off.
				findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setEnableLoadMore(response?.succeed()?.total != response?.succeed()?.current)
				// A refresh replaces the adapter's list and a load-more appends to it; a null
				// records list leaves the adapter untouched.
				if (isRefresh) {
					response?.succeed()?.let {
						it.records?.let { list ->
							mAdapter?.setList(list)
						}
					}
				} else {
					response?.succeed()?.let {
						it.records?.let { list ->
							mAdapter?.addData(list)
						}
					}
				}
			}

			// Both indicators are finished here, whichever one started this request.
			override fun onEnd() {
				super.onEnd()
				findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
				findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
			}
		})
	}

	private fun showFollowDialog() {
		// Shown only when already following; confirming calls cancelFollowAuth.
		val dialog = FollowDialog(this)
		dialog.setClickPopListener(object : FollowDialog.OnClickPop {
			override fun onClickConfirm() {
				cancelFollowAuth()
			}
		})
		XPopup.Builder(this)
			.autoOpenSoftInput(true)
			.asCustom(dialog)
			.show()
	}

	private fun followAuth() {
		UserRequest.followAuth(mId.toString(), object : DialogCallback<String>(this@PublisherActivity) {
			override fun onResponse(response: SimpleResponse<String, String>?) {
				if (response != null && response.isSucceed) {
					userNet?.let {
						it.follow = "YES"
					}
					// This activity also receives FollowAuth, in onFollowAuthChanged, which calls
					// publicUser again, so the header including its counts is refetched after the
					// local restyle.
					EventBus.getDefault().post(FollowAuth())
					findViewById<TextView>(R.id.follow_btn).text = ResUtils.getStringFromResource(R.string.home_followed)
					findViewById<TextView>(R.id.follow_btn).setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
					findViewById<TextView>(R.id.follow_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
				}
			}
		})
	}

	private fun cancelFollowAuth() {
		UserRequest.cancelFollowAuth(mId.toString(), object : DialogCallback<String>(this@PublisherActivity) {
			override fun onResponse(response: SimpleResponse<String, String>?) {
				if (response != null && response.isSucceed) {
					userNet?.let {
						it.follow = "NO"
					}
					// Same event as after following, so the profile is reloaded here too.
					EventBus.getDefault().post(FollowAuth())
					findViewById<TextView>(R.id.follow_btn).text = ResUtils.getStringFromResource(R.string.home_follow)
					findViewById<TextView>(R.id.follow_btn).setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
					findViewById<TextView>(R.id.follow_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
				}
			}
		})
	}

	private fun showShieldDialog(status: String?) {
		// status is captured when the dialog is built. Confirming unblocks when it was YES and
		// blocks otherwise, null included.
		val dialog = ShieldDialog(this, status)
		dialog.setClickPopListener(object : ShieldDialog.OnClickPop {
			override fun onClickConfirm() {
				if ("YES" == status) {
					cancelBlock()
				} else {
					block()
				}
			}
		})
		XPopup.Builder(this)
			.autoOpenSoftInput(true)
			.asCustom(dialog)
			.show()
	}

	/**
	 * Unlike following, blocking posts no event; only userNet and the shield button change.
	 */
	internal fun block() {
		UserRequest.block(mId.toString(), object : DialogCallback<String>(this@PublisherActivity) {
			override fun onResponse(response: SimpleResponse<String, String>?) {
				if (response != null && response.isSucceed) {
					userNet?.let {
						it.blocked = "YES"
					}
					findViewById<TextView>(R.id.shield_btn).text = ResUtils.getStringFromResource(R.string.home_has_shield)
					findViewById<TextView>(R.id.shield_btn).setBackgroundResource(R.drawable.bg_acacac_12_empty_shape)
					findViewById<TextView>(R.id.shield_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_ACACAC))
				}
			}
		})
	}

	internal fun cancelBlock() {
		UserRequest.cancelBlock(mId.toString(), object : DialogCallback<String>(this@PublisherActivity) {
			override fun onResponse(response: SimpleResponse<String, String>?) {
				if (response != null && response.isSucceed) {
					userNet?.let {
						it.blocked = "NO"
					}
					findViewById<TextView>(R.id.shield_btn).text = ResUtils.getStringFromResource(R.string.home_shield)
					findViewById<TextView>(R.id.shield_btn).setBackgroundResource(R.drawable.bg_ff6700_12_empty_shape)
					findViewById<TextView>(R.id.shield_btn).setTextColor(ResUtils.getColorFromResource(R.color.color_FF6700))
				}
			}
		})
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onFollowAuthChanged(msg: FollowAuth) {
		publicUser()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onCommentEvent(event: CommentEvent) {
		// The current pageNo is passed as last, so one request refetches everything loaded so far.
		// For example, after three pages it asks for page 1 with 60 items, and pageNo stays 3.
		publicUserContents(true, pageNo)
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onFavouriteEvent(msg: FavouriteEvent) {
		// Runs only while another screen covers this one; the list is refetched up to the current
		// page count, as in onCommentEvent.
		if (!isFront) {
			publicUserContents(true, pageNo)
		}
	}

	override fun onResume() {
		super.onResume()
		// From here until onPause, favourite and like events no longer refetch the list.
		isFront = true
	}

	override fun onPause() {
		super.onPause()
		isFront = false
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onLikeEvent(msg: LikeEvent) {
		// Same rule as favourites: only refetches while the page is not in front.
		if (!isFront) {
			publicUserContents(true, pageNo)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Stops event delivery so no refetch starts after the activity is gone.
		EventBus.getDefault().unregister(this)
	}
}
