/*
 * Describes a fixed table of symbol versions and looks one up by symbol size. Each version has its
 * full dimensions, its data region dimensions and its error correction block layout. VERSIONS is
 * built once by buildVersions when the class loads; entries 1 to 24 are square and entries 25 to
 * 30 are not. Each constructor sums its ECBlocks into totalCodewords, so the total is never
 * recomputed later. getVersionForDimensions first rejects odd sizes, then scans VERSIONS in order
 * for an exact width and height match.
 */
package app.core;

/**
 * Symbol version with its dimensions, data region size and error correction blocks.
 */
public final class QrVersion {

    /**
     * Version n sits at index n - 1, and getVersionForDimensions walks the array in this order.
     */
    public static final QrVersion[] VERSIONS = buildVersions();

    public final int versionNumber;
    public final int dimensionWidth;
    public final int dimensionHeight;
    public final int dataWidth;
    public final int dataHeight;
    public final ECBlocks ecBlocks;
    /**
     * Data codewords plus error correction codewords over all blocks, fixed at construction.
     */
    public final int totalCodewords;

    public QrVersion(int versionNumber, int dimensionWidth, int dimensionHeight, int dataWidth, int dataHeight, ECBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.dimensionWidth = dimensionWidth;
        this.dimensionHeight = dimensionHeight;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.ecBlocks = ecBlocks;

        // Every block group shares the one ecCodewordsPerBlock value, so each group adds count
        // times its data codewords plus that value. Version 24, for example, gives 8 * (156 + 62)
        // + 2 * (155 + 62) = 1744 + 434 = 2178.
        int ecCodewords = ecBlocks.getEcCodewordsPerBlock();
        int total = 0;
        ECBlock[] ecbArray = ecBlocks.getBlocks();
        for (ECBlock ecBlock : ecbArray) {
            total += ecBlock.getCount() * (ecBlock.getDataCodewords() + ecCodewords);
        }
        this.totalCodewords = total;
    }

    public int getDimensionHeight() {
        return dimensionHeight;
    }

    public int getDimensionWidth() {
        return dimensionWidth;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public int getTotalCodewords() {
        return totalCodewords;
    }

    public int getDataWidth() {
        return dataWidth;
    }

    public int getDataHeight() {
        return dataHeight;
    }

    public ECBlocks getECBlocks() {
        return ecBlocks;
    }

    /**
     * Returns a new array on each call. The arguments are the version number, the symbol width and
     * height, and the data region width and height. They end with the EC codewords per block and
     * one or two (count, data codewords) groups; version 1 totals 1 * (3 + 5) = 8 codewords.
     */
    public static QrVersion[] buildVersions() {
        return new QrVersion[]{
                new QrVersion(1, 10, 10, 8, 8, new ECBlocks(5, new ECBlock(1, 3))),
                new QrVersion(2, 12, 12, 10, 10, new ECBlocks(7, new ECBlock(1, 5))),
                new QrVersion(3, 14, 14, 12, 12, new ECBlocks(10, new ECBlock(1, 8))),
                new QrVersion(4, 16, 16, 14, 14, new ECBlocks(12, new ECBlock(1, 12))),
                new QrVersion(5, 18, 18, 16, 16, new ECBlocks(14, new ECBlock(1, 18))),
                new QrVersion(6, 20, 20, 18, 18, new ECBlocks(18, new ECBlock(1, 22))),
                new QrVersion(7, 22, 22, 20, 20, new ECBlocks(20, new ECBlock(1, 30))),
                new QrVersion(8, 24, 24, 22, 22, new ECBlocks(24, new ECBlock(1, 36))),
                new QrVersion(9, 26, 26, 24, 24, new ECBlocks(28, new ECBlock(1, 44))),
                new QrVersion(10, 32, 32, 14, 14, new ECBlocks(36, new ECBlock(1, 62))),
                new QrVersion(11, 36, 36, 16, 16, new ECBlocks(42, new ECBlock(1, 86))),
                new QrVersion(12, 40, 40, 18, 18, new ECBlocks(48, new ECBlock(1, 114))),
                new QrVersion(13, 44, 44, 20, 20, new ECBlocks(56, new ECBlock(1, 144))),
                new QrVersion(14, 48, 48, 22, 22, new ECBlocks(68, new ECBlock(1, 174))),
                new QrVersion(15, 52, 52, 24, 24, new ECBlocks(42, new ECBlock(2, 102))),
                new QrVersion(16, 64, 64, 14, 14, new ECBlocks(56, new ECBlock(2, 140))),
                new QrVersion(17, 72, 72, 16, 16, new ECBlocks(36, new ECBlock(4, 92))),
                new QrVersion(18, 80, 80, 18, 18, new ECBlocks(48, new ECBlock(4, 114))),
                new QrVersion(19, 88, 88, 20, 20, new ECBlocks(56, new ECBlock(4, 144))),
                new QrVersion(20, 96, 96, 22, 22, new ECBlocks(68, new ECBlock(4, 174))),
                new QrVersion(21, 104, 104, 24, 24, new ECBlocks(56, new ECBlock(6, 136))),
                new QrVersion(22, 120, 120, 18, 18, new ECBlocks(68, new ECBlock(6, 175))),
                new QrVersion(23, 132, 132, 20, 20, new ECBlocks(62, new ECBlock(8, 163))),
                new QrVersion(24, 144, 144, 22, 22, new ECBlocks(62, new ECBlock(8, 156), new ECBlock(2, 155))),
                // non-square dimensions
                new QrVersion(25, 8, 18, 6, 16, new ECBlocks(7, new ECBlock(1, 5))),
                new QrVersion(26, 8, 32, 6, 14, new ECBlocks(11, new ECBlock(1, 10))),
                new QrVersion(27, 12, 26, 10, 24, new ECBlocks(14, new ECBlock(1, 16))),
                new QrVersion(28, 12, 36, 10, 16, new ECBlocks(18, new ECBlock(1, 22))),
                new QrVersion(29, 16, 36, 14, 16, new ECBlocks(24, new ECBlock(1, 32))),
                new QrVersion(30, 16, 48, 14, 22, new ECBlocks(28, new ECBlock(1, 49)))
        };
    }

    /**
     * Width is the first argument, so 8 by 18 finds version 25 while 18 by 8 finds nothing. No
     * match, or an odd width or height, throws the exception returned by
     * PreallocatedException.getInstance().
     */
    public static QrVersion getVersionForDimensions(int width, int height) throws PreallocatedException {
        // only even dimensions are valid
        if ((width & 1) != 0 || (height & 1) != 0) {
            throw PreallocatedException.getInstance();
        }
        for (QrVersion version : VERSIONS) {
            if (version.dimensionWidth == width && version.dimensionHeight == height) {
                return version;
            }
        }
        throw PreallocatedException.getInstance();
    }

    @Override
    public String toString() {
        // Prints only the number, so version 25 shows as "25" with no size.
        return String.valueOf(versionNumber);
    }

    /**
     * One group of count blocks, each holding dataCodewords data codewords.
     */
    public static final class ECBlock {
        public final int count;
        public final int dataCodewords;

        public ECBlock(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }

        public int getCount() {
            return count;
        }

        public int getDataCodewords() {
            return dataCodewords;
        }
    }

    /**
     * Error correction layout made of one or two block groups that all share ecCodewordsPerBlock;
     * getBlocks returns the stored array itself.
     */
    public static final class ECBlocks {
        public final int ecCodewordsPerBlock;
        public final ECBlock[] ecBlocks;

        public ECBlocks(int ecCodewordsPerBlock, ECBlock ecBlock) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.ecBlocks = new ECBlock[] { ecBlock };
        }

        public ECBlocks(int ecCodewordsPerBlock, ECBlock ecBlock1, ECBlock ecBlock2) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.ecBlocks = new ECBlock[] { ecBlock1, ecBlock2 };
        }

        public int getEcCodewordsPerBlock() {
            return ecCodewordsPerBlock;
        }

        public ECBlock[] getBlocks() {
            return ecBlocks;
        }
    }
}
