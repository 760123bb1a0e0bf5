// Stand-in for com.fenvolia.taskerpluginlibrary.runner (plug-in results), not the real library:
// only the result types this app returns.
package com.fenvolia.taskerpluginlibrary.runner

open class TaskerPluginResult<TOutput>(val success: Boolean)

open class TaskerPluginResultSucess<TOutput>(val regular: TOutput? = null) : TaskerPluginResult<TOutput>(true)
