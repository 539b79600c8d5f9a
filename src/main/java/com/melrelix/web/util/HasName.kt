/*
 * Something that reports its name, null when unset, and can be given one.
 */
package com.melrelix.web.util

import com.melrelix.core.Name

interface HasName {
    fun getName(): Name?
    fun createName(name: Name)
}
