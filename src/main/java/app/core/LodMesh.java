/*
 * Builds sphere geometry as a list of vertices with texture coordinates and packages it in a mesh
 * holding two part lists. createSphere walks latitude bands and, inside each band, longitude
 * steps, and emits a vertex on the band's lower and upper edge so that every band forms a strip.
 * The result goes into one MeshPart, and the single-list constructor puts the same list in both
 * slots and marks it shared.
 */
package app.core;

import com.google.android.exoplayer2.util.Assertions;

public final class LodMesh {

    public static LodMesh createUnitSphere(int i) {
        // Radius 50, with 36 by 72 segments over the full 180 by 360 degrees, gives 5-degree
        // steps.
        return createSphere(50.0f, 36, 72, 180.0f, 360.0f, i);
    }

    public static LodMesh createSphere(float radius, int latSegments, int longSegments, float latBoundInDegrees, float longBoundInDegrees, int initialLoad) {
        Assertions.checkArgument(radius > 0.0f);
        Assertions.checkArgument(latSegments >= 1);
        Assertions.checkArgument(longSegments >= 1);
        Assertions.checkArgument(latBoundInDegrees > 0.0f && latBoundInDegrees <= 180.0f);
        Assertions.checkArgument(longBoundInDegrees > 0.0f && longBoundInDegrees <= 360.0f);
        float latBound = (float) Math.toRadians((double) latBoundInDegrees);
        float longBound = (float) Math.toRadians((double) longBoundInDegrees);
        float latSegStep = latBound / ((float) latSegments);
        float longSegStep = longBound / ((float) longSegments);
        int longSegmentsPlus = longSegments + 1;
        // Each band has two edge vertices per longitude step plus two repeated vertices, at 3
        // floats each; for 36 by 72 that is (73*2+2)*36 = 5328 vertices, or 15984 floats.
        float[] vertices = new float[((((longSegmentsPlus * 2) + 2) * latSegments) * 3)];
        float[] uvs = new float[((((longSegmentsPlus * 2) + 2) * latSegments) * 2)];
        int vertexOffset = 0;
        int uvOffset = 0;
        int latSeg = 0;
        while (latSeg < latSegments) {
            // Latitude is centred on zero, running from -latBound/2 to +latBound/2; for 180
            // degrees the first band starts at -π/2.
            float latRadian = ((((float) latSeg) * latSegStep) - (latBound / 2.0f));
            float nextLayerLatRadian = ((((float) (latSeg + 1)) * latSegStep) - (latBound / 2.0f));
            int longSeg = 0;
            while (longSeg < longSegmentsPlus) {
                for (int isNextLayer = 0; isNextLayer < 2; isNextLayer++) {
                    float longRadian = (((float) longSeg) * longSegStep);
                    int yIndex = vertexOffset + 1;
                    // The angle adds π and subtracts half the longitude span; for a full
                    // 360-degree span these cancel, so the angle is just longRadian.
                    vertices[vertexOffset] = -((float) ((Math.sin((double) ((3.1415927f + longRadian) - (longBound / 2.0f))) * ((double) radius)) * Math.cos((double) (isNextLayer == 0 ? latRadian : nextLayerLatRadian))));
                    int zIndex = yIndex + 1;
                    // Height depends only on latitude; the x and z terms scale the longitude
                    // circle by cos(latitude), so the radius shrinks toward the poles.
                    vertices[yIndex] = (float) (((double) radius) * Math.sin((double) (isNextLayer == 0 ? latRadian : nextLayerLatRadian)));
                    vertexOffset = zIndex + 1;
                    vertices[zIndex] = (float) (((double) radius) * Math.cos((double) ((3.1415927f + longRadian) - (longBound / 2.0f))) * Math.cos((double) (isNextLayer == 0 ? latRadian : nextLayerLatRadian)));
                    // u is the fraction of the longitude span from 0 to 1, and v is the fraction
                    // of the latitude span at the lower or upper edge.
                    uvs[uvOffset] = longRadian / longBound;
                    uvOffset++;
                    uvs[uvOffset] = (((float) (latSeg + isNextLayer)) * latSegStep) / latBound;
                    uvOffset++;
                    // Repeat the strip's first and last vertex so consecutive strips can be joined.
                    if ((longSeg == 0 && isNextLayer == 0) || (longSeg == longSegments && isNextLayer == 1)) {
                        // Copies the vertex just written (3 floats, and 2 for uv), which uses up
                        // exactly the two extra slots per band in the array sizes.
                        System.arraycopy(vertices, vertexOffset - 3, vertices, vertexOffset, 3);
                        vertexOffset += 3;
                        System.arraycopy(uvs, uvOffset - 2, uvs, uvOffset, 2);
                        uvOffset += 2;
                    }
                }
                longSeg++;
            }
            latSeg++;
        }
        // The vertex and uv arrays go into one part with mode 0 and stride 1.
        MeshPart MeshPart = new MeshPart(0, vertices, uvs, 1);
        return new LodMesh(new PartList(MeshPart), initialLoad);
    }

    public final PartList primary;
    public final PartList secondary;
    public final int index;
    public final boolean shared;

    public static final class PartList {
        public final MeshPart[] parts;

        public PartList(MeshPart... parts) {
            this.parts = parts;
        }

        public MeshPart getPart(int index) {
            return parts[index];
        }

        public int getPartCount() {
            return parts.length;
        }
    }

    public static final class MeshPart {
        public final int mode;
        public final float[] vertices;
        public final float[] uvs;
        public final int stride;

        public MeshPart(int mode, float[] vertices, float[] uvs, int stride) {
            this.mode = mode;
            // Requires 3 vertex floats for every 2 uv floats, that is, one uv pair per vertex; the
            // products are computed as long so large arrays cannot overflow the check.
            Assertions.checkArgument(((long) vertices.length) * 2 == ((long) uvs.length) * 3);
            this.vertices = vertices;
            this.uvs = uvs;
            this.stride = stride;
        }

        public int getVertexCount() {
            // Each vertex takes three floats.
            return this.vertices.length / 3;
        }
    }

    public LodMesh(PartList bufferArray, int index) {
        this(bufferArray, bufferArray, index);
    }

    public LodMesh(PartList primary, PartList secondary, int index) {
        this.primary = primary;
        this.secondary = secondary;
        this.index = index;
        // Shared only when both slots hold the very same list object.
        shared = (primary == secondary);
    }
}
