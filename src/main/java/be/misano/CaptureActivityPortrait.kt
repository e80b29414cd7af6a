package be.misano

import com.journeyapps.barcodescanner.CaptureActivity

/***
 * CaptureActivityPortrait is used to scan a QR code.
 *
 */
class CaptureActivityPortrait : CaptureActivity()
