/*
 * Parses a little-endian binary model stream into a Layar3DModel. It reads a 31-byte header with a
 * three-character tag, a version and six section counts. It then reads materials, vertices,
 * texture coordinates, normals, faces and material-usage records in that fixed order, reading each
 * section only when its count is positive. The version selects between 16.16 fixed-point integers
 * and raw floats, sets the size of each material record and decides how textures are encoded. A
 * bad tag, an unsupported version, an oversized or negative count, a negative texture size, an I/O
 * failure or running out of memory makes loadModel return null and send a message to the optional
 * ErrorHandler.
 */
package com.pelvalia.core;

import com.pelvalia.util.IOUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Used for loading Layar 3D models.
 */
public class Layar3DModelLoader{

    /**
     * Scale for 16.16 fixed-point values, equal to 65536, used by toFloat to turn stored integers
     * into floats.
     */
    private static final float ONE = 1.0f * (1 << 16);

    public static final String TAG = Layar3DModelLoader.class.getSimpleName();

    /**
     * Versions are compared with >=, so each later version keeps the earlier features: 2 adds the
     * texture-type switch, and 3 adds material names, float values and extra material fields.
     * loadModel rejects any version above 3.
     */
    public static final int VERSION = 1;
    public static final int VERSION_ANIMATED = 2;
    public static final int VERSION_6 = 3;

    /**
     * Applied to every buffer, so all multi-byte integers and floats in the stream are read
     * little-endian.
     */
    public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Loads a Layar3D model from the given stream.
     * 
     * @param inputStream
     *            Stream to load model from.
     * @return Loaded model or <code>null</code> if the stream does not hold a supported model.
     */
    public static Layar3DModel loadModel(InputStream inputStream) {
        // Passes a null handler, so the caller learns of a failure only through the null return.
        return loadModel(inputStream, null);
    }

    /**
     * Loads a Layar3D model from the given stream.
     * 
     * @param inputStream
     *            Stream to load model from.
     * @param errorHandler
     *            Where to report any errors to.
     * @return Loaded model or <code>null</code> if the stream does not hold a supported model.
     */
    public static Layar3DModel loadModel(InputStream inputStream, ErrorHandler errorHandler) {
        // Every failure path leaves this null or returns null directly, so the final return gives
        // either a fully read model or null.
        Layar3DModel model = null;
        try {
            model = new Layar3DModel();
            // All sections are read one after another from this single channel, so the order of
            // reads below must match the file layout exactly; no section can be skipped or
            // reordered.
            ReadableByteChannel channel = Channels.newChannel(inputStream);
            // read header
            ByteBuffer headerBuffer = ByteBuffer.allocate(31);
            headerBuffer.order(BYTE_ORDER);
            // The 31 bytes are 3 tag bytes, a 4-byte version and six 4-byte counts (3 + 4 + 24).
            IOUtilities.readFully(channel, headerBuffer);
            headerBuffer.rewind();
            char l = (char) headerBuffer.get();
            char three = (char) headerBuffer.get();
            char d = (char) headerBuffer.get();
            // The version is read before the tag is checked, which does no harm because the whole
            // header is already in the buffer.
            int version = headerBuffer.getInt();
            if (l == 'L' && three == '3' && d == 'D') {
                // Only an upper bound is applied here; versions 1 to 3 take the paths below.
                if (version > VERSION_6) {
                    if (errorHandler != null) {
                        errorHandler.handleError("Layar3D version " + version
                                + " is not supported.");
                    }
                    return null;
                }
                int numMaterials = headerBuffer.getInt();
                int numVertices = headerBuffer.getInt();
                int numTextureCoordinates = headerBuffer.getInt();
                int numNormals = headerBuffer.getInt();
                int numFaces = headerBuffer.getInt();
                int numUseMaterials = headerBuffer.getInt();
                // Number of ints per face corner: a vertex index always, plus a normal index and a
                // texture index when those sections exist. With both present this is 3, so one
                // face takes 3 corners × 3 ints × 4 bytes = 36 bytes.
                int faceEntries = 1 + (numNormals > 0 ? 1 : 0) + (numTextureCoordinates > 0 ? 1 : 0);
                // Each count must be non-negative, and count times element size must fit in an
                // int, because the allocate calls below compute sizes in int arithmetic. For
                // example, 200,000,000 vertices × 12 bytes is 2.4 billion, which is above
                // Integer.MAX_VALUE, so the file is rejected. Materials pass element size 1, so
                // only their sign is checked, since each material is read into its own fixed-size
                // buffer.
                if (!isValidSize(numMaterials, 1) || !isValidSize(numVertices, 3 * 4)
                        || !isValidSize(numTextureCoordinates, 2 * 4)
                        || !isValidSize(numNormals, 3 * 4)
                        || !isValidSize(numFaces, faceEntries * 3 * 4)
                        || !isValidSize(numUseMaterials, 2 * 4)) {
                    reportInvalidModel(errorHandler);
                    return null;
                }
                // read materials
                if (numMaterials > 0) {
                    model.materials = new Layar3DModel.Material[numMaterials];
                    for (int i = 0; i < numMaterials; i++) {
                        // For versions 1 and 2 the 44 bytes are ten fixed-point ints (three RGB
                        // colours plus the specular exponent) and one more int: the texture size
                        // in version 1 or the texture type in version 2. Version 3 uses 60 bytes:
                        // eleven floats (with opacity), shader, blend, blend function and texture
                        // type.
                        int materialSize = 44;
                        if (version >= VERSION_6) {
                            materialSize += 16;
                        }
                        Layar3DModel.Material material = new Layar3DModel.Material();
                        // Default name numbered from 1, for example "material1"; versions below 3
                        // keep it because they store no name.
                        material.name = "material" + (i + 1);
                        if (version >= VERSION_6) {
                            // read material name
                            ByteBuffer nameSizeBuffer = ByteBuffer.allocate(1);
                            nameSizeBuffer.order(BYTE_ORDER);
                            IOUtilities.readFully(channel, nameSizeBuffer);
                            nameSizeBuffer.rewind();
                            // The length byte is masked to unsigned, so a name is 0 to 255 bytes
                            // long; it comes before the fixed-size property block.
                            int nameSize = nameSizeBuffer.get() & 0xFF;
                            ByteBuffer nameBuffer = ByteBuffer.allocate(nameSize);
                            nameBuffer.order(BYTE_ORDER);
                            IOUtilities.readFully(channel, nameBuffer);
                            nameBuffer.rewind();
                            byte[] name = new byte[nameSize];
                            nameBuffer.get(name);
                            // Decoded with the platform default charset.
                            material.name = new String(name);
                        }
                        // read material properties
                        ByteBuffer materialBuffer = ByteBuffer.allocate(materialSize);
                        materialBuffer.order(BYTE_ORDER);
                        // The property block follows the name, or directly follows the previous
                        // material's data in versions 1 and 2.
                        IOUtilities.readFully(channel, materialBuffer);
                        materialBuffer.rewind();
                        material.ambientColor = new Layar3DModel.Color();
                        material.diffuseColor = new Layar3DModel.Color();
                        material.specularColor = new Layar3DModel.Color();
                        if (version >= VERSION_6) {
                            material.ambientColor.r = materialBuffer.getFloat();
                            material.ambientColor.g = materialBuffer.getFloat();
                            material.ambientColor.b = materialBuffer.getFloat();
                            material.diffuseColor.r = materialBuffer.getFloat();
                            material.diffuseColor.g = materialBuffer.getFloat();
                            material.diffuseColor.b = materialBuffer.getFloat();
                            material.specularColor.r = materialBuffer.getFloat();
                            material.specularColor.g = materialBuffer.getFloat();
                            material.specularColor.b = materialBuffer.getFloat();
                            material.specularExponent = materialBuffer.getFloat();
                            material.opacity = materialBuffer.getFloat();
                            material.shader = materialBuffer.getInt();
                            // Blending is on only when the stored int is exactly 1; any other
                            // value turns it off.
                            material.blend = materialBuffer.getInt() == 1;
                            material.blendFunc = materialBuffer.getInt();
                        } else {
                            // Fixed-point path for versions 1 and 2, which store no opacity,
                            // shader or blend fields, so those stay unset on the material.
                            material.ambientColor.r = toFloat(materialBuffer.getInt());
                            material.ambientColor.g = toFloat(materialBuffer.getInt());
                            material.ambientColor.b = toFloat(materialBuffer.getInt());
                            material.diffuseColor.r = toFloat(materialBuffer.getInt());
                            material.diffuseColor.g = toFloat(materialBuffer.getInt());
                            material.diffuseColor.b = toFloat(materialBuffer.getInt());
                            material.specularColor.r = toFloat(materialBuffer.getInt());
                            material.specularColor.g = toFloat(materialBuffer.getInt());
                            material.specularColor.b = toFloat(materialBuffer.getInt());
                            material.specularExponent = toFloat(materialBuffer.getInt());
                        }

                        if (version >= VERSION_ANIMATED) {
                            // The last int of the property block. Type 1 is a single image and
                            // type 2 is a frame sequence. Any other value leaves the texture unset
                            // and reads no further bytes for it.
                            int textureType = materialBuffer.getInt();
                            switch (textureType) {
                                case 1: {
                                    // read texture size
                                    ByteBuffer textureSizeBuffer = ByteBuffer.allocate(4);
                                    textureSizeBuffer.order(BYTE_ORDER);
                                    IOUtilities.readFully(channel, textureSizeBuffer);
                                    textureSizeBuffer.rewind();
                                    int textureSize = textureSizeBuffer.getInt();
                                    // A negative size is rejected before allocate, which would
                                    // throw on it. A size of zero passes and gives an empty byte
                                    // array.
                                    if (textureSize < 0) {
                                        reportInvalidModel(errorHandler);
                                        return null;
                                    }

                                    // read texture
                                    ByteBuffer textureBuffer = ByteBuffer.allocate(textureSize);
                                    textureBuffer.order(BYTE_ORDER);
                                    IOUtilities.readFully(channel, textureBuffer);
                                    textureBuffer.rewind();
                                    // array() hands the texture the buffer's own backing array,
                                    // which holds exactly textureSize bytes.
                                    material.texture = new StaticTexture(textureBuffer.array());
                                }
                                    break;
                                case 2: {
                                    // read animated texture header
                                    ByteBuffer textureSizeBuffer = ByteBuffer.allocate(8);
                                    textureSizeBuffer.order(BYTE_ORDER);
                                    IOUtilities.readFully(channel, textureSizeBuffer);
                                    textureSizeBuffer.rewind();
                                    // An 8-byte header holds the loop count and then the frame
                                    // count. The loop count is passed on unchecked.
                                    int loopCount = textureSizeBuffer.getInt();
                                    int numFrames = textureSizeBuffer.getInt();
                                    if (numFrames < 0) {
                                        reportInvalidModel(errorHandler);
                                        return null;
                                    }
                                    // Only the sign of the frame count is checked. A very large
                                    // count can still fail during allocation, and that failure is
                                    // caught as OutOfMemoryError below.
                                    AnimatedTexture texture = new AnimatedTexture(numFrames);
                                    texture.setLoopCount(loopCount);

                                    // read animated texture frames
                                    for (int f = 0; f < numFrames; f++) {
                                        ByteBuffer frameBuffer = ByteBuffer.allocate(8);
                                        frameBuffer.order(BYTE_ORDER);
                                        // Each frame is stored as a delay int, a size int and that
                                        // many bytes of image data, and is kept at index f in the
                                        // animated texture.
                                        IOUtilities.readFully(channel, frameBuffer);
                                        frameBuffer.rewind();
                                        int delay = frameBuffer.getInt();
                                        int textureSize = frameBuffer.getInt();
                                        if (textureSize < 0) {
                                            reportInvalidModel(errorHandler);
                                            return null;
                                        }
                                        ByteBuffer textureBuffer = ByteBuffer.allocate(textureSize);
                                        textureBuffer.order(BYTE_ORDER);
                                        IOUtilities.readFully(channel, textureBuffer);
                                        textureBuffer.rewind();
                                        texture.setFrame(f, textureBuffer.array(), delay);
                                    }
                                    material.texture = texture;
                                }
                                    break;
                            }
                        } else {
                            // read texture size
                            int textureSize = materialBuffer.getInt();
                            if (textureSize > 0) {
                                // read texture
                                ByteBuffer textureBuffer = ByteBuffer.allocate(textureSize);
                                textureBuffer.order(BYTE_ORDER);
                                IOUtilities.readFully(channel, textureBuffer);
                                textureBuffer.rewind();
                                material.texture = new StaticTexture(textureBuffer.array());
                            }
                        }
                        model.materials[i] = material;
                    }
                }
                if (numVertices > 0) {
                    // read vertices
                    model.vertices = new Layar3DModel.Coord3D[numVertices];
                    int nrOfCoords = 3;
                    // The whole section is read at once; numVertices × 12 cannot overflow because
                    // isValidSize checked it with element size 12.
                    ByteBuffer verticesBuffer = ByteBuffer.allocate(numVertices * nrOfCoords * 4);
                    verticesBuffer.order(BYTE_ORDER);
                    IOUtilities.readFully(channel, verticesBuffer);
                    verticesBuffer.rewind();
                    for (int i = 0; i < numVertices; i++) {
                        Layar3DModel.Coord3D vertex = new Layar3DModel.Coord3D();
                        if (version >= VERSION_6) {
                            vertex.x = verticesBuffer.getFloat();
                            vertex.y = verticesBuffer.getFloat();
                            vertex.z = verticesBuffer.getFloat();
                        } else {
                            vertex.x = toFloat(verticesBuffer.getInt());
                            vertex.y = toFloat(verticesBuffer.getInt());
                            vertex.z = toFloat(verticesBuffer.getInt());
                        }
                        model.vertices[i] = vertex;
                        // determine size of bounding box
                        if (vertex.x < model.boundingBoxMin.x) {
                            model.boundingBoxMin.x = vertex.x;
                        }
                        if (vertex.y < model.boundingBoxMin.y) {
                            model.boundingBoxMin.y = vertex.y;
                        }
                        if (vertex.z < model.boundingBoxMin.z) {
                            model.boundingBoxMin.z = vertex.z;
                        }
                        if (vertex.x > model.boundingBoxMax.x) {
                            model.boundingBoxMax.x = vertex.x;
                        }
                        if (vertex.y > model.boundingBoxMax.y) {
                            model.boundingBoxMax.y = vertex.y;
                        }
                        if (vertex.z > model.boundingBoxMax.z) {
                            model.boundingBoxMax.z = vertex.z;
                        }
                    }
                }
                if (numTextureCoordinates > 0) {
                    // read texture coordinates
                    model.textureCoords = new Layar3DModel.Coord2D[numTextureCoordinates];
                    int nrOfCoords = 2;
                    // 8 bytes per entry (u and v), which isValidSize already limited against
                    // overflow.
                    ByteBuffer textCoordsBuffer = ByteBuffer.allocate(numTextureCoordinates * nrOfCoords * 4);
                    textCoordsBuffer.order(BYTE_ORDER);
                    IOUtilities.readFully(channel, textCoordsBuffer);
                    textCoordsBuffer.rewind();
                    for (int i = 0; i < numTextureCoordinates; i++) {
                        Layar3DModel.Coord2D vertex = new Layar3DModel.Coord2D();
                        if (version >= VERSION_6) {
                            vertex.u = textCoordsBuffer.getFloat();
                            vertex.v = textCoordsBuffer.getFloat();
                        } else {
                            vertex.u = toFloat(textCoordsBuffer.getInt());
                            vertex.v = toFloat(textCoordsBuffer.getInt());
                        }
                        model.textureCoords[i] = vertex;
                    }
                }
                if (numNormals > 0) {
                    // read normals
                    model.normals = new Layar3DModel.Coord3D[numNormals];
                    int nrOfCoords = 3;
                    // Normals use the same 12-byte layout as vertices but do not change the
                    // bounding box.
                    ByteBuffer verticesBuffer = ByteBuffer.allocate(numNormals * nrOfCoords * 4);
                    verticesBuffer.order(BYTE_ORDER);
                    IOUtilities.readFully(channel, verticesBuffer);
                    verticesBuffer.rewind();
                    for (int i = 0; i < numNormals; i++) {
                        Layar3DModel.Coord3D vertex = new Layar3DModel.Coord3D();
                        if (version >= VERSION_6) {
                            vertex.x = verticesBuffer.getFloat();
                            vertex.y = verticesBuffer.getFloat();
                            vertex.z = verticesBuffer.getFloat();
                        } else {
                            vertex.x = toFloat(verticesBuffer.getInt());
                            vertex.y = toFloat(verticesBuffer.getInt());
                            vertex.z = toFloat(verticesBuffer.getInt());
                        }
                        model.normals[i] = vertex;
                    }
                }
                if (numFaces > 0) {
                    // read faces
                    int nrOfVertices = 1;
                    boolean readNormals = false;
                    boolean readTextures = false;
                    if (numNormals > 0) {
                        readNormals = true;
                        nrOfVertices++;
                    }
                    if (numTextureCoordinates > 0) {
                        readTextures = true;
                        nrOfVertices++;
                    }
                    model.faces = new Layar3DModel.Face[numFaces];
                    int nrVertexCoords = 3; // 3 vertices per face
                    ByteBuffer facesBuffer = ByteBuffer.allocate(numFaces * nrOfVertices
                            * nrVertexCoords * 4);
                    facesBuffer.order(BYTE_ORDER);
                    IOUtilities.readFully(channel, facesBuffer);
                    facesBuffer.rewind();
                    for (int i = 0; i < numFaces; i++) {
                        Layar3DModel.Face face = new Layar3DModel.Face();
                        for (int j = 0; j < 3; j++) {
                            // Within each corner the file order is vertex index, texture index,
                            // normal index; this order cannot change without breaking existing
                            // files. Face.t and Face.n are left untouched when their sections are
                            // absent.
                            int vertexIndex = facesBuffer.getInt();
                            face.v[j] = vertexIndex;

                            if (readTextures) {
                                int textureIndex = facesBuffer.getInt();
                                face.t[j] = textureIndex;
                            }

                            if (readNormals) {
                                int normalIndex = facesBuffer.getInt();
                                face.n[j] = normalIndex;
                            }
                        }
                        model.faces[i] = face;
                    }
                }
                if (numUseMaterials > 0) {
                    // read use materials
                    model.useMaterial = new Layar3DModel.UseMaterial[numUseMaterials];
                    int nrOfEntries = 2;
                    ByteBuffer useMaterialBuffer = ByteBuffer.allocate(numUseMaterials * nrOfEntries
                            * 4);
                    useMaterialBuffer.order(BYTE_ORDER);
                    IOUtilities.readFully(channel, useMaterialBuffer);
                    useMaterialBuffer.rewind();
                    for (int i = 0; i < numUseMaterials; i++) {
                        Layar3DModel.UseMaterial useMaterial = new Layar3DModel.UseMaterial();
                        // Each 8-byte record is a face index followed by a material index, stored
                        // exactly as read.
                        useMaterial.faceIndex = useMaterialBuffer.getInt();
                        useMaterial.material = useMaterialBuffer.getInt();
                        model.useMaterial[i] = useMaterial;
                    }
                }
                // Reached only after every section has been read. Closing a channel made by
                // Channels.newChannel also closes the wrapped input stream.
                channel.close();
            } else {
                if (errorHandler != null) {
                    errorHandler.handleError("File does not contain a valid Layar3D model.");
                }
                // Reached when the three tag bytes are not 'L', '3', 'D'; in that case nothing
                // past the header is read.
                model = null;
            }
        } catch (IOException e) {
            if (errorHandler != null) {
                // The exception's message is added to the text, for example when the stream ends
                // before a buffer is filled.
                errorHandler.handleError("Error reading Layar3D model: " + e.getMessage());
            }
            model = null;
        } catch (OutOfMemoryError err) {
            // sizes read from the file may ask for more memory than there is
            reportInvalidModel(errorHandler);
            model = null;
        }
        return model;
    }

    /**
     * Converts a fixed-point integer to a floating point number.
     * 
     * @param fixedInt
     * @return Floating point number
     */
    private static final float toFloat(final int fixedInt) {
        // Divides by 65536. For example, 98304 becomes 1.5 and -32768 becomes -0.5.
        return (float) (fixedInt / ONE);
    }

    /**
     * Compares against Integer.MAX_VALUE divided by elementSize so that count × elementSize is
     * never computed and cannot overflow. With element size 36 the largest accepted count is
     * 59,652,323, because 36 × 59,652,323 = 2,147,483,628.
     */
    private static boolean isValidSize(int count, int elementSize) {
        return count >= 0 && count <= Integer.MAX_VALUE / elementSize;
    }

    /**
     * Sends the same message as a bad tag, so the handler cannot tell a wrong tag from bad sizes
     * inside the file.
     */
    private static void reportInvalidModel(ErrorHandler errorHandler) {
        if (errorHandler != null) {
            errorHandler.handleError("File does not contain a valid Layar3D model.");
        }
    }
}
