package app.core;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class MultiFormatReader implements BarcodeReader {
    public static final BarcodeReader[] EMPTY_ARRAY = new BarcodeReader[0];
    public Map<DecodeHintType, ?> hints;
    public BarcodeReader[] readers;

    @Override // app.core.BarcodeReader
    public DecodeResult decode(BitmapSource bitmapSource) throws NotFoundFactory {
        setHints(null);
        return decodeInternal(bitmapSource);
    }

    @Override // app.core.BarcodeReader
    public DecodeResult decodeWithHints(BitmapSource bitmapSource, Map<DecodeHintType, ?> map) throws NotFoundFactory {
        setHints(map);
        return decodeInternal(bitmapSource);
    }

    public final DecodeResult decodeInternal(BitmapSource bitmapSource) throws NotFoundFactory {
        BarcodeReader[] barcodeReaderArr = this.readers;
        if (barcodeReaderArr != null) {
            for (BarcodeReader barcodeReader : barcodeReaderArr) {
                try {
                    return barcodeReader.decodeWithHints(bitmapSource, this.hints);
                } catch (SilentException unused) {
                }
            }
        }
        throw NotFoundFactory.getInstance();
    }

    @Override // app.core.BarcodeReader
    public void reset() {
        BarcodeReader[] barcodeReaderArr = this.readers;
        if (barcodeReaderArr != null) {
            for (BarcodeReader barcodeReader : barcodeReaderArr) {
                barcodeReader.reset();
            }
        }
    }

    public DecodeResult decodeWithState(BitmapSource bitmapSource) throws NotFoundFactory {
        if (this.readers == null) {
            setHints(null);
        }
        return decodeInternal(bitmapSource);
    }

    public void setHints(Map<DecodeHintType, ?> map) {
        boolean hasOneDFormat;
        Collection collection;
        this.hints = map;
        boolean tryHarder = map != null && map.containsKey(DecodeHintType.TRY_HARDER);
        if (map == null) {
            collection = null;
        } else {
            collection = (Collection) map.get(DecodeHintType.POSSIBLE_FORMATS);
        }
        ArrayList arrayList = new ArrayList();
        if (collection != null) {
            hasOneDFormat = collection.contains(BarcodeFormat.UPC_A) || collection.contains(BarcodeFormat.UPC_E) || collection.contains(BarcodeFormat.EAN_13) || collection.contains(BarcodeFormat.EAN_8) || collection.contains(BarcodeFormat.CODABAR) || collection.contains(BarcodeFormat.CODE_39) || collection.contains(BarcodeFormat.CODE_93) || collection.contains(BarcodeFormat.CODE_128) || collection.contains(BarcodeFormat.ITF) || collection.contains(BarcodeFormat.RSS_14) || collection.contains(BarcodeFormat.RSS_EXPANDED);
            if (hasOneDFormat && !tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
            if (collection.contains(BarcodeFormat.QR_CODE)) {
                arrayList.add(new QrCodeDecoder());
            }
            if (collection.contains(BarcodeFormat.DATA_MATRIX)) {
                arrayList.add(new DataMatrixDecoder());
            }
            if (collection.contains(BarcodeFormat.AZTEC)) {
                arrayList.add(new AztecDecoder());
            }
            if (collection.contains(BarcodeFormat.PDF_417)) {
                arrayList.add(new Pdf417Decoder());
            }
            if (collection.contains(BarcodeFormat.MAXICODE)) {
                arrayList.add(new MaxiCodeDecoder());
            }
            if (hasOneDFormat && tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
        }
        if (arrayList.isEmpty()) {
            if (!tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
            arrayList.add(new QrCodeDecoder());
            arrayList.add(new DataMatrixDecoder());
            arrayList.add(new AztecDecoder());
            arrayList.add(new Pdf417Decoder());
            arrayList.add(new MaxiCodeDecoder());
            if (tryHarder) {
                arrayList.add(new MultiFormatOneDReader(map));
            }
        }
        this.readers = (BarcodeReader[]) arrayList.toArray(EMPTY_ARRAY);
    }
}
