package com.alrivio.vpn

import com.joaomgcd.taskerpluginlibrary.input.TaskerInputField
import com.joaomgcd.taskerpluginlibrary.input.TaskerInputRoot

/** The plug-in input: only the app token, set by the config activity. */
@TaskerInputRoot
class AutomationTokenInput {
    @field:TaskerInputField("token")
    var token: String = ""
}
