package com.rensafen.simplelife.publish.widget.drag.helper

import androidx.recyclerview.widget.ItemTouchHelper

/**
 * The ItemTouchHelper of the publish grid, driven by a FeedImageTouchCallback.
 */
class FeedImageTouchHelper(callback: Callback) : ItemTouchHelper(callback)
