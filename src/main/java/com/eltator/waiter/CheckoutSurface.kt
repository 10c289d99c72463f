/*
 * Places CheckoutContent inside an elevated Surface padded clear of the navigation bar, passing
 * all five values through unchanged. Because showCart and cart are the caller's MutableState,
 * changes made inside reach the caller.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CheckoutSurface(
    private val checkoutRequested: Boolean,
    private val cartQuantity: Int,
    private val cartTotal: Double,
    private val showCart: MutableState<Boolean>,
    private val cart: MutableState<List<CartLine>>,
) {
    @Composable operator fun invoke() {
        Surface(modifier = Modifier.navigationBarsPadding(), shadowElevation = 10.dp) {
            CheckoutContent(checkoutRequested, cartQuantity, cartTotal, showCart, cart)()
        }
    }
}
