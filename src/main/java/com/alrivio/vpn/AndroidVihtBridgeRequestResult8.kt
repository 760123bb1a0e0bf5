package com.alrivio.vpn

import android.view.HapticFeedbackConstants

internal suspend fun AndroidVihtBridge.requestResult8(): Boolean {
    // False when the view did not perform the haptic feedback.
    return activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
}
