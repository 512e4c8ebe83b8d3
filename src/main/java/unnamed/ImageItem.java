package unnamed;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageItem extends Widget {
    private int currentFrame = 0;
    private int frameCount;
    public Image image;
    private String imageUrl;
    private int priority;
    private int requestedHeight;
    private int requestedWidth;
    private int scaleQuality;
    private boolean scaled;
    private Sprite sprite;

    /**
     * A cid part may be raw bytes, an Image, or a DataBlock holding bytes. The result is cached
     * under the full URL, not the cid. Other part types cache nothing and return false.
     */
    private static boolean loadCidImage(String str, String str2) {
        Image image = null;
        Object obj = AppState.cidParts.get(str2);
        if (obj instanceof byte[]) {
            byte[] bArr = (byte[]) obj;
            image = Image.createImage(bArr, 0, bArr.length);
        } else if (obj instanceof Image) {
            Image image2 = (Image) obj;
            image = image2;
        } else if (obj instanceof DataBlock) {
            byte[] bArr2 = (byte[]) ((DataBlock) obj).data;
            image = Image.createImage(bArr2, 0, bArr2.length);
        }
        if (image != null) {
            AppState.imageCache.put(str, image);
            return true;
        }
        return false;
    }

    /**
     * A non-zero frame count turns the image into a sprite strip, and -1 in either size keeps the
     * natural size.
     */
    public ImageItem(byte[] bArr, int i, boolean z, int i2, int i3) {
        if (z) {
            setType("image");
        }
        this.frameCount = i;
        this.requestedWidth = i2;
        this.requestedHeight = i3;
        this.image = Image.createImage(bArr, 0, bArr.length);
        Image scaleImage = scaleImage(this.image, i2, i3);
        this.image = scaleImage;
        updateSprite();
    }

    /**
     * Lookup order: cid parts first, then storedImages overriding the cache, then a new load only
     * when nothing is cached yet. A "local:" resource that fails to load stays uncached, so a
     * later call tries again.
     */
    public static void preload(String str, int i) {
        if (str != null && str.trim().length() > 0) {
            if (str.startsWith("cid:")) {
                String substring = str.substring(4);
                if (AppState.cidParts.containsKey(substring)) {
                    loadCidImage(str, substring);
                }
            }
            if (AppState.storedImages.containsKey(str)) {
                AppState.imageCache.put(str, AppState.storedImages.get(str));
                return;
            }
            if (!AppState.imageCache.containsKey(str)) {
                if (str.startsWith("cid:")) {
                    loadCidImage(str, str.substring(4));
                    return;
                }
                if (str.startsWith("local:")) {
                    try {
                        AppState.imageCache.put(str, Image.createImage(str.substring(6)));
                    } catch (IOException e) {
                        return;
                    }
                } else {
                    // "null" marks the image as requested but not yet loaded
                    AppState.imageCache.put(str, "null");
                    // The priority field stays 0 when no priority string was given, which queues
                    // the request now. Any priority string defers the URL instead.
                    if (0 != i) {
                        AppState.deferredImageUrls.addElement(str);
                    } else {
                        // Request layout: method, URL, then four empty slots.
                        Vector request = new Vector();
                        request.addElement("GET");
                        request.addElement(str);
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

    public final void loadImage(boolean z) {
        if (this.imageUrl != null) {
            Object obj = AppState.storedImages.get(this.imageUrl);
            if (obj != null) {
                // The scan runs from the end, and a hit moves the URL to the end, so the end holds
                // the most recently used.
                int size = AppState.storedImageOrder.size();
                while (true) {
                    int i2 = size - 1;
                    if (i2 < 0) {
                        break;
                    }
                    if (this.imageUrl.equals(AppState.storedImageOrder.elementAt(i2))) {
                        // move the URL to the end of the usage order
                        AppState.storedImageOrder.removeElementAt(i2);
                        AppState.storedImageOrder.addElement(this.imageUrl);
                        break;
                    }
                    size = i2;
                }
            } else {
                obj = AppState.imageCache.get(this.imageUrl);
            }
            // The "null" placeholder means the load is still pending. image stays unset, so
            // measure and paint try again.
            if (null != obj && !"null".equals(obj)) {
                this.image = (Image) obj;
                Image scaleImage = scaleImage(this.image, this.requestedWidth, this.requestedHeight);
                this.image = scaleImage;
                updateSprite();
                boolean changed = false;
                if (this.image != null) {
                    // A notification fires only when both dimensions differ, and never when z is
                    // true.
                    if (this.width != this.image.getWidth() && this.height != this.image.getHeight() && !z) {
                        changed = true;
                    }
                } else {
                    if (this.sprite != null && this.width != this.sprite.getWidth() && this.height != this.sprite.getHeight() && !z) {
                        changed = true;
                    }
                }
                if (changed) {
                    notifyChanged();
                }
            }
        }
    }

    public final void measure(int i, int i2) {
        super.measure(i, i2);
        // Loading is lazy. A sprite reports one frame's size, not the whole strip.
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
        resolveSize(i, i2);
    }

    public final void paint(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        if (this.paintEnabled && this.debugging) {
            resolvePosition(GameView.pendingDx, GameView.pendingDy);
            super.paint(graphics, i, i2, i3, i4, i5, i6, i7, i8);
            if (this.image == null && this.sprite == null) {
                loadImage(false);
            }
            clipTo(graphics, this.contentX, this.contentY, this.innerWidth, this.innerHeight);
            if (this.image != null) {
                graphics.drawImage(this.image, this.contentX + GameView.pendingDx, this.contentY + GameView.pendingDy, 20);
            } else if (this.sprite != null) {
                this.sprite.setPosition(this.contentX + GameView.pendingDx, this.contentY + GameView.pendingDy);
                this.sprite.paint(graphics);
            }
            restoreClip(graphics);
            // Subtracts this item's resolved position from the shared offset used in the drawing
            // above.
            GameView.addOffset(-this.resolvedX, -this.resolvedY);
        }
    }

    public final void setValue(Object obj) {
        setImageUrl((String) obj);
    }

    public final Object getValue() {
        return this.image;
    }

    public ImageItem(String str, int i, boolean z, String str2) {
        this(str, i, z, -1, -1, str2, false, 0);
    }

    public ImageItem(String str, int i, boolean z) {
        this(str, i, z, -1, -1, null, false, 0);
    }

    public ImageItem(String str, int i, boolean z, int i2, int i3, String str2, boolean z2, int i4) {
        if (str != null) {
            this.imageUrl = MobileUtils.resolveUrl(AppState.getBaseUrl(), str, false);
        }
        if (z) {
            setType("image");
        }
        this.frameCount = i;
        this.requestedWidth = i2;
        this.requestedHeight = i3;
        this.scaled = z2;
        this.scaleQuality = i4;
        // Priority must be parsed before preload so the first request honours it.
        parsePriority(str2);
        preload(this.imageUrl, this.priority);
    }

    public final void onCreate() {
        setImageUrl((String) this.group.text);
    }

    /**
     * Frames sit side by side. For example, a 120 px wide strip with 4 frames gives 30 px frames.
     * image is cleared so drawing goes through the sprite alone.
     */
    private void updateSprite() {
        if (this.frameCount != 0) {
            this.sprite = new Sprite(this.image, this.image.getWidth() / this.frameCount, this.image.getHeight());
            setFrame(this.currentFrame);
            this.image = null;
        }
    }

    private void setImageUrl(String str) {
        if (str != null && !str.equals(this.imageUrl)) {
            this.imageUrl = MobileUtils.resolveUrl(AppState.getBaseUrl(), str, false);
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
    public final void setFrame(int i) {
        if (this.frameCount == 0) {
            return;
        }
        int i2 = i;
        while (i2 < 0) {
            i2 += this.frameCount;
        }
        this.currentFrame = i2 % this.frameCount;
        if (this.sprite != null) {
            try {
                this.sprite.setFrame(this.currentFrame);
                repaint();
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    private Image scaleImage(Image image, int i, int i2) {
        if (!(-1 == i || -1 == i2)) {
            image = this.scaled ? MobileUtils.fitImage(image, i, i2, this.scaled, this.scaleQuality) : MobileUtils.scaleImage(image, i, i2);
            // The scaled result replaces the cache entry, so later loads of this URL reuse it.
            AppState.imageCache.put(this.imageUrl, image);
        }
        return image;
    }

    private void parsePriority(String str) {
        if (str != null) {
            // "HIGH" in any case gives 2, and any other string gives 1.
            this.priority = "HIGH".equals(str.toUpperCase()) ? 2 : 1;
        }
    }

    public final boolean getAttribute(ValueStack valueStack, int i) {
        if (super.getAttribute(valueStack, i)) {
            return true;
        }
        switch (i) {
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

    public final boolean setAttribute(int i, boolean z, Object obj, int i2) {
        if (super.setAttribute(i, z, obj, i2)) {
            return true;
        }
        switch (i) {
            case -94:
                this.frameCount = i2;
                return true;
            case -93:
                // Writable only when z is true. Values equal to the current frame or outside
                // 0..frameCount-1 are ignored.
                if (!z) {
                    throw new RuntimeException();
                }
                if (!(this.currentFrame == i2 || i2 < 0 || i2 >= this.frameCount)) {
                    setFrame(i2);
                }
                return true;
            case -92:
                this.sprite = (Sprite) obj;
                return true;
            case -91:
                setImage((Image) obj);
                return true;
            case -90:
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

    public final boolean invokeMethod(ValueStack valueStack, Function function, int i, ValueStack valueStack2) {
        switch (i) {
            case -98:
                // -98 is the last frame, -97 the first, -96 the previous and -95 the next. The
                // last two wrap through setFrame.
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
                if (super.invokeMethod(valueStack, function, i, valueStack2)) {
                    return true;
                }
                throw new NoSuchElementException("no such method");
        }
    }
}
