/*
 * Acts as a configuration screen with no UI. On creation it checks the caller through
 * AutomationPluginSecurity.isTrustedConfigCaller and cancels when that fails; otherwise it
 * immediately hands MacroDroidToggleHelper an input carrying the token from getOrCreateToken.
 */
package com.alrivio.vpn

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput

class MacroDroidToggleActivity : Activity(), TaskerPluginConfig<AutomationTokenInput> {
    override val context: Context get() = applicationContext
    private val taskerHelper by lazy { MacroDroidToggleHelper(this) }

    /**
     * A previously saved input is never read back, because inputForTasker builds a fresh input
     * from the stored token on every save.
     */
    override fun assignFromInput(input: TaskerInput<AutomationTokenInput>) = Unit

    override val inputForTasker: TaskerInput<AutomationTokenInput>
        get() = TaskerInput(AutomationTokenInput().also { it.token = AutomationPluginSecurity.getOrCreateToken(applicationContext) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AutomationPluginSecurity.isTrustedConfigCaller(this)) {
            setResult(RESULT_CANCELED)
            finish()
            // Returning here keeps finishForTasker from running after the activity has been
            // cancelled.
            return
        }
        taskerHelper.finishForTasker()
    }
}
