/*
 * Holds a mutable integer type, zero by default, with no other behavior.
 */
package com.rensafen.simplelife.home.event

class FollowAuth(var type:Int=0)
