package com.eltator.waiter

/**
 * Sends the bytes with their MIME type for the current shop.
 */
suspend fun uploadImage(vm: WaiterViewModel, ui: UiState, bytes: ByteArray, mime: String) =
    vm.api.uploadPreparedImage(ui.shop, PreparedImage(bytes, mime))
