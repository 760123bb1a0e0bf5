/*
 * Tells the plugin library which input type to store and which runner, MacroDroidToggleRunner,
 * executes the configured action.
 */
package com.alrivio.vpn

import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfig
import com.joaomgcd.taskerpluginlibrary.config.TaskerPluginConfigHelperNoOutput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput

class MacroDroidToggleHelper(
    private val pluginConfig: TaskerPluginConfig<AutomationTokenInput>
) : TaskerPluginConfigHelperNoOutput<AutomationTokenInput, MacroDroidToggleRunner>(pluginConfig) {
    override val inputClass = AutomationTokenInput::class.java
    override val runnerClass = MacroDroidToggleRunner::class.java

    override fun addToStringBlurb(
        input: TaskerInput<AutomationTokenInput>,
        blurbBuilder: StringBuilder
    ) {
        // The input is not used, so the blurb is the same fixed resource string for every
        // configuration and never shows the token.
        blurbBuilder.append(pluginConfig.context.getString(R.string.macrodroid_blurb_toggle))
    }
}
