package com.eltator.waiter

/**
 * Sends the bytes with their file name for the current shop.
 */
suspend fun uploadImage(vm: WaiterViewModel, ui: UiState, bytes: ByteArray, name: String) =
    vm.api.uploadPreparedImage(ui.shop, PreparedImage(bytes, name))
