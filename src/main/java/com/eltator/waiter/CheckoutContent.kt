package com.eltator.waiter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The cart button of the order screen's bottom bar. Hidden while checkout is requested, disabled
 * while the cart is empty; a tap opens the cart.
 */
internal class CheckoutContent(
    private val checkoutRequested: Boolean,
    private val cartQuantity: Int,
    private val cartTotal: Double,
    private val showCart: MutableState<Boolean>,
    private val cart: MutableState<List<CartLine>>,
) {
    @Composable operator fun invoke() {
        if (!checkoutRequested) {
            Button(
                enabled = cartQuantity > 0,
                onClick = { showCart.value = true },
                modifier = Modifier.fillMaxWidth().padding(8.dp),
            ) {
                Text(stringResource(R.string.order_cart, cartQuantity, "%,.0f".format(cartTotal)))
            }
        }
    }
}
