package com.alrivio.vpn

import android.content.Context

suspend fun unregisterPush(context: Context) {
  // Unlike the other functions, this runs without holding AndroidSessionStore.mutex.
  FirebasePush.unregister(context)
}
