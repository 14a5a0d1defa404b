/*
 * Marker event whose delivery makes MyJoinedCircleFragment reload the joined-circle list.
 */
package com.rensafen.simplelife.circle

class RefreshUserCirclesEvent
