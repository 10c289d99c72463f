/*
 * Provides the content URIs under which exported receipts are shared.
 */
package com.eltator.waiter

import androidx.core.content.FileProvider

internal class LanPrintReceiptProvider : FileProvider()
