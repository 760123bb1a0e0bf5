/*
 * Checks a saved payment link and rebuilds it into a fixed form body for posting to the quickpay
 * confirm endpoint. isEntry accepts the link only by its scheme, host, port, user info and path.
 * fromSavedUrl then parses the query into an ordered map, checks receiver, sum and label, and
 * encodes a fixed set of fields. The result holds the endpoint, the encoded body and the sum
 * string as it came in.
 */
package com.alrivio.vpn

import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.net.URLEncoder

data class YooMoneyCheckout(
    val endpoint: String,
    val body: String,
    val amount: String,
) {
    companion object {
        const val ENDPOINT = "https://yoomoney.ru/quickpay/confirm"

        /**
         * A URI that fails to parse is caught by runCatching and yields false. Port -1 means no
         * explicit port, so both the default port and an explicit 443 pass.
         */
        fun isEntry(value: String): Boolean = runCatching {
            val uri = URI(value)
            uri.scheme == "https" &&
                uri.host == "yoomoney.ru" &&
                uri.port in setOf(-1, 443) &&
                uri.userInfo == null &&
                uri.path in setOf("/quickpay/confirm.xml", "/quickpay/confirm")
        }.getOrDefault(false)

        @Throws(UnsupportedEncodingException::class, URISyntaxException::class)
        fun fromSavedUrl(value: String): YooMoneyCheckout {
            require(isEntry(value)) { "Недопустимая платёжная ссылка" }
            val uri = URI(value)
            val parameters = linkedMapOf<String, String>()
            // rawQuery is null when the link has no query, so orEmpty leaves the map empty and the
            // checks below then fail.
            uri.rawQuery.orEmpty().split(*charArrayOf()).filter(String::isNotEmpty).forEach { pair ->
                val keyValue = pair.split(*charArrayOf(), limit = 2)
                val key = URLDecoder.decode(keyValue[0], "UTF-8")
                // Duplicate keys are rejected instead of letting a later value overwrite an
                // earlier one.
                require(key !in parameters) { "Параметры оплаты повторяются" }
                // A pair with no value part is stored as an empty string.
                parameters[key] = URLDecoder.decode(keyValue.getOrElse(1) { "" }, "UTF-8")
            }

            val receiver = parameters["receiver"].orEmpty()
            val sum = parameters["sum"].orEmpty()
            val label = parameters["label"].orEmpty()
            require(receiver.matches(Regex("")) ) { "Не указан получатель оплаты" }
            require(
                sum.matches(Regex("")) &&
                    BigDecimal(sum) > BigDecimal.ZERO &&
                    BigDecimal(sum) <= BigDecimal("")
            ) { "Некорректная сумма оплаты" }
            require(label.matches(Regex(""))) { "Не указан номер заказа" }

            // Unknown payment types are dropped and sent as an empty value
            val paymentType = parameters["paymentType"]
                ?.takeIf { it in setOf("", "") }
                .orEmpty()
            // linkedMapOf keeps insertion order, so the body always lists the fields in this
            // order. Only receiver, paymentType, sum and label come from the link.
            val form = linkedMapOf(
                "receiver" to receiver,
                "quickpay-form" to "button",
                "paymentType" to paymentType,
                "sum" to sum,
                "label" to label,
                "successURL" to "https://vpn-shop.example/payment/android-return",
            )
            // Each key and value is form-encoded as UTF-8, and the pairs are joined with "&".
            val body = form.entries.joinToString("&") { (key, fieldValue) ->
                URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(fieldValue, "UTF-8")
            }
            return YooMoneyCheckout(ENDPOINT, body, sum)
        }
    }
}
