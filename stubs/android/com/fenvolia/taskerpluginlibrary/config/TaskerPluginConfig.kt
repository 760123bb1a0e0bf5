// Stand-in for com.fenvolia.taskerpluginlibrary.config (config interface and helper), not the real
// library: only the members this app calls. finishForTasker hands the host app the saved action as
// the config activity's result.
package com.fenvolia.taskerpluginlibrary.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenvolia.taskerpluginlibrary.action.TaskerPluginRunnerActionNoOutput
import com.fenvolia.taskerpluginlibrary.input.TaskerInput
import java.lang.reflect.Modifier

interface TaskerPluginConfig<TInput : Any> {
    val context: Context
    fun assignFromInput(input: TaskerInput<TInput>)
    fun getInputForTasker(): TaskerInput<TInput>
}

abstract class TaskerPluginConfigHelperNoOutput<TInput : Any, TRunner : TaskerPluginRunnerActionNoOutput<TInput>>(val config: TaskerPluginConfig<TInput>) {
    abstract val inputClass: Class<TInput>
    abstract val runnerClass: Class<TRunner>

    open fun addToStringBlurb(input: TaskerInput<TInput>, blurbBuilder: StringBuilder) = Unit

    fun finishForTasker() {
        val input = config.getInputForTasker()
        val fields = Bundle()
        for (field in inputClass.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            when (val value = field.get(input.regular)) {
                is String -> fields.putString(field.name, value)
                is Boolean -> fields.putBoolean(field.name, value)
                is Int -> fields.putInt(field.name, value)
            }
        }
        val blurb = StringBuilder().also { addToStringBlurb(input, it) }.toString()
        val result = Intent()
            .putExtra(EXTRA_BUNDLE, fields.apply { putString(EXTRA_RUNNER_CLASS, runnerClass.name) })
            .putExtra(EXTRA_STRING_BLURB, blurb)
        val activity = config as? Activity ?: return
        activity.setResult(Activity.RESULT_OK, result)
        activity.finish()
    }

    companion object {
        const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
        const val EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"
        const val EXTRA_RUNNER_CLASS = "net.dinglisch.android.tasker.RUNNER_CLASS"
    }
}
