/*
 * Edits a user and a host as user@host in two text boxes above an error area, and validates the
 * pair itself. A box counts as visited after it loses focus or when a non-empty value is loaded,
 * and a blank box is not flagged until then. apply can first check that the host resolves. It then
 * asks NameData whether jobs may run as that user, on that host, or both, and adds a help link
 * when permission is refused.
 */
package com.melrelix.web.component

import com.melrelix.core.Configs
import com.melrelix.core.NetUtils
import com.melrelix.web.data.NameData
import com.melrelix.web.data.UserHostBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.PageUtils
import com.melrelix.web.util.access
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.textfield.TextFieldVariant
import com.vaadin.flow.data.binder.Binder
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import com.vaadin.flow.data.value.ValueChangeMode
import java.net.InetAddress
import java.net.UnknownHostException

class UserHostField(var data: NameData? = null) :
    BaseField<UserHostBean>(UserHostBean()) {
    init {
        element.classList.add("bc-user-host")
    }

    private val binder = Binder(UserHostBean::class.java)

    /**
     * apply negates this into Entry.isNew, so a blank user box is flagged only once this is true.
     */
    private var userFieldVisited = false
    private val userField = TextField().apply {
        placeholder = Intl.format("user")
        valueChangeMode = ValueChangeMode.EAGER
        addThemeVariants(TextFieldVariant.LUMO_ALIGN_RIGHT)
        addClassName("bc-user-host-user")
        // When focus leaves the box, it is marked visited and validation is turned back on before
        // the value is recomputed. From then on, blank-field errors can show.
        addBlurListener {
            userFieldVisited = true
            validatorActive = true
            updateValue()
        }
        binder.forField(this).bind("user")
    }
    private var hostFieldVisited = false
    private val hostField = TextField().apply {
        placeholder = Intl.format("host")
        valueChangeMode = ValueChangeMode.EAGER
        style["flex"] = "1"
        addClassName("bc-user-host-host")
        addBlurListener {
            hostFieldVisited = true
            validatorActive = true
            updateValue()
        }
        binder.forField(this).bind("host")
    }
    private val content = Div()
    private val error = ErrorField()
    var validatorActive = true
        set(value) {
            field = value
            // Switching validation off also clears both invalid markers. Switching it on leaves
            // them as they are until the next apply.
            if (!value) {
                userField.isInvalid = false
                hostField.isInvalid = false
            }
        }

    init {
        content.add(userField)
        val separator = Span()
        separator.addClassName("bc-separator")
        separator.add("@")
        content.add(separator)
        content.add(hostField)

        add(content)
        add(error)
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        access {
            userField.isReadOnly = readOnly
            hostField.isReadOnly = readOnly
        }
    }

    override fun apply(value: UserHostBean?, context: ValueContext?): ValidationResult {
        // While validation is inactive, every value passes and no markers or messages change.
        if (!validatorActive) return ValidationResult.ok()

        var errorMessage = ""
        var aclError = false

        val user = Entry(value?.user ?: "", !userFieldVisited)
        val host = Entry(value?.host ?: "", !hostFieldVisited)
        value?.let {
            data?.let { data ->
                if (Configs.get(Configs.CONFIG_CHECK_HOSTS_EXIST) as Boolean
                    && !host.isBlank && !NetUtils.isEchoHost(host.value)
                ) {
                    try {
                        // 校验主机是否存在
                        InetAddress.getByName(host.value)
                    } catch (e: UnknownHostException) {
                        // getByName throws UnknownHostException when the name cannot be resolved,
                        // and only then is the host flagged.
                        host.isError = true
                        errorMessage = Intl.format("Unknown host %1\$s", host.value)
                    }
                }
                // Permission checks run only when the lookup set no message and the field is
                // editable. With both user and host, canExecuteAs gets both. With only a user,
                // canExecuteAs gets the user. With only a host, canExecuteOn gets the host.
                if (errorMessage.isBlank() && !isReadOnly) {
                    // 校验主机是否有配置权限
                    if (!user.isBlank) {
                        if (!host.isBlank) {
                            if (!data.canExecuteAs(user.value, host.value)) {
                                user.isError = true
                                host.isError = true
                                errorMessage =
                                    Intl.format("Insufficient permissions to execute jobs as %1\$s on %2\$s", user.value, host.value)
                                aclError = true
                            }
                        } else if (!data.canExecuteAs(user.value)) {
                            user.isError = true
                            errorMessage = Intl.format("Insufficient permissions to execute jobs as %1\$s", user.value)
                            aclError = true
                        }
                    } else if (!host.isBlank && !data.canExecuteOn(host.value)) {
                        host.isError = true
                        errorMessage = Intl.format("Insufficient permissions to execute jobs on %1\$s", host.value)
                        aclError = true
                    }
                }
            }

            // Markers are set only when a value was passed, so a null value leaves both boxes as
            // they were.
            access {
                userField.isInvalid = user.isInvalid
                hostField.isInvalid = host.isInvalid
            }
        }
        // 设置错误消息
        error.setMessage(errorMessage)
        // Only permission failures get the help link. Any other outcome clears the hint.
        if (aclError) {
            // 设置帮助文档
            val docsUrl = "/docs/commands/host/acl.html"
            error.setHint(
                Intl.format(
                    "For help, see <a href=\"%1\$s\" target=\"%2\$s\">%3\$s</a>",
                    PageUtils.getEffectivePath(docsUrl),
                    PageUtils.getTarget(docsUrl),
                    "host acl overview"
                )
            )
        } else {
            error.setHint()
        }

        // For example, a visited blank user box with host h gives an error result even though
        // errorMessage stays empty.
        return if (user.isInvalid || host.isInvalid) ValidationResult.error("") else ValidationResult.ok()
    }

    override fun setPresentationValue(value: UserHostBean?) {
        userField.value = value?.user
        hostField.value = value?.host

        // This is true when the value is null or empty, and then both boxes are reset to unvisited
        // and unmarked, so a cleared form shows no blank errors. A loaded non-empty value counts
        // as visited, so a blank part in it is flagged at once.
        if(value?.isEmpty() != false) {
            userField.isInvalid = false
            userFieldVisited = false
            hostField.isInvalid = false
            hostFieldVisited = false
        } else {
            userFieldVisited = true
            hostFieldVisited = true
        }
    }

    override fun isEmpty(): Boolean = UserHostBean(userField.value, hostField.value).isEmpty()

    override fun generateModelValue(): UserHostBean {
        val value = UserHostBean(userField.value, hostField.value)
        // When both boxes are empty, apply runs here so the markers and the error area follow the
        // cleared state. Its result is discarded.
        if (value.isEmpty()) {
            apply(value, ValueContext(this))
        }
        return value
    }

    /**
     * isInvalid is true for an explicit error or for a blank value after a visit. A blank value
     * with isNew true is valid, and a blank value with isNew false is not.
     */
    data class Entry(val value: String, val isNew: Boolean, var isBlank: Boolean = value.isBlank(), var isError: Boolean = false) {
        val isInvalid: Boolean
            get() = isError || (isBlank && !isNew)
    }
}
