package com.melrelix.web.util

import com.vaadin.flow.server.VaadinService

object PageUtils {
    /** The path under the servlet context of the current request. */
    fun getEffectivePath(path: String): String = (VaadinService.getCurrentRequest()?.contextPath ?: "") + path

    /** Documentation opens in a new tab. */
    fun getTarget(path: String): String = if (path.startsWith("/docs/")) "_blank" else "_self"
}
