/*
 * Counts as empty only when user and host are both blank.
 */
package com.melrelix.web.data

data class UserHostBean(var user: String = "", var host: String = "") {
    fun isEmpty() = user.isBlank() && host.isBlank()
    fun isNotEmpty() = !isEmpty()
}
