/*
 * Chooses what to draw for a point of interest from its estimated on-screen height: the full
 * content, a reduced version or an icon. Loads are requested from the content manager with slot
 * indices 0, 1 and 2. Finished results come back through setContentRenderable under the same
 * index. The loading flags block repeat requests while a load is pending, and resetRenderables
 * frees all three and clears the flags.
 */
package com.pelvalia.core;

import com.pelvalia.core.content.ContentRenderable;
import com.pelvalia.core.content.ContentRenderableManager;
import com.pelvalia.core.content.ContentType;
import com.pelvalia.data.POI;

public class GeoPOIRenderer extends POIRenderer {

	private static final String TAG = GeoPOIRenderer.class.getSimpleName();

	//Fixed view values are assumed here instead of querying the device display.
	private static final float FOV = 30;
	private static final float VIEW_HEIGHT = 320;
	private static final float FOV_RAD = (float)Math.toRadians(FOV);
	private static final float MIN_FULL_SIZE = 128;
	private static final float MIN_REDUCED_SIZE = 10;
	//slots refer to the array indices in loading[]
	private static final int SLOT_FULL = 0;
	private static final int SLOT_REDUCED = 1;
	private static final int SLOT_ICON = 2;

	private ContentRenderable fullRenderable;
	private ContentRenderable reducedRenderable;
	private ContentRenderable iconRenderable;

	/**
	 * One pending-request flag per slot, indexed by the SLOT_ constants. A flag stays set until a
	 * non-null renderable arrives for that slot or resetRenderables runs.
	 */
	private boolean loading[] = new boolean[3];

	public GeoPOIRenderer(POI poi, ContentRenderableManager contentManager) {
		super(poi, contentManager);
	}

	protected ContentRenderable selectRenderable() {
		ContentRenderable renderable;

		float displaySize = calculateDisplaySize();

		int slot = SLOT_ICON;

		// Dimension 1 or less always gets the icon. Otherwise, for example, a 10-unit object 100
		// units away gives 10/(100*tan 30°)*320 ≈ 55, under 128. So the reduced slot is chosen
		// when a distinct reduced URL exists, and the full slot if not.
		if (poi.dimension > 1 && displaySize > MIN_FULL_SIZE)
			{
				slot  =  SLOT_FULL;
			}
				else if(poi.dimension > 1)
			{
			if ( (poi.object.reducedURL != null) && 
			      !poi.object.reducedURL.equals(poi.object.url) )
				{
				slot = SLOT_REDUCED;
				}
					else
				{
				slot = SLOT_FULL;
				}
			}

		// Cases fall through: while the full renderable is missing, the reduced one is requested
		// and returned instead. With neither loaded, the default case returns fullRenderable,
		// which is null. The icon case follows default, so only a direct match reaches it.
		switch (slot)
			{
			case SLOT_FULL:
				if (fullRenderable == null && !deleted && !loading[slot]) {
					ContentType contentType = ContentType.parse(poi.object.contentType);
					contentManager.loadContentRenderable(contentType, poi.object.url, this, 0, poi);
					loading[slot] = true;
				}
				if (fullRenderable != null)
					{
					renderable = fullRenderable;
					break;
					}
			case SLOT_REDUCED:
				if(reducedRenderable == null && !deleted && !loading[SLOT_REDUCED] && poi.object.reducedURL != null && !poi.object.reducedURL.equals(poi.object.url) )
					{
					ContentType contentType = ContentType.parse(poi.object.contentType);
					contentManager.loadContentRenderable(contentType, poi.object.reducedURL, this, 1, poi);
					loading[SLOT_REDUCED] = true;
					}
				if (reducedRenderable != null)
					{
					renderable = reducedRenderable;
					break;
					}
			default:
				renderable = fullRenderable;
				break;
			case SLOT_ICON:
				if (iconRenderable == null && !deleted && !loading[slot])
					{
					contentManager.loadIconRenderable(poi, this, 2);
					loading[slot] = true;
					}
				renderable = iconRenderable;
				break;
			}

		return renderable;
	}

	/**
	 * A null renderable is stored but leaves that slot's loading flag set, so the slot is not
	 * requested again until resetRenderables.
	 */
	public void setContentRenderable(int slot, ContentRenderable renderable) {
		switch (slot)
			{
			case SLOT_FULL:
				fullRenderable = renderable;
				break;
			case SLOT_REDUCED:
				reducedRenderable = renderable;
				break;
			case SLOT_ICON:
				iconRenderable = renderable;
				break;
			default:
				break;
			}
		if (renderable != null) {
			loading[slot] = false;
		}
	}

	protected void resetRenderables() {
		loading[SLOT_FULL] = false;
		loading[SLOT_REDUCED] = false;
		loading[SLOT_ICON] = false;
		if (fullRenderable != null)
			fullRenderable.clearResources();
		if (reducedRenderable != null)
			reducedRenderable.clearResources();
		if (iconRenderable != null)
			iconRenderable.clearResources();
		fullRenderable = null;
		reducedRenderable = null;
		iconRenderable = null;
	}

	@Override
	protected boolean isLoading() {
		return loading[0] || loading[1] || loading[2];
	}

	private float calculateDisplaySize() {
		float result = 0;
		if (poi.object != null)
			{
				//Heuristic that assumes the poi is always facing the user directly.
				float sz = poi.object.size;
				if (poi.transform != null)
					{
						sz *= poi.transform.scale;
					}

				// With a positive size, a geodistance of zero gives infinity, which passes the
				// full-size threshold.
				result = (float) ( (sz/(poi.geodistance*Math.tan(FOV_RAD))) * VIEW_HEIGHT);
			}
		return result;
	}

	@Override
	public void resetTextures() {
		super.resetTextures();
		if (fullRenderable != null) fullRenderable.resetTextures();
		if (reducedRenderable != null) reducedRenderable.resetTextures();
		if (iconRenderable != null) iconRenderable.resetTextures();
	}
}
