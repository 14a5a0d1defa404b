package com.rensafen.simplelife.publish

import com.rensafen.simplelife.network.response.AuthUserCirclesResponse

/**
 * @desc: 选择圈子后通知所选圈子
 */
class OnChooseCircles(var circle: AuthUserCirclesResponse?)
