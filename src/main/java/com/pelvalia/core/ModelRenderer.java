package com.pelvalia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.pelvalia.core.l3d.AnimatedTexture;
import com.pelvalia.core.l3d.Layar3DModel;
import com.pelvalia.util.MyConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders a Layar3DModel with GL10 fixed-function calls. The mesh is unrolled into non-indexed
 * per-face arrays, so face f always occupies vertices 3f to 3f+2 in every buffer.
 */
class ModelRenderer {
	/** The tag used to identify debug messages */
	@SuppressWarnings("unused")
	private static final String TAG = "layar.ModelRenderer";

	/** The number of faces */
	private int numFaces;

	/** Buffers to hold the vertices */
	private FloatBuffer vBuffer;
	/** Buffers to hold the texture coordinates */
	private FloatBuffer tBuffer;
	/** Buffers to hold the normals */
	private FloatBuffer nBuffer;
	
	/** Minimum corner of bounding box */
	float boundingBoxMin[] = new float[3];
	/** Maximum corner of bounding box */
	float boundingBoxMax[] = new float[3];

	/** Group specific materials */
	private Layar3DModel.UseMaterial[] useMaterial;
	/** Material colours */
	private Layar3DModel.Material[] materials;

	/** The IDs of the textures */
	private int[] textureIds;
	/** Has the textures been loaded? */
	private boolean texturesReady = false;

	/** Should dynamic lighting be enabled? */
	private boolean lightingEnabled = MyConfig.OPENGL_LIGHTING;

	/** Default material */
	private float[] defaultAmbient = new float[] { 0.2f, 0.2f, 0.2f, 1.0f };
	private float[] defaultDiffuse = new float[] { 0.8f, 0.8f, 0.8f, 1.0f };
	private float[] defaultSpecular = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
	private float defaultShininess = 0.0f;

	ModelRenderer(Layar3DModel model) {
		boundingBoxMin[0] = model.boundingBoxMin.x;
		boundingBoxMin[1] = model.boundingBoxMin.y;
		boundingBoxMin[2] = model.boundingBoxMin.z;

		boundingBoxMax[0] = model.boundingBoxMax.x;
		boundingBoxMax[1] = model.boundingBoxMax.y;
		boundingBoxMax[2] = model.boundingBoxMax.z;

		ByteBuffer bb;

		// The number of faces
		numFaces = model.faces.length;

		// Store the material info
		materials = model.materials;
		useMaterial = model.useMaterial;

		// Allocate a vertex buffer
		bb = ByteBuffer.allocateDirect(numFaces * 3 * 3 * 4);
		bb.order(ByteOrder.nativeOrder());
		vBuffer = bb.asFloatBuffer();

		if (model.textureCoords != null && model.textureCoords.length > 0) {
			// Allocate a buffer for the texture coordinates
			bb = ByteBuffer.allocateDirect(numFaces * 2 * 3 * 4);
			bb.order(ByteOrder.nativeOrder());
			tBuffer = bb.asFloatBuffer();
		}
		if (model.normals != null && model.normals.length > 0) {
			// Allocate a buffer for the normals
			bb = ByteBuffer.allocateDirect(numFaces * 3 * 3 * 4);
			bb.order(ByteOrder.nativeOrder());
			nBuffer = bb.asFloatBuffer();
		}

		// Load the vertex data into the vertex buffer
		for (int i = 0; i < model.faces.length; i++) {
			Layar3DModel.Face face = model.faces[i];
			for (int j = 0; j < 3; j++) {
				// Face indices are 1-based, so subtract 1. An index of 0 or one past the array
				// throws here; only the texture and normal indices may be 0.
				Layar3DModel.Coord3D v = model.vertices[face.v[j] - 1];
				vBuffer.put(v.x);
				vBuffer.put(v.y);
				vBuffer.put(v.z);

				if (tBuffer != null) {
					// A texture index of 0 means none was given. Zeros are written so the buffer
					// stays aligned with vBuffer.
					if (face.t[j] > 0) {
						Layar3DModel.Coord2D t = model.textureCoords[face.t[j] - 1];
						tBuffer.put(t.u);
						// V is flipped because bitmaps are uploaded with their first row at t = 0.
						// For example, v = 0.25 is stored as 0.75.
						tBuffer.put(1.0f - t.v);
					} else {
						tBuffer.put(0.0f);
						tBuffer.put(0.0f);
					}
				}

				if (nBuffer != null) {
					// A normal index of 0 is padded with a zero normal, which keeps the
					// 3-floats-per-vertex stride.
					if (face.n[j] > 0) {
						Layar3DModel.Coord3D n = model.normals[face.n[j] - 1];
						nBuffer.put(n.x);
						nBuffer.put(n.y);
						nBuffer.put(n.z);
					} else {
						nBuffer.put(0.0f);
						nBuffer.put(0.0f);
						nBuffer.put(0.0f);
					}
				}
			}
		}

		// Rewinding is required because GL reads from the buffer's position, and after filling
		// that position sits at the end.
		vBuffer.rewind();
		if (tBuffer != null)
			tBuffer.rewind();
		if (nBuffer != null)
			nBuffer.rewind();

		// Normals are only generated when none were supplied and the config flag is on. Without
		// both, nBuffer stays null and no normal array is enabled.
		if (nBuffer == null && MyConfig.OPENGL_LIGHTING) {
			calculateNormals(model);
		}
	}

	/**
	 * Calculate the normals for this model
	 * @param model The model for which the normals are to be calculated
	 */
	private void calculateNormals(Layar3DModel model) {
		// Calculate the normal for each vertex in each face
		// Add the vertices together

		// Calculate weighted normal per vertex
		Layar3DModel.Coord3D[] vNormals = new Layar3DModel.Coord3D[model.vertices.length];
		// This counts how many faces share each vertex. Vertices used by no face keep a null
		// normal, which is later written as zero.
		int[] vCount = new int[model.vertices.length];

		// Precalculate normals for vertices
		for (int i = 0; i < model.faces.length; i++) {
			Layar3DModel.Face face = model.faces[i];
			Layar3DModel.Coord3D fNormal = calculateFaceNormal(model.vertices[face.v[0] - 1], model.vertices[face.v[1] - 1],
					model.vertices[face.v[2] - 1]);
			normalize(fNormal);
			for (int j = 0; j < 3; j++) {
				if (vCount[face.v[j] - 1] > 0) {
					// add() returns a new object, so the shared fNormal of earlier faces is not
					// changed by the accumulation.
					vNormals[face.v[j] - 1] = add(fNormal, vNormals[face.v[j] - 1]);
				} else {
					// The first face stores its own normal object. Later faces replace it through
					// add(), so no other entry aliases it.
					vNormals[face.v[j] - 1] = fNormal;
				}
				vCount[face.v[j] - 1]++;
			}

		}
		for (int i = 0; i < vCount.length; i++) {
			// Dividing before the final normalize does not change the direction. For example,
			// (2,0,0)/2 normalizes to (1,0,0) either way.
			if (vCount[i] > 1) {
				vNormals[i].x /= vCount[i];
				vNormals[i].y /= vCount[i];
				vNormals[i].z /= vCount[i];
			}
			// A degenerate triangle, or opposite normals that cancel, gives length 0 and produces
			// NaN components.
			normalize(vNormals[i]);
		}

		// Allocate a buffer for the normals
		ByteBuffer bb = ByteBuffer.allocateDirect(numFaces * 3 * 3 * 4);
		bb.order(ByteOrder.nativeOrder());
		nBuffer = bb.asFloatBuffer();

		// Load the normal data into the normal buffer
		for (int i = 0; i < model.faces.length; i++) {
			Layar3DModel.Face face = model.faces[i];
			// This face normal is computed but not written; only the averaged per-vertex normals
			// go into the buffer.
			Layar3DModel.Coord3D fNormal = calculateFaceNormal(model.vertices[face.v[0] - 1], model.vertices[face.v[1] - 1],
					model.vertices[face.v[2] - 1]);
			normalize(fNormal);
			for (int j = 0; j < 3; j++) {
				Layar3DModel.Coord3D n = vNormals[face.v[j] - 1];
				if (n != null) {
					nBuffer.put(n.x);
					nBuffer.put(n.y);
					nBuffer.put(n.z);
				} else {
					nBuffer.put(0.0f);
					nBuffer.put(0.0f);
					nBuffer.put(0.0f);
				}
			}
		}
		nBuffer.rewind();
	}

	/**
	 * Calculate the face normal using v1, v2 and v3 (they are vectors)
	 * @param v1 Vertex 1 of triangle
	 * @param v2 Vertex 2 of triangle
	 * @param v3 Vertex 3 of triangle
	 * @return The normal vector
	 */
	private Layar3DModel.Coord3D calculateFaceNormal(Layar3DModel.Coord3D v1, Layar3DModel.Coord3D v2, Layar3DModel.Coord3D v3) {
		Layar3DModel.Coord3D n = new Layar3DModel.Coord3D();
		// This is the cross product (v1-v2) × (v3-v2). Its direction follows the winding order,
		// and its length is twice the triangle area.
		n.x = (v1.z - v2.z) * (v3.y - v2.y) - (v1.y - v2.y) * (v3.z - v2.z);
		n.y = (v1.x - v2.x) * (v3.z - v2.z) - (v1.z - v2.z) * (v3.x - v2.x);
		n.z = (v1.y - v2.y) * (v3.x - v2.x) - (v1.x - v2.x) * (v3.y - v2.y);
		return n;
	}

	/**
	 * Adds two normals or vectors to each other to create a non-normalized vector
	 * @param v1
	 * @param v2
	 * @return v1+v2
	 */
	private Layar3DModel.Coord3D add(Layar3DModel.Coord3D v1, Layar3DModel.Coord3D v2) {
		Layar3DModel.Coord3D r = new Layar3DModel.Coord3D();
		r.x = v1.x + v2.x;
		r.y = v1.y + v2.y;
		r.z = v1.z + v2.z;
		return r;
	}

	/**
	 * Normalise vector
	 * @param v The vector to be normalised
	 */
	private void normalize(Layar3DModel.Coord3D v) {
		if (v != null) {
			// A zero-length vector gives a division by zero, which yields NaN or infinity, not an
			// exception.
			float length = (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
			v.x /= length;
			v.y /= length;
			v.z /= length;
		}
	}

	/**
	 * The draw method for the 3D model with optional solid color and transparency
	 * @param gl
	 * @param opacity
	 */
	void draw(GL10 gl, float opacity) 
	{
		// Load the textures
		if (!texturesReady)
			initTextures(gl);

		// The matrix push pairs with the glPopMatrix at the end. The state enables in between are
		// not saved by it and are reset by hand below.
		gl.glPushMatrix(); // Used to reset the mode when drawing is complete
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);

		if (lightingEnabled)
			gl.glEnable(GL10.GL_LIGHTING);

		// Set the pointers to the data
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vBuffer);
		if (nBuffer != null) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, nBuffer);
		}
		if (tBuffer != null) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, tBuffer);
		}

		int fIndex = 0;
		// useMaterial entries must be sorted by faceIndex. Each material applies from its
		// faceIndex until the next entry, and faces before the first entry use whatever material
		// state was current.
		if (useMaterial != null && useMaterial.length > 0) {
			// Draw the submeshes with the material
			for (int i = 0; i < useMaterial.length; i++) {
				Layar3DModel.UseMaterial m = useMaterial[i];
				int n = m.faceIndex - fIndex;
				if (n > 0) {
					// Counts are in faces, so GL offsets are multiplied by 3. For example, faces 4
					// to 9 map to first = 12, count = 18.
					gl.glDrawArrays(GL10.GL_TRIANGLES, fIndex * 3, n * 3);
					fIndex = m.faceIndex;
				}
				// The material is set after drawing the previous run, so it takes effect for the
				// faces that follow this entry.
				Layar3DModel.Material mat = materials[m.material];

				// Deal with the transparency
				if (mat.blend) {
					gl.glEnable(GL10.GL_BLEND);
					gl.glEnable(GL10.GL_ALPHA_TEST);
				} else {
					gl.glDisable(GL10.GL_BLEND);
					gl.glDisable(GL10.GL_ALPHA_TEST);
				}

				if (mat.shader == 1) {
					// Flat shader - don't do lighting
					gl.glDisable(GL10.GL_LIGHTING);
				} else if (lightingEnabled) {
					gl.glEnable(GL10.GL_LIGHTING);
				}

				// Set the material colours
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, getColorArray(mat.ambientColor, mat.opacity * opacity), 0);
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, getColorArray(mat.diffuseColor, mat.opacity * opacity), 0);
				gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, getColorArray(mat.specularColor, mat.opacity * opacity), 0);
				gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, mat.specularExponent);
				gl.glColor4f(mat.diffuseColor.r, mat.diffuseColor.g, mat.diffuseColor.b, mat.opacity * opacity);

				if (mat.texture != null) {
					// Enable the texture state
					gl.glEnable(GL10.GL_TEXTURE_2D);
					gl.glActiveTexture(GL10.GL_TEXTURE0);
					// Bind the texture; type 2 is an animated texture
					if (mat.texture.getType() == 2) {
						int offset = ((AnimatedTexture) mat.texture).getFrameIndex();
						// Animated frames take consecutive ids starting at textureId, as laid out
						// by initTextures. The frame index must be below the frame count.
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[mat.textureId + offset]);
					} else {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[mat.textureId]);
					}
					// Set the texture parameters
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
				} else {
					gl.glDisable(GL10.GL_TEXTURE_2D);
				}
			}

			// This draws the faces after the last material switch, using the last material set.
			if (fIndex < numFaces) {
				gl.glDrawArrays(GL10.GL_TRIANGLES, fIndex * 3, (numFaces - fIndex) * 3);
			}
		} else {
    		gl.glDisable(GL10.GL_TEXTURE_2D);    		
    		gl.glColor4f(1.0f, 1.0f, 1.0f, opacity);
    		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, numFaces*3);
    		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		}

		// Reset the material colours
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, defaultAmbient, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, defaultDiffuse, 0);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, defaultSpecular, 0);
		gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, defaultShininess);

		// Disable the texture state
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_LIGHT0);
		// Blend and alpha test are left enabled on exit, whatever the materials set.
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glPopMatrix();

    	if(lightingEnabled)
        	gl.glDisable(GL10.GL_LIGHTING);
  	}

	/**
	 * Deletes the loaded textures from the GL context
	 * @param gl
	 */
	public void dropTextures(GL10 gl) 
	{
		// Ids are only deleted when they were generated. Either way the flag is cleared, so the
		// next draw uploads the textures again.
		if (texturesReady)
			gl.glDeleteTextures(textureIds.length, textureIds, 0);
		texturesReady = false;
	}
	
	/**
	 * Forces the textures to be reloaded on the next draw
	 */
	public void reloadTextures() 
	{
		// This does not delete the old ids. Calling it without dropTextures leaves the previous GL
		// textures allocated.
		texturesReady = false;
	}

	/**
	 * Convert color struct to array
	 * @param color the color struct Color
	 * @param opacity the opacity
	 * @return A float array with 4 values
	 */
	private float[] getColorArray(Layar3DModel.Color color, float opacity) {
		return new float[] { color.r, color.g, color.b, opacity };
	}

	/**
	 * Create the textures
	 */
	void initTextures(GL10 gl) {
		// Textures are loaded only once per load cycle; later calls return until the flag is
		// cleared.
		if (materials == null || texturesReady)
			return;

		// Calculate the number of textures
		int n = 0;
		for (int i = 0; i < materials.length; i++) {
			if (materials[i].texture != null) {
				if (materials[i].texture.getType() == 2)
					n += ((AnimatedTexture) materials[i].texture).getFrameCount();
				else
					n++;
			}
		}
		// This holds one slot per static texture plus one per animation frame. For example, two
		// static textures and a 5-frame animation give 7.
		textureIds = new int[n];

		// Load the textures
		n = 0;
		for (int i = 0; i < materials.length; i++) {
			Layar3DModel.Material m = materials[i];
			if (m.texture != null) {
				// This records the first slot for the material, which draw() uses as the base
				// index for its texture and frames.
				m.textureId = n;
				if (m.texture.getType() == 2) {
					AnimatedTexture texture = (AnimatedTexture) m.texture;
					for (int j = 0; j < texture.getFrameCount(); j++) 
					{
						// Generate the texture id
						gl.glGenTextures(1, textureIds, n);
						// Enable the texture state
						gl.glEnable(GL10.GL_TEXTURE_2D);
						// Bind the texture
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[n]);
						// Set the filtering
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
						// Set the texture to repeat
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
						// Decode the bitmap
						Bitmap bitmap = BitmapFactory.decodeByteArray(texture.getFrameData(j), 0, texture.getFrameData(j).length);
						// Convert to a texture
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
						// The pixels are already copied into GL by texImage2D, so the bitmap can
						// be released right away.
						bitmap.recycle();
						n++;
					}
				} else {
					// Generate the texture id
					gl.glGenTextures(1, textureIds, n);
					// Enable the texture state
					gl.glEnable(GL10.GL_TEXTURE_2D);
					// Bind the texture
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[n]);
					// Set the filtering
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					// Set the texture to repeat
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
					// Decode the bitmap
					Bitmap bitmap = BitmapFactory.decodeByteArray(m.texture.getTextureData(), 0, m.texture.getTextureData().length);
					// Convert to a texture
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
					bitmap.recycle();
					n++;
				}
			}
		}
		
		// All textures loaded
		texturesReady = true;
	}

	/**
	 * Set the diffuse color for the given material
	 * @param material The index of the material that will have its diffuse colour changed
	 * @param r The red component of the new diffuse colour, between 0.0 and 1.0
	 * @param g The green component of the new diffuse colour, between 0.0 and 1.0
	 * @param b The blue component of the new diffuse colour, between 0.0 and 1.0
	 */
	public void setDiffuseColor(int material, float r, float g, float b) {
		// This writes straight into the model's material objects, which draw() reads on every
		// frame. An out-of-range index throws.
		this.materials[material].diffuseColor.r = r;
		this.materials[material].diffuseColor.g = g;
		this.materials[material].diffuseColor.b = b;
	}

	public Layar3DModel.Material[] getMaterials() {
		return this.materials;
	}

	/**
	 * Start animation of the textures.
	 */
	void startAnimation() {
		// materials must not be null here, unlike initTextures, which tolerates null.
		for (int i = 0; i < materials.length; i++) {
			if (materials[i].texture != null && materials[i].texture.getType() == 2) {
				((AnimatedTexture) materials[i].texture).start();
			}
		}
	}

	/**
	 * Stop animation of the textures.
	 */
	void stopAnimation() {
		for (int i = 0; i < materials.length; i++) {
			if (materials[i].texture != null && materials[i].texture.getType() == 2) {
				((AnimatedTexture) materials[i].texture).stop();
			}
		}
	}

	/**
	 * Is dynamic lighting enabled?
	 * @return True if dynamic lighting is enabled
	 */
	public boolean isLightingEnabled() {
		return lightingEnabled;
	}

	/**
	 * Sets whether dynamic lighting is enabled or not.
	 * @param lightingEnabled True if dynamic lighting is to be enabled
	 */
	public void setLightingEnabled(boolean lightingEnabled) {
		this.lightingEnabled = lightingEnabled;
	}
}
