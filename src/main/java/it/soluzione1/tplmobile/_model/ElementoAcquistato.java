/*
 * Contract for purchased items that render a QR bitmap at a default or a given dimension.
 */
package it.soluzione1.tplmobile._model;

import android.graphics.Bitmap;

public interface ElementoAcquistato {
    Bitmap getQrCodeImage();
    Bitmap getQrCodeImage(int qrCodeDimension);
}
