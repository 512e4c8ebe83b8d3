/*
 * Shows one image, or a horizontal strip of animation frames, inside a widget whose source is a
 * URL or raw bytes. The URL constructors and setters resolve the address against the application
 * base URL and call preload. preload fills the shared AppState.imageCache from multipart cid
 * parts, stored images, packaged resources or a queued network GET. measure and paint call
 * loadImage while neither image nor sprite is set, so an image still downloading draws nothing and
 * is tried again on each later pass. Script code reads and changes the widget through
 * getAttribute, setAttribute and invokeMethod, using negative ids.
 */
package unnamed;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageItem extends Widget {
    /**
     * Kept even while no sprite exists, so that updateSprite can apply it again to a newly built
     * sprite.
     */
    private int currentFrame = 0;
    /**
     * Zero means a single plain image. Any other value cuts the image horizontally into that many
     * equal frames.
     */
    private int frameCount;
    /**
     * Null until a load succeeds, and set back to null once a sprite takes over the frames.
     */
    public Image image;
    /**
     * Always stored after resolution against AppState.getBaseUrl(). It is the key into
     * AppState.imageCache and storedImages.
     */
    private String imageUrl;
    /**
     * 0 asks for an immediate download. 1 and 2 come from parsePriority, and both defer the
     * download.
     */
    private int priority;
    /**
     * -1 in either requested dimension turns off scaling in scaleImage.
     */
    private int requestedHeight;
    private int requestedWidth;
    private int backgroundColor;
    private boolean fit;
    private Sprite sprite;

    /**
     * The cid part may be raw bytes, a ready Image or a DataBlock. A decoded image is cached under
     * the full "cid:" URL, not under the bare cid. A missing part or any other type leaves the
     * cache unchanged and returns false.
     */
    private static boolean loadCidImage(String url, String cid) {
        Image image = null;
        Object part = AppState.cidParts.get(cid);
        if (part instanceof byte[]) {
            byte[] bytes = (byte[]) part;
            image = Image.createImage(bytes, 0, bytes.length);
        } else if (part instanceof Image) {
            image = (Image) part;
        } else if (part instanceof DataBlock) {
            byte[] data = ((DataBlock) part).data;
            image = Image.createImage(data, 0, data.length);
        }
        if (image != null) {
            AppState.imageCache.put(url, image);
            return true;
        }
        return false;
    }

    /**
     * Builds the image straight from encoded bytes. No URL is set and nothing is preloaded.
     */
    public ImageItem(byte[] data, int frameCount, boolean isElement, int requestedWidth, int requestedHeight) {
        if (isElement) {
            setType("image");
        }
        this.frameCount = frameCount;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.image = Image.createImage(data, 0, data.length);
        this.image = scaleImage(this.image, requestedWidth, requestedHeight);
        updateSprite();
    }

    /**
     * Order matters here. A stored image overrides whatever the cid step cached. A URL that is
     * already cached, including one holding the "null" marker, is never requested twice. With
     * priority 0 a 6-element request (method, URL, four nulls) goes onto request queue 1. Any
     * other priority only records the URL in deferredImageUrls. A local: URL loads a packaged
     * resource by its path, and an IOException just leaves it uncached.
     */
    public static void preload(String url, int priority) {
        if (url != null && url.trim().length() > 0) {
            if (url.startsWith("cid:")) {
                String cid = url.substring(4);
                if (AppState.cidParts.containsKey(cid)) {
                    loadCidImage(url, cid);
                }
            }
            if (AppState.storedImages.containsKey(url)) {
                AppState.imageCache.put(url, AppState.storedImages.get(url));
                return;
            }
            if (!AppState.imageCache.containsKey(url)) {
                if (url.startsWith("cid:")) {
                    loadCidImage(url, url.substring(4));
                    return;
                }
                if (url.startsWith("local:")) {
                    try {
                        AppState.imageCache.put(url, Image.createImage(url.substring(6)));
                    } catch (IOException e) {
                        return;
                    }
                } else {
                    // "null" marks the image as requested but not yet loaded
                    AppState.imageCache.put(url, "null");
                    if (0 != priority) {
                        AppState.deferredImageUrls.addElement(url);
                    } else {
                        Vector request = new Vector();
                        request.addElement("GET");
                        request.addElement(url);
                        request.addElement(null);
                        request.addElement(null);
                        request.addElement(null);
                        request.addElement(null);
                        ((Vector) AppState.requestQueues.elementAt(1)).addElement(request);
                    }
                }
            }
        }
    }

    public final void release() {
        super.release();
        this.imageUrl = null;
        this.image = null;
        this.sprite = null;
    }

    /**
     * A stored image counts as recently used: the search runs from the end of storedImageOrder,
     * and the first match is moved to the end. A missing entry or the "null" marker changes
     * nothing, so image stays null and the next measure or paint tries again. silent only
     * suppresses notifyChanged.
     */
    public final void loadImage(boolean silent) {
        if (this.imageUrl != null) {
            Object cached = AppState.storedImages.get(this.imageUrl);
            if (cached != null) {
                int size = AppState.storedImageOrder.size();
                while (true) {
                    int i = size - 1;
                    if (i < 0) {
                        break;
                    }
                    if (this.imageUrl.equals(AppState.storedImageOrder.elementAt(i))) {
                        // move the URL to the end of the usage order
                        AppState.storedImageOrder.removeElementAt(i);
                        AppState.storedImageOrder.addElement(this.imageUrl);
                        break;
                    }
                    size = i;
                }
            } else {
                cached = AppState.imageCache.get(this.imageUrl);
            }
            if (null != cached && !"null".equals(cached)) {
                this.image = (Image) cached;
                // The image is scaled on every load, and scaleImage also writes the scaled copy
                // back to the cache.
                this.image = scaleImage(this.image, this.requestedWidth, this.requestedHeight);
                updateSprite();
                boolean changed = false;
                if (this.image != null) {
                    // A notification fires only when both dimensions differ, and never when silent is
                    // true.
                    if (this.width != this.image.getWidth() && this.height != this.image.getHeight() && !silent) {
                        changed = true;
                    }
                } else {
                    if (this.sprite != null && this.width != this.sprite.getWidth() && this.height != this.sprite.getHeight() && !silent) {
                        changed = true;
                    }
                }
                if (changed) {
                    notifyChanged();
                }
            }
        }
    }

    /**
     * The intrinsic size is the whole image, or one frame for a sprite. clampSize and resolveSize
     * then adjust it against the parent's inner size. With nothing loaded, width and height keep
     * what super.measure set.
     */
    public final void measure(int parentInnerWidth, int parentInnerHeight) {
        super.measure(parentInnerWidth, parentInnerHeight);
        if (this.image == null && this.sprite == null) {
            loadImage(false);
        }
        if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        } else if (this.sprite != null) {
            this.width = this.sprite.getWidth();
            this.height = this.sprite.getHeight();
        }
        clampSize();
        resolveSize(parentInnerWidth, parentInnerHeight);
    }

    /**
     * Draws only when both paintEnabled and debugging are set.
     */
    public final void paint(Graphics graphics, int containerX, int containerY, int containerWidth, int containerHeight, int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
        if (this.paintEnabled && this.debugging) {
            resolvePosition(GameView.pendingDx, GameView.pendingDy);
            super.paint(graphics, containerX, containerY, containerWidth, containerHeight, containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
            if (this.image == null && this.sprite == null) {
                loadImage(false);
            }
            // The clip is set to the inner content box before drawing and restored afterwards, so
            // an image larger than that box is cut off at its edges.
            clipTo(graphics, this.contentX, this.contentY, this.innerWidth, this.innerHeight);
            if (this.image != null) {
                // The draw position is the content origin plus the shared GameView pending offset,
                // and the same applies to the sprite branch.
                graphics.drawImage(this.image, this.contentX + GameView.pendingDx, this.contentY + GameView.pendingDy, Graphics.TOP | Graphics.LEFT);
            } else if (this.sprite != null) {
                this.sprite.setPosition(this.contentX + GameView.pendingDx, this.contentY + GameView.pendingDy);
                this.sprite.paint(graphics);
            }
            restoreClip(graphics);
            // Subtracts this widget's resolved position from the shared GameView offset once
            // drawing is finished.
            GameView.addOffset(-this.resolvedX, -this.resolvedY);
        }
    }

    /**
     * The value must be a String URL, and the cast fails for any other type. getValue returns the
     * Image instead, which is null while a sprite holds the frames.
     */
    public final void setValue(Object obj) {
        setImageUrl((String) obj);
    }

    public final Object getValue() {
        return this.image;
    }

    public ImageItem(String url, int frameCount, boolean isElement, String priority) {
        this(url, frameCount, isElement, -1, -1, priority, false, 0);
    }

    public ImageItem(String url, int frameCount, boolean isElement) {
        this(url, frameCount, isElement, -1, -1, null, false, 0);
    }

    /**
     * priority goes through parsePriority before preload uses it. A null priority keeps 0, so the
     * download starts immediately.
     */
    public ImageItem(String url, int frameCount, boolean isElement, int requestedWidth, int requestedHeight, String priority, boolean fit, int backgroundColor) {
        if (url != null) {
            this.imageUrl = MobileUtils.resolveUrl(AppState.getBaseUrl(), url, false);
        }
        if (isElement) {
            setType("image");
        }
        this.frameCount = frameCount;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.fit = fit;
        this.backgroundColor = backgroundColor;
        parsePriority(priority);
        preload(this.imageUrl, this.priority);
    }

    public final void onCreate() {
        // The group's text is taken as the image URL.
        setImageUrl((String) this.group.text);
    }

    /**
     * Example: a 120x30 strip with frameCount 4 gives 30x30 frames. Sprite requires the image
     * width to be a whole multiple of the frame width, so 100 pixels across 3 frames (frame width
     * 33) is rejected.
     */
    private void updateSprite() {
        if (this.frameCount != 0) {
            this.sprite = new Sprite(this.image, this.image.getWidth() / this.frameCount, this.image.getHeight());
            setFrame(this.currentFrame);
            this.image = null;
        }
    }

    /**
     * The incoming raw URL is compared with the stored resolved one, and only a different value
     * triggers a reload.
     */
    private void setImageUrl(String url) {
        if (url != null && !url.equals(this.imageUrl)) {
            this.imageUrl = MobileUtils.resolveUrl(AppState.getBaseUrl(), url, false);
            preload(this.imageUrl, this.priority);
            // Clearing image and sprite makes the next measure or paint load the new URL.
            this.image = null;
            this.sprite = null;
        }
    }

    private void setImage(Image image) {
        this.image = image;
        notifyChanged();
    }

    /**
     * Wraps in both directions. With 4 frames, -1 becomes 3 and 5 becomes 1. An image without
     * frames keeps frame 0.
     */
    public final void setFrame(int frame) {
        // Because frameCount is checked first, the modulo below never divides by zero.
        if (this.frameCount == 0) {
            return;
        }
        int index = frame;
        while (index < 0) {
            index += this.frameCount;
        }
        this.currentFrame = index % this.frameCount;
        if (this.sprite != null) {
            try {
                // A sprite set through attribute -92 may have fewer frames. An out-of-range index
                // is then dropped without a repaint, although currentFrame has already changed.
                this.sprite.setFrame(this.currentFrame);
                repaint();
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    private Image scaleImage(Image image, int targetWidth, int targetHeight) {
        if (!(-1 == targetWidth || -1 == targetHeight)) {
            image = this.fit ? MobileUtils.fitImage(image, targetWidth, targetHeight, this.fit, this.backgroundColor) : MobileUtils.scaleImage(image, targetWidth, targetHeight);
            AppState.imageCache.put(this.imageUrl, image);
        }
        return image;
    }

    /**
     * The test ignores case: "high" and "HIGH" give 2, and any other text gives 1.
     */
    private void parsePriority(String text) {
        if (text != null) {
            this.priority = "HIGH".equals(text.toUpperCase()) ? 2 : 1;
        }
    }

    /**
     * Attributes of the superclass are tried first and win on any shared id. Ids -98 to -95 return
     * the method marker because invokeMethod handles those same ids as calls.
     */
    public final boolean getAttribute(ValueStack valueStack, int attribute) {
        if (super.getAttribute(valueStack, attribute)) {
            return true;
        }
        switch (attribute) {
            case -98:
            case -97:
            case -96:
            case -95:
                valueStack.setObject(Constants.methodMarker);
                return true;
            case -94:
                valueStack.setInt(this.frameCount);
                return true;
            case -93:
                valueStack.setInt(this.currentFrame);
                return true;
            case -92:
                valueStack.setObject(this.sprite);
                return true;
            case -91:
                valueStack.setObject(this.image);
                return true;
            case -90:
                valueStack.setObject(this.imageUrl);
                return true;
            default:
                return false;
        }
    }

    /**
     * Superclass attributes take precedence here as well. Writing -94 changes frameCount without
     * rebuilding the current sprite.
     */
    public final boolean setAttribute(int attribute, boolean isInt, Object obj, int intValue) {
        if (super.setAttribute(attribute, isInt, obj, intValue)) {
            return true;
        }
        switch (attribute) {
            case -94:
                this.frameCount = intValue;
                return true;
            case -93:
                // Writable only when isInt is true. Values equal to the current frame or outside
                // 0..frameCount-1 are ignored.
                if (!isInt) {
                    throw new RuntimeException();
                }
                if (!(this.currentFrame == intValue || intValue < 0 || intValue >= this.frameCount)) {
                    setFrame(intValue);
                }
                return true;
            case -92:
                this.sprite = (Sprite) obj;
                return true;
            case -91:
                setImage((Image) obj);
                return true;
            case -90:
                // Unlike setImageUrl, this path always clears and preloads, even when the URL is
                // unchanged.
                this.imageUrl = MobileUtils.toStringOrDefault(obj, "");
                this.image = null;
                this.sprite = null;
                if (this.imageUrl != null) {
                    this.imageUrl = MobileUtils.resolveUrl(AppState.getBaseUrl(), this.imageUrl, false);
                }
                preload(this.imageUrl, this.priority);
                return true;
            default:
                return false;
        }
    }

    /**
     * -98 jumps to the last frame and -97 to the first. -96 and -95 step backward and forward, and
     * setFrame wraps them, so stepping back from 0 with 4 frames lands on 3. Unknown ids go to the
     * superclass and end in NoSuchElementException.
     */
    public final boolean invokeMethod(ValueStack valueStack, Function function, int methodId, ValueStack args) {
        switch (methodId) {
            case -98:
                setFrame(this.frameCount - 1);
                return true;
            case -97:
                setFrame(0);
                return true;
            case -96:
                setFrame(this.currentFrame - 1);
                return true;
            case -95:
                setFrame(this.currentFrame + 1);
                return true;
            default:
                if (super.invokeMethod(valueStack, function, methodId, args)) {
                    return true;
                }
                throw new NoSuchElementException("no such method");
        }
    }
}
