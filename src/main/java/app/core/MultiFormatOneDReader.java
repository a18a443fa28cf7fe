/*
 * Composite one-dimensional barcode reader that chooses its sub-readers from decode hints and
 * tries them in order. It builds the reader list once in the constructor. decodeRow returns the
 * first success, and reset forwards to every sub-reader.
 */
package app.core;

import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.NotFoundException;
import com.google.zxing.oned.rss.expanded.RSSExpandedReader;
import com.google.zxing.oned.rss.RSS14Reader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.MultiFormatUPCEANReader;
import com.google.zxing.oned.OneDReader;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class MultiFormatOneDReader extends OneDReader {
    public static final OneDReader[] EMPTY_ARRAY = new OneDReader[0];
    public final OneDReader[] readers;

    public MultiFormatOneDReader(Map<DecodeHintType, ?> map) {
        Collection collection = map == null ? null : (Collection) map.get(DecodeHintType.POSSIBLE_FORMATS);
        // True when the hint is present with any non-null value, even Boolean.FALSE.
        boolean useCode39CheckDigit = (map == null || map.get(DecodeHintType.ASSUME_CODE_39_CHECK_DIGIT) == null) ? false : true;
        Collection<OneDReader> arrayList = new ArrayList();
        if (collection != null) {
            // All four UPC/EAN formats share one MultiFormatUPCEANReader, so the reader is added
            // once.
            if (collection.contains(BarcodeFormat.EAN_13) || collection.contains(BarcodeFormat.UPC_A) || collection.contains(BarcodeFormat.EAN_8) || collection.contains(BarcodeFormat.UPC_E)) {
                arrayList.add(new MultiFormatUPCEANReader(map));
            }
            if (collection.contains(BarcodeFormat.CODE_39)) {
                arrayList.add(new Code39Reader(useCode39CheckDigit));
            }
            if (collection.contains(BarcodeFormat.CODE_93)) {
                arrayList.add(new Code93Reader());
            }
            if (collection.contains(BarcodeFormat.CODE_128)) {
                arrayList.add(new Code128Reader());
            }
            if (collection.contains(BarcodeFormat.ITF)) {
                arrayList.add(new ITFReader());
            }
            if (collection.contains(BarcodeFormat.CODABAR)) {
                arrayList.add(new CodaBarReader());
            }
            if (collection.contains(BarcodeFormat.RSS_14)) {
                arrayList.add(new RSS14Reader());
            }
            if (collection.contains(BarcodeFormat.RSS_EXPANDED)) {
                arrayList.add(new RSSExpandedReader());
            }
        }
        // Used when the hint is absent or names no one-dimensional format. For example,
        // POSSIBLE_FORMATS = {QR_CODE} leaves the list empty and falls back to all eight readers.
        // Code39Reader then uses its default constructor.
        if (arrayList.isEmpty()) {
            arrayList.add(new MultiFormatUPCEANReader(map));
            arrayList.add(new Code39Reader());
            arrayList.add(new CodaBarReader());
            arrayList.add(new Code93Reader());
            arrayList.add(new Code128Reader());
            arrayList.add(new ITFReader());
            arrayList.add(new RSS14Reader());
            arrayList.add(new RSSExpandedReader());
        }
        this.readers = (OneDReader[]) arrayList.toArray(EMPTY_ARRAY);
    }

    @Override
    public Result decodeRow(int i, com.google.zxing.common.BitArray bitArray, Map<DecodeHintType, ?> map) throws NotFoundException {
        for (OneDReader reader : this.readers) {
            try {
                // A ReaderException moves on to the next reader. The NotFoundException below is
                // thrown only after every reader fails.
                return reader.decodeRow(i, bitArray, map);
            } catch (ReaderException e) {
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    @Override
    public void reset() {
        for (OneDReader reader : this.readers) {
            reader.reset();
        }
    }
}
