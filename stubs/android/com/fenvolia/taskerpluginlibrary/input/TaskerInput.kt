// Stand-in for com.fenvolia.taskerpluginlibrary.input.TaskerInput, not the real library: the
// plug-in action's input object.
package com.fenvolia.taskerpluginlibrary.input

class TaskerInput<TInput>(val regular: TInput)
