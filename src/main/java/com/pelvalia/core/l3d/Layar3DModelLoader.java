/*
 * Parses a little-endian Layar3D binary model from an InputStream into a Layar3DModel. It reads a
 * fixed 31-byte header, then the sections in order: materials, vertices, texture coordinates,
 * normals, faces and material assignments, each sized by a header count. Each read fills a fresh
 * ByteBuffer through IOUtilities.readFully, which is rewound before decoding. The header version
 * picks the encoding: versions below VERSION_6 store numbers as 16.16 fixed point decoded by
 * toFloat, while VERSION_6 stores floats and adds material names and extra material fields. Counts
 * pass through checkedSize before allocation, and a bad magic, an unsupported version or an
 * IOException yields null.
 */
package com.pelvalia.core.l3d;

import android.util.Log;

import com.pelvalia.core.StaticTexture;
import com.pelvalia.util.IOUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Holds no state; the loader is used only through its static methods.
 */
public class Layar3DModelLoader {
	
	/**
	 * Each higher version keeps the earlier layout and adds to it: VERSION_ANIMATED adds the
	 * texture-type field and animated textures, and VERSION_6 switches to floats and adds material
	 * names and four material fields.
	 */
	public static final int VERSION = 0x01;
	public static final int VERSION_ANIMATED = 0x02;
	public static final int VERSION_6 = 0x03;
	
	/**
	 * Scale for 16.16 fixed point: 65536, so a stored int of 98304 decodes to 1.5.
	 */
	private static final float ONE = 256 * 256;
	
	public static final String TAG = Layar3DModelLoader.class.getSimpleName();
	/**
	 * Set on every buffer because a new ByteBuffer defaults to big-endian order.
	 */
	public static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

	/** Loads a model from an InputStream containing a Layar3D file.
	 *  After a complete load the underlying channel, and with it the
	 *  stream, is closed.
	 * 
	 * @param stream
	 * @return Layar3DModel loaded from the InputStream.
	 */
	public static Layar3DModel loadModel(InputStream stream) {
		// With no handler, rejections and read errors return null without any report.
		return loadModel(stream, null);
	}
	
	/** Loads a model from an InputStream containing a Layar3D file.
	 *  After a complete load the underlying channel, and with it the
	 *  stream, is closed.
	 * 
	 * @param stream
	 * @param errorHandler Optional parameter for handling errors or exceptions
	 * @return Layar3DModel loaded from the InputStream.
	 */
	public static Layar3DModel loadModel(InputStream stream, ErrorHandler errorHandler) {
		Layar3DModel model = new Layar3DModel();
		try {
			// 3 magic bytes, a 4-byte version and six 4-byte counts: 3 + 4 + 6*4 = 31.
			int headerSize = 31;
			ByteBuffer byteBuffer;
			
			ReadableByteChannel channel = Channels.newChannel(stream);
			
			ByteBuffer header = ByteBuffer.allocate(headerSize);
			header.order(BYTE_ORDER);
			// The rewind that follows moves the position back to zero so decoding starts at the
			// first byte; every later read repeats this pattern.
			IOUtilities.readFully(channel, header);
			((Buffer) header).rewind();

			boolean validModel = true;
			
			char l = (char) header.get();
			char three = (char) header.get();
			char d = (char) header.get();
			
			validModel = (l == 'L' && three == '3' && d == 'D');
			
			// Read before the magic check, which keeps the position aligned for the six counts
			// that follow.
			int version = header.getInt();
			
			if (!validModel) {
				if (errorHandler != null) {
					errorHandler.handleError("File does not contain a valid Layar3D model.");
				}			
				model = null;
			} else {

				// Only versions above VERSION_6 are rejected; lower values take the older code
				// paths below.
				if (version>VERSION_6) {
					if (errorHandler != null) {
						errorHandler.handleError("Layar3D version " + version + " is not supported.");
					}			
					model = null;
				} else {
					// A count of zero or below skips its section entirely, and no bytes are read
					// for it.
					int materialCount = header.getInt();
					int vertexCount = header.getInt();
					int textureCoordCount = header.getInt();
					int normalCount = header.getInt();
					int faceCount = header.getInt();
					int useMaterialCount = header.getInt();
					
					int i;
					if (materialCount > 0) {
						model.materials = new Layar3DModel.Material[materialCount];
						for (i = 0; i < materialCount; i++) {
							// 44 bytes for older versions: ten fixed-point ints plus one texture
							// int. VERSION_6 reaches 60: eleven floats, three ints and the texture
							// type.
							int materialSize = 44;
							if (version>=VERSION_6) {
								materialSize += 16; // opacity, shader, blend and blend function
							}
							Layar3DModel.Material material = new Layar3DModel.Material();
							
							// Default name, e.g. material1 for index 0, replaced by the stored
							// name in VERSION_6.
							material.name = "material"+(i+1);
							if (version>=VERSION_6) {
								// read material name: one length byte followed by the name bytes
								byteBuffer = ByteBuffer.allocate(1);
								byteBuffer.order(BYTE_ORDER);
								IOUtilities.readFully(channel, byteBuffer);
								((Buffer) byteBuffer).rewind();
								// Masked so the length byte reads as unsigned, giving names of 0
								// to 255 bytes.
								int nameLength = byteBuffer.get() & 0xFF;
								byteBuffer = ByteBuffer.allocate(nameLength);
								byteBuffer.order(BYTE_ORDER);
								IOUtilities.readFully(channel, byteBuffer);
								((Buffer) byteBuffer).rewind();
								byte[] nameData = new byte[nameLength];
								byteBuffer.get(nameData);
								// Decoded with the platform default charset.
								material.name = new String(nameData);
							}
							
							byteBuffer = ByteBuffer.allocate(materialSize);
							byteBuffer.order(BYTE_ORDER);
		 					IOUtilities.readFully(channel, byteBuffer);
							((Buffer) byteBuffer).rewind();
							
							material.ambientColor = new Layar3DModel.Color();
							material.diffuseColor = new Layar3DModel.Color();
							material.specularColor = new Layar3DModel.Color();
							if (version>=VERSION_6) {
								material.ambientColor.r = byteBuffer.getFloat();
								material.ambientColor.g = byteBuffer.getFloat();
								material.ambientColor.b = byteBuffer.getFloat();
								material.diffuseColor.r = byteBuffer.getFloat();
								material.diffuseColor.g = byteBuffer.getFloat();
								material.diffuseColor.b = byteBuffer.getFloat();
								material.specularColor.r = byteBuffer.getFloat();
								material.specularColor.g = byteBuffer.getFloat();
								material.specularColor.b = byteBuffer.getFloat();
								material.specularExponent = byteBuffer.getFloat();
								material.opacity = byteBuffer.getFloat();
								material.shader = byteBuffer.getInt();
								// Any stored value other than 1 means no blending.
								material.blend = byteBuffer.getInt()==1;
								material.blendFunc = byteBuffer.getInt();
							} else {
								material.ambientColor.r = toFloat(byteBuffer.getInt());
								material.ambientColor.g = toFloat(byteBuffer.getInt());
								material.ambientColor.b = toFloat(byteBuffer.getInt());
								material.diffuseColor.r = toFloat(byteBuffer.getInt());
								material.diffuseColor.g = toFloat(byteBuffer.getInt());
								material.diffuseColor.b = toFloat(byteBuffer.getInt());
								material.specularColor.r = toFloat(byteBuffer.getInt());
								material.specularColor.g = toFloat(byteBuffer.getInt());
								material.specularColor.b = toFloat(byteBuffer.getInt());
								material.specularExponent = toFloat(byteBuffer.getInt());
							}
							
							// The texture type is the last int of the material block. The buffer
							// variable is replaced below, so every material field must be read
							// before this point.
							if (version >= VERSION_ANIMATED) {
								int textureType = byteBuffer.getInt();
								
								switch (textureType) {
								case Texture.TYPE_STATIC:
									byteBuffer = ByteBuffer.allocate(4);
									byteBuffer.order(BYTE_ORDER);
									IOUtilities.readFully(channel, byteBuffer);
									((Buffer) byteBuffer).rewind();
									
									// With an element size of 1, this only rejects a negative
									// size.
									int textureDataSize = checkedSize(byteBuffer.getInt(), 1);
									byteBuffer = ByteBuffer.allocate(textureDataSize);
									byteBuffer.order(BYTE_ORDER);
									IOUtilities.readFully(channel, byteBuffer);
									((Buffer) byteBuffer).rewind();
									// The buffer was sized exactly to textureDataSize, so its
									// backing array holds only the texture bytes.
									material.texture = new StaticTexture(byteBuffer.array());
									break;
									
								case Texture.TYPE_ANIMATED:
									// Loop count and frame count, then for each frame an 8-byte
									// delay-and-size header followed by that many image bytes.
									byteBuffer = ByteBuffer.allocate(8);
									byteBuffer.order(BYTE_ORDER);
									IOUtilities.readFully(channel, byteBuffer);
									((Buffer) byteBuffer).rewind();
									
									int loopCount = byteBuffer.getInt();
									int frameCount = checkedSize(byteBuffer.getInt(), 1);
									AnimatedTexture animatedTexture = new AnimatedTexture(frameCount);
									animatedTexture.setLoopCount(loopCount);
									for (int f=0;f<frameCount;f++) {
										byteBuffer = ByteBuffer.allocate(8);
										byteBuffer.order(BYTE_ORDER);
										IOUtilities.readFully(channel, byteBuffer);
										((Buffer) byteBuffer).rewind();
										
										int frameDelay = byteBuffer.getInt();
										int frameImageSize = checkedSize(byteBuffer.getInt(), 1);
										
										byteBuffer = ByteBuffer.allocate(frameImageSize);
										byteBuffer.order(BYTE_ORDER);
										IOUtilities.readFully(channel, byteBuffer);
										((Buffer) byteBuffer).rewind();
										
										animatedTexture.setFrame(f, byteBuffer.array(), frameDelay);
									}
									material.texture = animatedTexture;
									break;
									
								// An unknown type reads no further bytes, and the material keeps
								// no texture.
								default:
									// no texture
									break;
								}
								
							} else {
								// version 1; no animation
								int textureDataSize = byteBuffer.getInt();
								// Version 1 has no type field. A size of zero or below means no
								// texture, and no bytes are read.
								if (textureDataSize > 0) {
									byteBuffer = ByteBuffer.allocate(textureDataSize);
									byteBuffer.order(BYTE_ORDER);
									IOUtilities.readFully(channel, byteBuffer);
									((Buffer) byteBuffer).rewind();
									material.texture = new StaticTexture(byteBuffer.array());
								} 
							} 
							model.materials[i] = material;
						}
					}
					
					if (vertexCount > 0) {
						// Twelve bytes per vertex in both encodings, since fixed-point ints and
						// floats are four bytes each; e.g. 1000 vertices read 12000 bytes.
						int vertexDataSize = checkedSize(vertexCount, 3*4);
						model.vertices = new Layar3DModel.Coord3D[vertexCount];
						
						byteBuffer = ByteBuffer.allocate(vertexDataSize);
						byteBuffer.order(BYTE_ORDER);
						IOUtilities.readFully(channel, byteBuffer);
						((Buffer) byteBuffer).rewind();
						
						for (i = 0; i < vertexCount; i++) {
							Layar3DModel.Coord3D v = new Layar3DModel.Coord3D();
							if (version>=VERSION_6) {
								v.x = byteBuffer.getFloat();
								v.y = byteBuffer.getFloat();
								v.z = byteBuffer.getFloat();
							} else {
								v.x = toFloat(byteBuffer.getInt());
								v.y = toFloat(byteBuffer.getInt());
								v.z = toFloat(byteBuffer.getInt());
							}
							
							model.vertices[i] = v;
							
							// the first vertex starts the bounding box, and each later one extends it
							if (i == 0 || v.x < model.boundingBoxMin.x) {
								model.boundingBoxMin.x = v.x;
							}
							if (i == 0 || v.y < model.boundingBoxMin.y) {
								model.boundingBoxMin.y = v.y;
							}
							if (i == 0 || v.z < model.boundingBoxMin.z) {
								model.boundingBoxMin.z = v.z;
							}

							if (i == 0 || v.x > model.boundingBoxMax.x) {
								model.boundingBoxMax.x = v.x;
							}
							if (i == 0 || v.y > model.boundingBoxMax.y) {
								model.boundingBoxMax.y = v.y;
							}
							if (i == 0 || v.z > model.boundingBoxMax.z) {
								model.boundingBoxMax.z = v.z;
							}							
						}
					}
					
					if (textureCoordCount > 0) {
						// Two four-byte values per coordinate, so eight bytes each.
						int textureCoordDataSize = checkedSize(textureCoordCount, 2*4);
						model.textureCoords = new Layar3DModel.Coord2D[textureCoordCount];
						
						byteBuffer = ByteBuffer.allocate(textureCoordDataSize);
						byteBuffer.order(BYTE_ORDER);
						IOUtilities.readFully(channel, byteBuffer);
						((Buffer) byteBuffer).rewind();

						for (i = 0; i < textureCoordCount; i++) {
							Layar3DModel.Coord2D t = new Layar3DModel.Coord2D();
							if (version>=VERSION_6) {
								t.u = byteBuffer.getFloat();
								t.v = byteBuffer.getFloat();
							} else {
								t.u = toFloat(byteBuffer.getInt());
								t.v = toFloat(byteBuffer.getInt());
							}
							model.textureCoords[i] = t;
						}
					}
					
					if (normalCount > 0) {
						int normalDataSize = checkedSize(normalCount, 3*4);
						model.normals = new Layar3DModel.Coord3D[normalCount];

						byteBuffer = ByteBuffer.allocate(normalDataSize);
						byteBuffer.order(BYTE_ORDER);
						IOUtilities.readFully(channel, byteBuffer);
						((Buffer) byteBuffer).rewind();
						
						for (i = 0; i < normalCount; i++) {
							Layar3DModel.Coord3D n = new Layar3DModel.Coord3D();
							if (version>=VERSION_6) {
								n.x = byteBuffer.getFloat();
								n.y = byteBuffer.getFloat();
								n.z = byteBuffer.getFloat();
							} else {
								n.x = toFloat(byteBuffer.getInt());
								n.y = toFloat(byteBuffer.getInt());
								n.z = toFloat(byteBuffer.getInt());
							}
							model.normals[i] = n;
						}
					}

					if (faceCount > 0) {
						boolean textures = false, normals = false;
						// Ints per face corner: the vertex index, plus one each for texture
						// coordinates and normals when those sections exist. With both, a face
						// takes 3*3*4 = 36 bytes.
						int indexCount = 1;
						if (normalCount > 0) {
							indexCount += 1;
							normals = true;
						}
						if (textureCoordCount > 0) {
							indexCount += 1;
							textures = true;
						}
						
						int faceDataSize = checkedSize(faceCount, indexCount*3*4);
						model.faces = new Layar3DModel.Face[faceCount];

						// each face indexes three v/t/n pairs
						byteBuffer = ByteBuffer.allocate(faceDataSize);
						byteBuffer.order(BYTE_ORDER);
						IOUtilities.readFully(channel, byteBuffer);
						((Buffer) byteBuffer).rewind();

						for (i = 0; i < faceCount; i++) {
							Layar3DModel.Face face = new Layar3DModel.Face();
							for (int j=0;j<3;j++) {
								face.v[j] = byteBuffer.getInt();
								// Per corner the order is vertex, texture, normal. An absent kind
								// leaves face.t or face.n as set when the Face was built.
								if (textures) {
									face.t[j] = byteBuffer.getInt();
								}
								if (normals) {
									face.n[j] = byteBuffer.getInt();
								}
							}
							model.faces[i] = face;
						}
					}

					if (useMaterialCount > 0) {
						// Eight bytes per entry.
						int useMaterialDataSize = checkedSize(useMaterialCount, 2*4);
						model.useMaterial = new Layar3DModel.UseMaterial[useMaterialCount];

						// each entry is a face index and a material index
						byteBuffer = ByteBuffer.allocate(useMaterialDataSize);
						byteBuffer.order(BYTE_ORDER);
						IOUtilities.readFully(channel, byteBuffer);
						((Buffer) byteBuffer).rewind();

						for (i = 0; i < useMaterialCount; i++) {
							Layar3DModel.UseMaterial um = new Layar3DModel.UseMaterial();
							um.faceIndex = byteBuffer.getInt();
							um.material = byteBuffer.getInt();
							model.useMaterial[i] = um;
						}
					}

					// Reached only after every section has been read. The rejection branches and
					// the catch blocks return without reaching this close.
					channel.close();
				}
			}
			
		} catch (IOException e) {
			// read errors are reported and no model is returned
			if (errorHandler != null) {
				// Besides read failures, this catches the size errors thrown by checkedSize.
				errorHandler.handleError("Error loading Layar3D model: " + e.getMessage());
			}
			model = null;
		} catch (OutOfMemoryError err) {
		    // A count that passes checkedSize can still ask for more memory than is free. This
		    // case is only logged and is not passed to the error handler.
		    Log.e(TAG, " can't create model ",err);
		    model = null;
		}		
		return model;
	}
	
	/**
	 * Decodes 16.16 fixed point; e.g. -32768 becomes -0.5.
	 */
	private final static float toFloat(int i) {
		return ((float)i)/ONE;
	}
	
	/**
	 * Rejects a count that is negative or whose product with elementSize would exceed
	 * Integer.MAX_VALUE. With 12-byte elements the limit is 178956970, so a count of 200000000
	 * throws.
	 */
	private static int checkedSize(int count, int elementSize) throws IOException {
		if (count < 0 || count > Integer.MAX_VALUE / elementSize) {
			throw new IOException("Invalid size " + count + " in Layar3D model.");
		}
		return count * elementSize;
	}
	

}
