/*
 * Toggles the VPN from an automation action. After the token check, the state read once from
 * VpnStatus picks the branch: CONNECTED or CONNECTING stops the service, while DISCONNECTED or
 * ERROR builds a config for the selected connection and starts it. On the connect path, every
 * check runs before anything is logged or started.
 */
package com.alrivio.vpn

import android.content.Context
import android.net.VpnService
import com.joaomgcd.taskerpluginlibrary.action.TaskerPluginRunnerActionNoOutput
import com.joaomgcd.taskerpluginlibrary.input.TaskerInput
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResult
import com.joaomgcd.taskerpluginlibrary.runner.TaskerPluginResultSucess

class MacroDroidToggleRunner : TaskerPluginRunnerActionNoOutput<AutomationTokenInput>() {
    override fun run(context: Context, input: TaskerInput<AutomationTokenInput>): TaskerPluginResult<Unit> {
        if (!AutomationPluginSecurity.isValid(context, input.regular)) {
            throw SecurityException("Unauthorized automation request")
        }
        when (VpnStatus.state.value) {
            VpnConnectionState.CONNECTED, VpnConnectionState.CONNECTING -> {
                DiagnosticLogStore.append(context, context.getString(R.string.macrodroid_log_toggle_disconnect))
                AutoVlessVpnService.stop(context)
            }

            VpnConnectionState.DISCONNECTED, VpnConnectionState.ERROR -> {
                // A non-null result from VpnService.prepare means the VPN permission has not been
                // granted, so the action fails here instead of starting the service without
                // consent.
                if (VpnService.prepare(context) != null) {
                    throw IllegalStateException(
                        context.getString(R.string.macrodroid_vpn_permission_required)
                    )
                }
                val connection = ConnectionStore.selected(context)
                    ?: throw IllegalStateException(
                        context.getString(R.string.macrodroid_no_server_selected)
                    )
                // Parser and builder failures arrive as IllegalArgumentException. They are
                // rethrown as IllegalStateException with a message from localizedVpnMessage, and
                // the original error is kept as the cause.
                val profile = try {
                    ConnectionProfileParser.parse(connection.link)
                } catch (error: IllegalArgumentException) {
                    throw IllegalStateException(localizedVpnMessage(error, context), error)
                }
                val settings = RoutingSettingsStore.load(context)
                val configJson = try {
                    ConnectionConfigBuilder.build(
                        profile,
                        settings,
                        DiagnosticLogStore.isDetailedEnabled(context)
                    )
                } catch (error: IllegalArgumentException) {
                    throw IllegalStateException(localizedVpnMessage(error, context), error)
                }
                // The connect log entry is written only once a config exists, so it records real
                // start attempts only.
                DiagnosticLogStore.append(context, context.getString(R.string.macrodroid_log_toggle_connect))
                AutoVlessVpnService.start(context, configJson, connection.id)
            }
        }
        return TaskerPluginResultSucess()
    }
}
