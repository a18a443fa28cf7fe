/*
 * Decodes a barcode image by trying a list of format readers in turn and returning the first
 * success. setHints builds that list from the POSSIBLE_FORMATS and TRY_HARDER hints. Both decode
 * methods rebuild the list on each call. decodeWithState reuses an existing list and builds the
 * default one only when none exists. decodeInternal ignores each reader's failure and throws
 * NotFoundException when no reader succeeds.
 */
package app.core;

import com.google.zxing.maxicode.MaxiCodeReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.ReaderException;
import com.google.zxing.NotFoundException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.Reader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class MultiFormatReader implements Reader {
    public static final Reader[] EMPTY_ARRAY = new Reader[0];
    /**
     * Kept so decodeInternal passes the same hints to every reader.
     */
    public Map<DecodeHintType, ?> hints;
    public Reader[] readers;

    @Override // com.google.zxing.Reader
    public Result decode(BinaryBitmap bitmapSource) throws NotFoundException {
        // With no hints, setHints builds the full default reader list.
        setHints(null);
        return decodeInternal(bitmapSource);
    }

    @Override // com.google.zxing.Reader
    public Result decode(BinaryBitmap bitmapSource, Map<DecodeHintType, ?> map) throws NotFoundException {
        setHints(map);
        return decodeInternal(bitmapSource);
    }

    public final Result decodeInternal(BinaryBitmap bitmapSource) throws NotFoundException {
        Reader[] barcodeReaderArr = this.readers;
        if (barcodeReaderArr != null) {
            for (Reader barcodeReader : barcodeReaderArr) {
                try {
                    // The first reader that returns wins; a ReaderException from one reader is
                    // ignored and the next reader is tried.
                    return barcodeReader.decode(bitmapSource, this.hints);
                } catch (ReaderException unused) {
                }
            }
        }
        // Also reached when readers is null or empty.
        throw NotFoundException.getNotFoundInstance();
    }

    @Override // com.google.zxing.Reader
    public void reset() {
        Reader[] barcodeReaderArr = this.readers;
        if (barcodeReaderArr != null) {
            for (Reader barcodeReader : barcodeReaderArr) {
                barcodeReader.reset();
            }
        }
    }

    public Result decodeWithState(BinaryBitmap bitmapSource) throws NotFoundException {
        // Only the first call builds readers; later calls keep the list and hints set earlier.
        if (this.readers == null) {
            setHints(null);
        }
        return decodeInternal(bitmapSource);
    }

    public void setHints(Map<DecodeHintType, ?> map) {
        boolean hasOneDFormat;
        Collection collection;
        this.hints = map;
        // The key's presence alone turns on TRY_HARDER; its value is not read.
        boolean tryHarder = map != null && map.containsKey(DecodeHintType.TRY_HARDER);
        if (map == null) {
            collection = null;
        } else {
            collection = (Collection) map.get(DecodeHintType.POSSIBLE_FORMATS);
        }
        ArrayList arrayList = new ArrayList();
        if (collection != null) {
            // True when any of the listed one-dimensional formats is requested.
            hasOneDFormat = collection.contains(BarcodeFormat.UPC_A) || collection.contains(BarcodeFormat.UPC_E) || collection.contains(BarcodeFormat.EAN_13) || collection.contains(BarcodeFormat.EAN_8) || collection.contains(BarcodeFormat.CODABAR) || collection.contains(BarcodeFormat.CODE_39) || collection.contains(BarcodeFormat.CODE_93) || collection.contains(BarcodeFormat.CODE_128) || collection.contains(BarcodeFormat.ITF) || collection.contains(BarcodeFormat.RSS_14) || collection.contains(BarcodeFormat.RSS_EXPANDED);
            // Without TRY_HARDER the 1D reader goes first; with it, the 1D reader is added last,
            // so the 2D readers see the image first.
            if (hasOneDFormat && !tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
            if (collection.contains(BarcodeFormat.QR_CODE)) {
                arrayList.add(new QRCodeReader());
            }
            if (collection.contains(BarcodeFormat.DATA_MATRIX)) {
                arrayList.add(new DataMatrixReader());
            }
            if (collection.contains(BarcodeFormat.AZTEC)) {
                arrayList.add(new AztecReader());
            }
            if (collection.contains(BarcodeFormat.PDF_417)) {
                arrayList.add(new PDF417Reader());
            }
            if (collection.contains(BarcodeFormat.MAXICODE)) {
                arrayList.add(new MaxiCodeReader());
            }
            if (hasOneDFormat && tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
        }
        // The list is also empty when POSSIBLE_FORMATS names none of the formats handled here, and
        // then every reader is used. Example: hints holding only TRY_HARDER give QR, Data Matrix,
        // Aztec, PDF417, MaxiCode, and then the 1D reader.
        if (arrayList.isEmpty()) {
            if (!tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
            arrayList.add(new QRCodeReader());
            arrayList.add(new DataMatrixReader());
            arrayList.add(new AztecReader());
            arrayList.add(new PDF417Reader());
            arrayList.add(new MaxiCodeReader());
            if (tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
        }
        // EMPTY_ARRAY only fixes the element type; toArray allocates an array of the right length.
        this.readers = (Reader[]) arrayList.toArray(EMPTY_ARRAY);
    }
}
