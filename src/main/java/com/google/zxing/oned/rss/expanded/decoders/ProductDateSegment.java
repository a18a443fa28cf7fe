/*
 * Decodes a fixed 84-bit expanded barcode payload into text: a compressed GTIN read from bit 8, a
 * 20-bit weight from bit 48 and a 16-bit date from bit 68, appended in that order. The caption
 * passed in becomes the weight's bracket prefix, and application becomes the date's bracketed id.
 */
package com.google.zxing.oned.rss.expanded.decoders;

import com.google.zxing.NotFoundException;

public final class ProductDateSegment extends AI01weightDecoder {
    public final String applicationId;
    public final String prefix;

    public ProductDateSegment(com.google.zxing.common.BitArray informationHolder, String caption, String application) {
        super(informationHolder);
        this.applicationId = application;
        this.prefix = caption;
    }

    // Appends "(id)" and the date as two-digit year, month and day; a code of 38400 appends nothing.
    public final void appendDate(StringBuilder buf, int offset) {
        int dateCode = getGeneralDecoder().extractNumericValueFromBitArray(offset, 16);
        if (dateCode == 38400) {
            return;
        }
        buf.append('(');
        buf.append(this.applicationId);
        buf.append(')');
        // For example, dateCode 4205 gives day 13 (4205 % 32), remaining 131, month 131 % 12 + 1 =
        // 12 and year 131 / 12 = 10, so "101213" is appended.
        int day = dateCode % 32;
        int remaining = dateCode / 32;
        int month = (remaining % 12) + 1;
        int year = remaining / 12;
        if (year / 10 == 0) {
            buf.append('0');
        }
        buf.append(year);
        if (month / 10 == 0) {
            buf.append('0');
        }
        buf.append(month);
        if (day / 10 == 0) {
            buf.append('0');
        }
        buf.append(day);
    }

    @Override
    public void addWeightCode(StringBuilder buf, int currentValue) {
        buf.append('(');
        buf.append(this.prefix);
        // For example, 312345 appends "(" + prefix + "3)". checkWeight returns the other part,
        // 12345.
        buf.append(currentValue / 100000);
        buf.append(')');
    }

    @Override
    public String parseInformation() throws NotFoundException {
        // Any other length is rejected before decoding, since the fixed offsets below assume
        // exactly 84 bits.
        if (getInformation().getSize() != 84) {
            throw NotFoundException.getNotFoundInstance();
        }
        StringBuilder buf = new StringBuilder();
        encodeCompressedGtin(buf, 8);
        encodeCompressedWeight(buf, 48, 20);
        appendDate(buf, 68);
        return buf.toString();
    }

    @Override
    public int checkWeight(int diff) {
        // For non-negative input the result ranges from 0 to 99999.
        return diff % 100000;
    }
}
