/*
 * Lazily turns category icons into GL textures, indexed by category id. On each call,
 * initTexture() uses a bitmap already in memory, or else reads one from the disk cache, or else
 * starts a background download. Only one download runs at a time. A downloaded bitmap becomes a
 * texture on a later initTexture() call, so callers must keep calling it from the GL thread.
 */
package com.pelvalia.core;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.os.AsyncTask;

import com.pelvalia.App;
import com.pelvalia.data.ImageCache;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class StreamTextureManager
{
    /**
     * -1 means no GL texture exists yet for that id.
     */
    int[] textureIds;
    /**
     * Set while a download for the id is pending, and left set if that download returns null, so
     * that id is skipped from then on.
     */
    boolean[] noIcon;
    Bitmap[] bitmaps;
    /**
     * The single in-flight download, or null when none is running.
     */
    DownloadTask task = null;
    
    public StreamTextureManager(int maxTextures)
    {
    	textureIds = new int[maxTextures];
    	noIcon = new boolean[maxTextures];
    	bitmaps = new Bitmap[maxTextures];
    	for (int i = 0; i < maxTextures; i++)
    	{
    		textureIds[i] = -1;
    	}
    }
    
    public int getTextureId(int id)
    {
    	// Out-of-range ids return -1, the same as an id with no texture.
    	if (id >= 0 && id < textureIds.length)
    	{
    		return textureIds[id];
    	}
    	return -1;
    }
    
    
    public void initTexture(int id, GL10 gl)
    {
        // Load the category icon texture, from memory, disk or network
    	if (id >= 0 && id < textureIds.length && textureIds[id] == -1 && !noIcon[id])
    	{
        if (bitmaps[id] != null) {
    		initTexture(id, gl, bitmaps[id]);
        } else {
            bitmaps[id] = ImageCache.readCategoryIcon(id, 64, false);
            if (bitmaps[id] == null){// not cached on disk
                // If another download is running, nothing is marked, so a later call retries the
                // disk read and then the download.
                if (task == null) {
                    // only one category icon is downloaded at a time
                    noIcon[id] = true;
                    task = new DownloadTask(id);
                    task.execute();
                }
            }            
        }
    	}
    }
    
    private void initTexture(int id, GL10 gl, Bitmap bitmap)
    {
    	// Writes the new texture name straight into textureIds[id].
    	gl.glGenTextures(1, textureIds, id);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[id]); 
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);    
    }
    
    /**
     * Only forgets the texture names; GL textures are not deleted. The bitmaps are kept, so the
     * next initTexture() uploads again from memory.
     */
    public void resetTextures()
    {
    	for (int i = 0; i < textureIds.length; i++)
    	{
        		textureIds[i] = -1;
    	}
    }
    
    private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private int category;
        
        public DownloadTask(int category) {
            this.category = category;
        }
        
        @Override
        protected Bitmap doInBackground(Void... data) {
        	String baseURL = App.getCategoryManager().getCategoryBaseURL();
            return ImageCache.downloadCategoryIcon(baseURL, category, 64, false);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves noIcon set, so this category is not requested again.
            if (bitmap != null)
            {
                bitmaps[category] = bitmap;                
                noIcon[category] = false;
            }
            // Cleared on success and on failure alike, which lets the next id start its own
            // download.
            task = null;
        }
    }
}
