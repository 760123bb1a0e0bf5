/*
 * Handles the plugin's disconnect action. A request whose input fails
 * AutomationPluginSecurity.isValid is rejected with a SecurityException. Otherwise the action
 * reads the shared VpnStatus state, logs, and stops AutoVlessVpnService, then reports success
 * either way.
 */
package com.alrivio.vpn

import android.content.Context
import com.joaomgcd.taskerpluginlibrary.action.TaskerPluginRunnerActionNoOutput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResult
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultSucess

class MacroDroidDisconnectRunner : TaskerPluginRunnerActionNoOutput<AutomationTokenInput>() {
    override fun run(context: Context, input: TaskerInput<AutomationTokenInput>): TaskerPluginResult<Unit> {
        if (!AutomationPluginSecurity.isValid(context, input.regular)) {
            throw SecurityException("Unauthorized automation request")
        }
        val connectivityState = VpnStatus.state.value
        // Only DISCONNECTED and ERROR count as idle, so CONNECTED and CONNECTING both lead to a
        // stop, and a disconnect sent while already idle does nothing but still succeeds.
        if (connectivityState != VpnConnectionState.DISCONNECTED && connectivityState != VpnConnectionState.ERROR) {
            DiagnosticLogStore.append(context, context.getString(R.string.macrodroid_log_disconnect))
            AutoVlessVpnService.stop(context)
        }
        return TaskerPluginResultSucess()
    }
}
