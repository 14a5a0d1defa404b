/*
 * Declares a memberless class, so an instance carries no data beyond its type.
 */
package com.rensafen.simplelife.editProfile.event

class EditEvent
