package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Stand-in for ZBar's net.sourceforge.zbar.ImageScanner, whose native library (libzbarjni) is
 * built for Android only and cannot load on a JVM. It hands the decoding of the Y800 frame to
 * zxing core: scanImage returns the number of codes found and getResults gives them.
 */
public class ImageScanner {
    SymbolSet results = new SymbolSet();

    /** The densities are ZBar's scan strides; zxing reads the whole frame, so they are ignored. */
    public void setConfig(int symbology, int config, int value) {
    }

    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                0, 0, image.width, image.height, false);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            results.symbols.add(new Symbol(result.getText()));
        } catch (NotFoundException e) {
            // no code in this frame
        }
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
