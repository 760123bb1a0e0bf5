package com.alrivio.vpn

import kotlinx.coroutines.CompletableDeferred

/**
 * Cancelling the caller stops this wait but leaves the deferred uncompleted.
 */
private suspend fun awaitWaiting(waiting: CompletableDeferred<Boolean>) = waiting.await()
