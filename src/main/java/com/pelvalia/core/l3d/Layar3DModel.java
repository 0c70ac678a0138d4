package com.pelvalia.core.l3d;

/** The 3D model contained in a Layar3D file is loaded into this class.
 *  The model contains a list of three-dimensional coordinates, a list of
 *  two-dimensional texture coordinates, normals, materials and a list of
 *  faces. A face consists of 3 references to the vertex coordinates and 3
 *  references to the texture coordinates and normals, each.
 */
public class Layar3DModel {

	public static class Material {
		public String name;						// name of the material
		public Layar3DModel.Color ambientColor=new Layar3DModel.Color();
		public Layar3DModel.Color diffuseColor=new Layar3DModel.Color();
		public Layar3DModel.Color specularColor=new Layar3DModel.Color();
		public float specularExponent;
		public float opacity = 1.0f;
		public Texture texture;
		public int textureId;
		public int shader = 0;
		public boolean blend = true;
		public int blendFunc = 0;
	}
	
	public static class Color {
		public float r, g, b;
	}
	
	public static class Coord3D {
		public float x, y, z;
	}
	
	public static class Coord2D {
		public float u, v;
	}
	
	/**
	 * Per corner, these are indices into vertices, textureCoords and normals; t and n stay 0 when
	 * the file has none.
	 */
	public static class Face {
		public int[] v = new int[3];
		public int[] t = new int[3];
		public int[] n = new int[3];
	}

	/**
	 * Maps a face index to an index in materials.
	 */
	public static class UseMaterial {
		public int faceIndex;
		public int material;
	}
	
	public Layar3DModel.Coord3D[] vertices;
	public Layar3DModel.Coord2D[] textureCoords;
	public Layar3DModel.Coord3D[] normals;
	public Layar3DModel.Material materials[];
	public Layar3DModel.Face faces[];
	public Layar3DModel.UseMaterial[] useMaterial;
	
	public Coord3D boundingBoxMin, boundingBoxMax;
	
	/**
	 * Both corners start at the origin, so the box the loader builds always contains (0,0,0).
	 */
	public Layar3DModel() {
		boundingBoxMin = new Coord3D();
		boundingBoxMax = new Coord3D();
	}


	
}
