/*
 * Enumerates four authorization kinds: TELEGRAM, VK, YANDEX and TOKEN.
 */
package com.alrivio.vpn

enum class VihtAuthType { TELEGRAM, VK, YANDEX, TOKEN }
