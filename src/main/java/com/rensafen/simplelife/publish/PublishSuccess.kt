/*
 * Empty marker class with no members.
 */
package com.rensafen.simplelife.publish

class PublishSuccess
