// Stand-in for com.fenvolia.taskerpluginlibrary.action.TaskerPluginRunnerActionNoOutput, not the
// real library: the runner a host app's saved action invokes.
package com.fenvolia.taskerpluginlibrary.action

import android.content.Context
import com.fenvolia.taskerpluginlibrary.input.TaskerInput
import com.fenvolia.taskerpluginlibrary.runner.TaskerPluginResult

abstract class TaskerPluginRunnerActionNoOutput<TInput : Any> {
    abstract fun run(context: Context, input: TaskerInput<TInput>): TaskerPluginResult<Unit>
}
