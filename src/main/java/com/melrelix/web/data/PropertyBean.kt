package com.melrelix.web.data

import com.melrelix.core.Property

/**
 * A property row: [value] as edited and [default], the inherited property it overrides.
 */
data class PropertyBean(
    var value: Property = Property(),
    var default: Property? = null,
    var showDefaultSecret: Boolean = false
) {
    /** No override: the value equals the inherited one. */
    val isDefault get() = value == default
    val hasDefault get() = default != null
    val isNotDefault get() = hasDefault && !isDefault

    /** Puts a copy of the inherited property back. */
    fun reset() = apply { default?.also { value = Property(it) } }
}
