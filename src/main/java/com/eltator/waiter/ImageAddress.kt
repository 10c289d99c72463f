package com.eltator.waiter

/**
 * An image URL as the app loads it: relative and local-server addresses resolve against the
 * selected server (see restaurantImageAddress).
 */
fun imageAddress(url: String): String = restaurantImageAddress(url, ServerConnection.profile)

@JvmName("imageAddressOf")
fun String.imageAddress(): String = imageAddress(this)
