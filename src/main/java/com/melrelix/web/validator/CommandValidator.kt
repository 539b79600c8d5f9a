package com.melrelix.web.validator

import com.melrelix.web.util.Intl

/**
 * A blank command is an error while active.
 */
class CommandValidator : RequiredValidator(Intl.format("Command required"))
