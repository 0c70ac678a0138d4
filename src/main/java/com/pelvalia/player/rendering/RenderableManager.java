/*
 * Builds and caches the renderables and textures that player scene nodes display. Nodes go to
 * assignPoiRenderable or assignQrRenderable, which choose by content type: some renderables are
 * built at once from off-screen views or native factories, while others are fetched through the
 * logo loader. Requests for a URL that is already loading are queued in pending maps, so only one
 * load runs per URL. Finished renderables and textures are held by weak references, so the caches
 * never keep them alive. A few shared placeholders are created lazily and live until
 * destroyRenderables drops them together with the caches.
 */
package com.pelvalia.player.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalia.core.media.MediaType;
import com.pelvalia.core.model.Texture;
import com.pelvalia.core.rendering.Renderable;
import com.pelvalia.core.rendering.opengl.VideoTexture;
import com.pelvalia.core.rendering.opengl.renderables.AudioRenderable;
import com.pelvalia.core.rendering.opengl.renderables.VideoRenderable;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.data.AnchorType;
import com.pelvalia.data.POI;
import com.pelvalia.data.loader.LayerLogoLoader;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.LayoutIds;
import com.pelvalia.player.ResourceIds;
import com.pelvalia.player.StringIds;
import com.pelvalia.player.ViewIds;
import com.pelvalia.player.rendering.renderable.HtmlRenderable;
import com.pelvalia.player.rendering.renderable.ThrobberRenderable;
import com.pelvalia.player.scenegraph.JNINode;
import com.pelvalia.player.scenegraph.PoiNode;
import com.pelvalia.player.scenegraph.QrNode;
import com.pelvalia.player.vision.qrcode.QrCodeType;
import com.pelvalia.util.DeviceQuirks;
import com.pelvalia.util.ViewRenderUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as a central factory and cache for the renderables and textures used by the player.
 */
public class RenderableManager {
	static final String TAG = RenderableManager.class.getSimpleName();
	/**
	 * Side length in pixels of the square QR card bitmaps; both the measure specs and the bitmap
	 * use it.
	 */
	private static final int qrSize = 220;

	/**
	 * Renderables by URL, held weakly so an entry's value turns null once nothing else references
	 * it; also holds the two default-icon marker keys.
	 */
	Map<String, WeakReference<Renderable>> renderableCache;
	/**
	 * Requests waiting on a URL while a single load for it runs; requestIcon guards it with its
	 * own monitor.
	 */
	Map<String, Set<IconRequest>> pendingIcons;
	/**
	 * Keyed by TextureKey, which combines the key string with the split-alpha and mipmap flags, so
	 * one source can have several cached variants.
	 */
	Map<TextureKey, WeakReference<Texture>> textureCache;
	/**
	 * Keyed by the plain key string, so requests that differ only in flags share one in-flight
	 * load; each TextureRequest records its own flags.
	 */
	Map<String, Set<TextureRequest>> pendingTextures;

	private LayerLogoLoader textureLoader;
	private ThrobberRenderable throbberRenderable;
	private Renderable noContentRenderable;
	private Renderable unsupportedRenderable;
	private Renderable emptyRenderable;
	private Layer20 layer;
	private Context context;
	private Handler handler;

	GenericShaderManager shaderManager;

	public RenderableManager(Context context, LayerLogoLoader textureLoader, GenericShaderManager shaderManager) {
		this.context = context;
		// A Handler built without a looper argument binds to the constructing thread's looper, so
		// the manager must be created on a thread that has one; HTML renderables receive it.
		handler = new Handler();

		this.textureLoader = textureLoader;
		this.shaderManager = shaderManager;
		renderableCache = new HashMap<>();
		pendingIcons = new HashMap<>();
		textureCache = new HashMap<>();
		pendingTextures = new HashMap<>();
	}

	/**
	 * Renders the QR card layout off-screen into a qrSize square ARGB bitmap. A zero drawable or
	 * string id, or a null detail, leaves the template's own icon or text in place. The container
	 * only supplies layout params to the inflated root and is never attached.
	 */
	private static Bitmap createQrBitmap(Context context, int drawableId, int textStringId, String detail) {
		ViewGroup container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = LayoutInflater.from(context);
		View template = inflater.inflate(LayoutIds.layar_view_qrcode_template, container, false);
		ImageView iv = (ImageView)template.findViewById(ViewIds.icon);

		if(drawableId != 0){
			iv.setImageResource(drawableId);
		}

		TextView tv = (TextView)template.findViewById(ViewIds.title);

		if (textStringId != 0) {
			tv.setText(textStringId);
		}

		tv = (TextView)template.findViewById(ViewIds.text);

		if (detail != null) {
			tv.setText(detail);
		}

		// The view is never attached to a window, so it must be measured and laid out by hand;
		// otherwise it keeps zero size and draws nothing into the bitmap.
		template.measure(View.MeasureSpec.makeMeasureSpec(qrSize, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(qrSize, View.MeasureSpec.EXACTLY));

		template.layout(0, 0, qrSize, qrSize);

		Bitmap bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		template.draw(c);

		return bitmap;
	}

	/**
	 * Same off-screen rendering as createQrBitmap, but with the plain-text layout, which shows
	 * only the raw QR text.
	 */
	private static Bitmap createQrTextBitmap(Context context, String qrText) {
		ViewGroup container = new LinearLayout(context);

		container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LayoutInflater inflater = LayoutInflater.from(context);
		View template = inflater.inflate(com.pelvalia.player.LayoutIds.layar_view_qrcode_plaintext, container, false);
		TextView tv = (TextView)template.findViewById(ViewIds.text);

		if (qrText != null) {
			tv.setText(qrText);
		}

		template.measure(View.MeasureSpec.makeMeasureSpec(qrSize, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(qrSize, View.MeasureSpec.EXACTLY));

		template.layout(0, 0, qrSize, qrSize);

		Bitmap bitmap = Bitmap.createBitmap(qrSize, qrSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		template.draw(c);

		return bitmap;
	}

	/**
	 * Returns null both when the key was never cached and when its texture has already been
	 * collected.
	 */
	private Texture getCachedTexture(TextureKey key) {
		WeakReference<Texture> weakRef = textureCache.get(key);

		return (weakRef == null) ? null : weakRef.get();
	}

	/**
	 * Convenience method for creating a textured renderable with an origin of (0, 0).
	 */
	public static Renderable createTexturedRenderable(Texture texture, GenericShaderManager shaderManager) {
		return createTextureRenderable(texture, shaderManager, false, 0, 0);
	}

	/**
	 * Convenience method for creating a textured renderable with a flexible origin.
	 */
	public static Renderable createTexturedRenderable(Texture texture, GenericShaderManager shaderManager, float originX, float originY) {
		return createTextureRenderable(texture, shaderManager, false, originX, originY);
	}

	public static Renderable createTexturedRenderable(Texture texture, GenericShaderManager shaderManager, boolean hasAlphaSplit) {
		return createTextureRenderable(texture, shaderManager, hasAlphaSplit, 0, 0);
	}

	/**
	 * Native factories; the Java overloads above only fill in defaults (no alpha split, origin 0,
	 * 0).
	 */
	public static native Renderable createTextureRenderable(Texture texture, GenericShaderManager shaderManager, boolean hasAlphaSplit, float originX, float originY);

	public static native Renderable createEmptyRenderable(GenericShaderManager shaderManager, float originX, float originY);

	public static native Renderable createModelRenderable(String filename, GenericShaderManager shaderManager);

	/**
	 * Returns null both for an unknown URL and for a renderable that has already been collected.
	 */
	private Renderable getCachedRenderable(String url) {
		WeakReference<Renderable> weakRef = renderableCache.get(url);

		return (weakRef == null) ? null : weakRef.get();
	}

	/**
	 * assignPoiRenderable passes the POI's icon id as iconSize, so an icon id 5 with name "inner"
	 * yields a path ending in "/ciw/5/inner_high.png" on the configured image host.
	 */
	private String buildImageUrl(String layerName, int iconSize, String name) {
		return "http://" + com.pelvalia.player.PlayerConfig.getInstance().getImageServerHost() + "/images/" + layerName + "/ciw/" + iconSize + "/" + name + "_high.png";
	}

	private void requestIcon(String url, MediaType mediaType, IconCallback callback) {
		requestIcon(url, mediaType, callback, 0, 0, 0);
	}

	private void requestIcon(String url, MediaType mediaType, IconCallback callback, float originX, float originY) {
		requestIcon(url, mediaType, callback, 0, originX, originY);
	}

	/**
	 * Delivers a renderable for url to callback, either at once from the cache or after a load.
	 * benefactor is passed back to fillWith to say which slot to fill: callers here use 0 for main
	 * icons and 1 for focus icons and video thumbnails. The whole lookup runs under the
	 * pendingIcons lock, so two callers cannot both start a load for one URL.
	 */
	private void requestIcon(String url, MediaType mediaType, IconCallback callback,
							 int benefactor, float originX, float originY) {
		synchronized(pendingIcons) {
			Renderable renderable = getCachedRenderable(url);

			// Handles the marker URLs that assignPoiRenderable sets when a POI has no icon id. The
			// default bitmap is rebuilt from the layer's style on every such request, which needs
			// layer to be set, as it always is on that path.
			if (url == "default_icon_url") {
				// For default icons create default renderables.
				Bitmap bitmap = com.pelvalia.core.DefaultIconFactory.createBitmap(context, 0, layer.getIconStyle(), -1);
				renderable = createTextureRenderable(new ImageTexture(bitmap), shaderManager, false, originX, originY);
				renderableCache.put(url, new WeakReference<>(renderable));

			} else if (url == "default_focus_url") {
				// For default icons create default renderables.
				Bitmap bitmap = com.pelvalia.core.DefaultIconFactory.createBitmap(context, 0, layer.getFocusStyle(), -1);
				renderable = createTextureRenderable(new ImageTexture(bitmap), shaderManager, false, originX, originY);
				renderableCache.put(url, new WeakReference<>(renderable));
			}

			// On a hit the callback runs synchronously on the caller's thread while the lock is
			// still held.
			if(renderable != null) {
				callback.fillWith(benefactor, renderable);

			} else if(pendingIcons.containsKey(url)) {
				// This URL is already being loaded by another...
				Set<IconRequest> requests = pendingIcons.get(url);
				requests.add(new IconRequest(callback, benefactor));

			} else {
				// This URL is not being loaded yet...
				Set<IconRequest> requests = new HashSet<>();
				requests.add(new IconRequest(callback, benefactor));
				pendingIcons.put(url, requests);

				// Only the first request for a URL starts a load, and the listener gets that
				// request's media type and origin; later requests join the set without their own
				// origin.
				textureLoader.load(url, new IconLoadListener(this, mediaType, originX, originY));
			}
		}
	}

	/**
	 * Takes the "id" query parameter, falls back to "q", and otherwise returns the empty string;
	 * "a/b?id=7&q=9" gives "7".
	 */
	private static String getQueryValue(String fullUrl) {
		Uri uri = Uri.parse(fullUrl);
		String value = uri.getQueryParameter("id");

		if (value == null) {
			value = uri.getQueryParameter("q");
		}
		if (value != null) {
			return value;
		}
		return "";
	}

	/**
	 * Strips one of two recognised prefixes, if present, and everything from the first "?"; text
	 * with neither prefix keeps its start, so "abc?x=1" gives "abc".
	 */
	private static String getLayarUrlPath(String fullUrl) {
		String prefix = "";

		if (fullUrl.startsWith("layar://")) {
			prefix = "layar://";
		} else if (fullUrl.startsWith("http://m.vendor.example/open/")) {
			prefix = "http://m.vendor.example/open/";
		}
		int qIndex = fullUrl.indexOf("?");
		if (qIndex >= 0) {
			return fullUrl.substring(prefix.length(), qIndex);
		}
		return fullUrl.substring(prefix.length());
	}

	/**
	 * Returns null when the text has no host, in which case the card keeps its template detail
	 * text.
	 */
	private static String extractHost(String text) {
		Uri uri = Uri.parse(text);
		String host = uri.getHost();
		return host;
	}

	/**
	 * An FN line always sets the name. An N line is used only while no name has been found: "B;A"
	 * becomes "A B", and a value without a semicolon is used as it is.
	 */
	private static String parseVCardName(String vCard) {
		String name = "";

		String[] lines = vCard.split("\n");
		for (String line: lines) {
			if (line.startsWith("FN:")) {
				name = line.substring(3);
			}
			if ("".equals(name) && line.startsWith("N:")) {
				String[] nameParts = line.substring(2).split(";");
				if (nameParts.length > 1) {
					name = nameParts[1] + " " + nameParts[0];
				}
				else {
					name = nameParts[0];
				}
			}
		}

		return name;
	}

	/**
	 * Drops everything up to the first colon and any query; "mailto:x?subject=y" gives "x". With
	 * no colon, indexOf returns -1, so the whole text is kept.
	 */
	private static String extractEmailAddress(String rawMailTo) {
		String mailTo = rawMailTo.substring(rawMailTo.indexOf(":") + 1);

		int qIndex = mailTo.indexOf("?");
		if (qIndex >= 0) {
			mailTo = mailTo.substring(0, mailTo.indexOf("?"));
		}

		return mailTo;
	}

	/**
	 * Returns the text between the first and second colon, or "" when there is no colon;
	 * "sms:123:hi" gives "123". TEL codes also go through here.
	 */
	private static String extractSmsNumber(String rawSms) {
		String id = "";

		String[] parts = rawSms.split(":");
		if (parts.length > 1) {
			id = parts[1];
		}

		return id;
	}

	/**
	 * Created once with origin (1, 1) and shared until destroyRenderables.
	 */
	public Renderable getEmptyRenderable() {
		if (emptyRenderable == null) {
			emptyRenderable = createEmptyRenderable(shaderManager, 1, 1);
		}
		return emptyRenderable;
	}

	public void setLayer(Layer20 layer) {
		this.layer = layer;
	}

	/**
	 * Unlike getEmptyRenderable, builds a fresh, uncached renderable with the given origin on each
	 * call.
	 */
	public void setEmptyRenderable(JNINode node, float originX, float originY) {
		Renderable renderable = createEmptyRenderable(shaderManager, originX, originY);
		node.setRenderable(renderable);
	}

	/**
	 * A null url leaves the node's current renderable untouched.
	 */
	public void setIcon(JNINode node, String url, float originX, float originY) {
		if(url != null) {
			requestIcon(url, MediaType.IMAGE, new NodeIconCallback(this, node), originX, originY);
		}
	}

	/**
	 * Without content, only geolocation-anchored POIs get icons: an explicit iconUrl is used on
	 * its own. Otherwise, when a layer is set, an icon id above zero yields server URLs for the
	 * inner and focus images, and any other id yields the default-icon markers. With content, the
	 * media type decides, and an unknown type gets the shared unsupported renderable.
	 */
	public void assignPoiRenderable(PoiNode node) {
		POI poi = node.getPoi();
		if (poi.content == null) {
			if (poi.anchor.getType() == AnchorType.GEOLOCATION) {
				String iconUrl = poi.iconUrl;
				String focusUrl = null;
				// With no layer and no iconUrl nothing is requested, so the node keeps whatever
				// renderable it had.
				if (iconUrl == null && layer != null) {
					if (poi.iconId > 0) {
						iconUrl = buildImageUrl(this.layer.getName(), poi.iconId, "inner");
						focusUrl = buildImageUrl(this.layer.getName(), poi.iconId, "focus");
					}
					else {
						iconUrl = "default_icon_url";
						focusUrl = "default_focus_url";
					}
				}
				if (iconUrl != null) {
					requestIcon(iconUrl, MediaType.ICON, node);
				}
				if (focusUrl != null) {
					// Slot 1 carries the focus image; the main icon uses slot 0.
					requestIcon(focusUrl, MediaType.ICON, node, 1, 0, 0);
				}
			}
		}
		else {
			MediaType type = MediaType.fromName(poi.content.type);
			if (type == null) {
				node.setRenderable(getUnsupportedRenderable());
				return;
			}
			switch (type) {
				case IMAGE:
				case MODEL:
				case GIF:
					// The throbber is set first so something shows while the load runs; the node
					// itself is the callback for the loaded result.
					if (poi.content.showThrobber) {
						node.setRenderable(getThrobberRenderable());
					}

					requestIcon(poi.content.url, type, node);
					break;

				case VIDEO_SPLITALPHA:
				case VIDEO:
					// Video is assigned at once; a thumbnail, if any, is loaded into slot 1 of the
					// video renderable rather than into the node.
					VideoRenderable videoRenderable = new VideoRenderable(context, poi, poi.content.url, this, shaderManager);
					videoRenderable.setSplitAlpha(type == MediaType.VIDEO_SPLITALPHA ? true : false);
					if (poi.content.thumbnailUrl != null) {
						requestIcon(poi.content.thumbnailUrl, MediaType.IMAGE, videoRenderable, 1, 0, 0);
					}
					node.setRenderable(videoRenderable);
					break;


				case AUDIO:
					node.setRenderable(new AudioRenderable(context, poi, poi.content.url, this, shaderManager));
					break;

				case HTML:
					node.setRenderable(new HtmlRenderable(context, handler, poi, shaderManager, getThrobberRenderable()));
					break;

				// Any other media type leaves the node unchanged.
				default:
					break;
			}
		}
	}

	/**
	 * Assigns a {@link Renderable} to the node based on the type of data in the QR code.
	 */
	public void assignQrRenderable(QrNode qrNode) {
		// Most cases render a card bitmap at once and scale the node by 1.4. L3D and GIF instead
		// start a load with the node as callback, so null is set here with scale 1.0 and the node
		// waits for the result. The default case sets null with scale 1.4.
		Renderable renderable = null;
		float scale = 1.0f;

		String qrText = qrNode.getText();
		QrCodeType qrCodeType = QrCodeType.fromText(qrText);
		switch (qrCodeType) {
			case MARKET:
				// The card's detail line is the app id taken from the "id" or "q" query parameter.
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, ResourceIds.layar_qrcode_icon_googleplay, StringIds.qrcode_googleplay, getQueryValue(qrText))), shaderManager);
				scale = 1.4f;
				break;

			case UNKNOWN:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, ResourceIds.layar_qrcode_icon_unknown, StringIds.qrcode_unknown, qrText)), shaderManager);
				scale = 1.4f;
				break;

			case TEXT:
				renderable = createTexturedRenderable(new ImageTexture(createQrTextBitmap(context, qrText)), shaderManager);
				scale = 1.4f;
				break;

			case LINK:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, com.pelvalia.player.ResourceIds.layar_qrcode_icon_web, StringIds.qrcode_web, extractHost(qrText))), shaderManager);
				scale = 1.4f;
				break;

			case LAYAR:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, com.pelvalia.player.ResourceIds.layar_qrcode_icon_layar, StringIds.qrcode_layer, getLayarUrlPath(qrText))), shaderManager);
				scale = 1.4f;
				break;

			case L3D:
				requestIcon(qrText, MediaType.MODEL, qrNode);
				break;

			case GIF:
				requestIcon(qrText, MediaType.GIF, qrNode);
				break;

			case TEL:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, ResourceIds.layar_qrcode_icon_tel, StringIds.qrcode_tel, extractSmsNumber(qrText))), shaderManager);
				scale = 1.4f;
				break;

			case EMAIL:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, ResourceIds.layar_qrcode_icon_email, StringIds.qrcode_email, extractEmailAddress(qrText))), shaderManager);
				scale = 1.4f;
				break;

			case SMS:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, ResourceIds.layar_qrcode_icon_sms, StringIds.qrcode_sms, extractSmsNumber(qrText))), shaderManager);
				scale = 1.4f;
				break;

			case VIDEO:
				POI.POIObject qrObject = new POI.POIObject();
				qrObject.url = qrText;
				//we pick the default Renderable for HC and "old" devices
				if(Build.VERSION.SDK_INT >= 14 &&  DeviceQuirks.noVideoTextures == false){

					renderable = new VideoRenderable(context, null, qrText, this, shaderManager);

				}else{

					renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, ResourceIds.layar_qrcode_icon_video, StringIds.qrcode_video, context.getResources().getString(StringIds.qrcode_video_text))), shaderManager);
				}
				scale = 1.4f;
				break;

			case GEO:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, com.pelvalia.player.ResourceIds.layar_qrcode_icon_geo, StringIds.qrcode_geo, context.getString(StringIds.qrcode_geo_text))), shaderManager);
				scale = 1.4f;
				break;

			case VCARD: {
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, com.pelvalia.player.ResourceIds.layar_qrcode_icon_vcard, StringIds.qrcode_vcard, parseVCardName(qrText))), shaderManager);
				scale = 1.4f;
				break;
			}

			case AUDIO:
				renderable = createTexturedRenderable(new ImageTexture(createQrBitmap(context, com.pelvalia.player.ResourceIds.layar_qrcode_icon_audio, StringIds.qrcode_audio, context.getString(StringIds.qrcode_audio_text))), shaderManager);
				scale = 1.4f;
				break;

			default:
				scale = 1.4f;
				break;
		}

		qrNode.setRenderable(renderable);
		qrNode.setScale(scale);
	}

	/**
	 * Video skips both the cache and the pending sets: each call builds a new VideoTexture and
	 * calls back at once. Other media go through the cache and the pending map under the
	 * pendingTextures lock. uploadEveryRenderpass reaches only video textures here.
	 */
	public void loadTexture(String key, MediaType mediaType, TextureCallback callback, boolean splitAlpha, boolean supportMipmaps, boolean uploadEveryRenderpass) {
		Log.d(TAG, "loadTexture: " + key + " " + splitAlpha + " " + supportMipmaps);

		if (mediaType == MediaType.VIDEO || mediaType == MediaType.VIDEO_SPLITALPHA) {
			VideoTexture videoTexture = new VideoTexture(key, uploadEveryRenderpass, true);
			videoTexture.setSplitAlpha(mediaType == MediaType.VIDEO_SPLITALPHA ? true : false);
			callback.onTextureLoaded(videoTexture);
			return;
		}

		synchronized(pendingTextures) {
			// The cache key includes both flags, so a texture cached without mipmaps is a miss for
			// a mipmapped request, while the pending check below compares only the key string.
			TextureKey textureKey = new TextureKey(this, key, splitAlpha, supportMipmaps);
			Texture texture = getCachedTexture(textureKey);

			if(texture != null) {
				callback.onTextureLoaded(texture);

			} else if(pendingTextures.containsKey(key)) {
				// This URL is already being loaded by another...
				Set<TextureRequest> requests = pendingTextures.get(key);
				requests.add(new TextureRequest(callback, splitAlpha, supportMipmaps));

			} else {
				// This URL is not being loaded yet...
				Set<TextureRequest> requests = new HashSet<>();
				requests.add(new TextureRequest(callback, splitAlpha, supportMipmaps));
				pendingTextures.put(key, requests);

				textureLoader.load(key, new TextureLoadListener(this, mediaType));
			}
		}
	}

	/**
	 * Created once and shared by every node that shows a throbber, including HTML renderables.
	 */
	public Renderable getThrobberRenderable() {
		if (throbberRenderable == null) {
			throbberRenderable = new ThrobberRenderable(context, shaderManager);
		}
		return throbberRenderable;
	}

	/**
	 * Rendered once from a 320 by 320 layout and reused until destroyRenderables.
	 */
	public Renderable getNoContentRenderable() {
		if (noContentRenderable == null) {
			Bitmap bitmap = ViewRenderUtil.renderLayout(context, com.pelvalia.player.LayoutIds.layar_view_vision_no_content, 320, 320);
			noContentRenderable = createTexturedRenderable(new ImageTexture(bitmap), shaderManager);
		}
		return noContentRenderable;
	}

	public Renderable getUnsupportedRenderable() {
		if (unsupportedRenderable == null) {
			Bitmap bitmap = ViewRenderUtil.renderLayout(context, com.pelvalia.player.LayoutIds.layar_view_unsupported_content, 320, 320);
			unsupportedRenderable = createTexturedRenderable(new ImageTexture(bitmap), shaderManager);
		}
		return unsupportedRenderable;
	}

	/**
	 * Calls {@link Renderable#reset()} on the shared renderables and on all cached
	 * renderables that are still referenced.
	 */
	public void resetRenderables() {
		if (throbberRenderable != null) {
			throbberRenderable.reset();
		}
		if (noContentRenderable != null) {
			noContentRenderable.reset();
		}
		if (unsupportedRenderable != null) {
			unsupportedRenderable.reset();
		}
		// Collected entries are skipped and the map itself is left unchanged.
		for(WeakReference<Renderable> weakRef : renderableCache.values()) {
			Renderable renderable = weakRef.get();
			if (renderable != null) {
				renderable.reset();
			}
		}
	}

	/**
	 * Calls {@link Renderable#destroy()} on all cached renderables that are still referenced
	 * and on the shared renderables, then clears the caches.
	 */
	public void destroyRenderables() {
		// Cached renderables are destroyed before the maps are cleared, since afterwards they
		// could no longer be reached from here; cached textures are only dropped, not destroyed.
		for(WeakReference<Renderable> weakRef : renderableCache.values()) {
			Renderable renderable = weakRef.get();
			if (renderable != null) {
				renderable.destroy();
			}
		}
		renderableCache.clear();
		textureCache.clear();
		// Nulling each shared field makes its lazy getter build a fresh instance on next use.
		if (throbberRenderable != null) {
			throbberRenderable.destroy();
			throbberRenderable = null;
		}
		if (noContentRenderable != null) {
			noContentRenderable.destroy();
			noContentRenderable = null;
		}
		if (emptyRenderable != null) {
			emptyRenderable.destroy();
			emptyRenderable = null;
		}
		if (unsupportedRenderable != null) {
			unsupportedRenderable.destroy();
			unsupportedRenderable = null;
		}
	}
}
