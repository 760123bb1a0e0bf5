// Stand-in for com.google.firebase.messaging.RemoteMessage, not the real library: a push message's
// data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
