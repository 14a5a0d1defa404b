package com.rensafen.simplelife.circle

// EventBus events
/**
 * 刷新所有圈子列表
 */
class RefreshAllCirclesEvent
