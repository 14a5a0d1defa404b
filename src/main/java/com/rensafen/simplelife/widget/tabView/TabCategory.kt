/*
 * One tab entry: id matched for selection, type_content shown as its label.
 */
package com.rensafen.simplelife.widget.tabView

data class TabCategory(var id: String? = "", var type_content: String = "", var type_name: String = "")
