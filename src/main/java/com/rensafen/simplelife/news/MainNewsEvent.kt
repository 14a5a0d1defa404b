/*
 * Carries the index of the news tab that MainNewsFragment should show.
 */
package com.rensafen.simplelife.news

class MainNewsEvent(val index: Int)
