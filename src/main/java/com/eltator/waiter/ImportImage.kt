/*
 * Asks the API to import an image from a URL for the current shop.
 */
package com.eltator.waiter

suspend fun importImage(vm: WaiterViewModel, ui: UiState, url: String) = vm.api.importImage(ui.shop, url)
