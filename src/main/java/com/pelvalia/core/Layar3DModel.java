/*
 * Holds a 3D model as plain data: vertex, normal and texture-coordinate arrays, faces, materials
 * and material uses, and a bounding box. The nested types hold values only, with defaults set by
 * their initializers and constructors.
 */
package com.pelvalia.core;

public class Layar3DModel {
    Coord3D[] vertices;
    Coord3D[] normals;
    Coord2D[] textureCoords;

    Material[] materials;

    Face[] faces;
    UseMaterial[] useMaterial;
    
    /**
     * Both corners start as zero coordinates rather than null.
     */
    Coord3D boundingBoxMin = new Coord3D();
    Coord3D boundingBoxMax = new Coord3D();
    
    static class Color {
        float r;
        float g;
        float b;
    }

    static class Coord3D {
        float x;
        float y;
        float z;
    }

    static class Coord2D {
        float u;
        float v;
    }

    static class Face {
        public Face() {
            v = new int[3];
            t = new int[3];
            n = new int[3];
        }

        int[] v;
        int[] t;
        int[] n;
    }

    static class UseMaterial {
        int material;
        int faceIndex;
    }

    static class Material {
        String name;
        int textureId;
        Texture texture;
        Color ambientColor;
        Color diffuseColor;
        Color specularColor;
        float specularExponent;
        float opacity = 1;
        int shader = 0;
        boolean blend = true;
        int blendFunc = 0;

        /**
         * All three colors are allocated here, so they start non-null with zero components;
         * opacity starts at 1 and blending on.
         */
        public Material() {
            this.ambientColor = new Color();
            this.diffuseColor = new Color();
            this.specularColor = new Color();
        }
    }

}
