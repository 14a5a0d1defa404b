/*
 * Empty EventBus event that moves the home screen to its discover tab.
 */
package com.rensafen.simplelife.home

class NoJoinCircle{

}
