/*
 * Stand-in for the barcode overlay graphic of the mobile-vision barcode reader library (not
 * served by any registry here); the app only names the type.
 */
package com.google.android.gms.samples.vision.barcodereader

class BarcodeGraphic
