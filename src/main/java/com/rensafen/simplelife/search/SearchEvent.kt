/*
 * Carries the search keyword, which may be null, to SearchCircleFragment through EventBus.
 */
package com.rensafen.simplelife.search

class SearchEvent(val keyword: String?) {
}
