package com.eltator.waiter

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * Encodes the server connection payload as a square QR bitmap for other stations to scan.
 */
fun serverConnectionQrBitmap(payload: String): Bitmap =
    BarcodeEncoder().encodeBitmap(payload, BarcodeFormat.QR_CODE, 512, 512)
