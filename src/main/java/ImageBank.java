import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Image store behind a TileMap: loads the .sgs file and keeps images[frame][imageId].
 *
 * .sgs layout (big-endian, DataInputStream):
 *   u8 V                    palette variants
 *   u8 N                    images per variant (ids 0..N-1)
 *   V x N x {               variant-major: all N images of variant 0, then variant 1, ...
 *     u16 length
 *     length bytes          a PNG file; length 0 = no image (stays null)
 *   }
 * Frames are the kept variants: the int-clut constructor keeps variant clut (variant 0 if
 * clut >= V) as frame 0; given null variants every variant becomes a frame, in file order.
 * Only images whose used[id] is set are decoded; the others stay null.
 */
public final class ImageBank {
    public Image[][] images;
    private int frame;

    public ImageBank(MIDlet midlet, String path, int clut, boolean[] used, boolean doubleRes, boolean upscale) {
        this(midlet, path, new int[] { clut }, used, doubleRes, upscale);
    }

    /**
     * variants lists the file variants to keep as frames, null keeps all. With doubleRes, images
     * are doubled in size only when upscale is set (the splash sheets pass false: their images
     * are stored at the screen's size, while TileMap still doubles their offsets).
     */
    public ImageBank(MIDlet midlet, String path, int[] variants, boolean[] used, boolean doubleRes, boolean upscale) {
        InputStream inputStream = null;
        try {
            inputStream = midlet.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(inputStream);
            // Both counts are single bytes, so a file holds at most 255 variants of 255 images.
            int variantCount = in.readUnsignedByte();
            int imageCount = in.readUnsignedByte();
            if (variants == null) {
                variants = new int[variantCount];
                for (int f = 0; f < variantCount; ++f) {
                    variants[f] = f;
                }
            }
            // One row per kept frame; every image that is not decoded stays null.
            this.images = new Image[variants.length][imageCount];
            // Every variant is read, kept or not, because the records are packed and can only be
            // passed over in order.
            for (int v = 0; v < variantCount; ++v) {
                for (int id = 0; id < imageCount; ++id) {
                    // The u16 length comes first; a zero length reads no bytes and moves on.
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    // used needs an entry for every image id. A skipped image has still been read
                    // past above.
                    if (data.length == 0 || !used[id]) {
                        continue;
                    }
                    Image image = null;
                    for (int f = 0; f < variants.length; ++f) {
                        // A requested variant beyond the file's count falls back to variant 0.
                        if (variants[f] == v || (variants[f] >= variantCount && v == 0)) {
                            // Decoded once and shared by every kept frame that maps to the same
                            // variant.
                            if (image == null) {
                                image = Image.createImage(data, 0, data.length);
                                if (doubleRes && upscale) {
                                    image = doubled(image);
                                }
                            }
                            this.images[f][id] = image;
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * The frame drawAnimated and the size queries use; -1 when there is no such frame.
     */
    public final int currentFrame() {
        // A frame index past the kept variants gives -1 rather than an index error.
        return this.frame < this.images.length ? this.frame : -1;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    // nearest-neighbour 2x, keeping transparency
    private static Image doubled(Image src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getRGB(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[4 * w * h];
        for (int y = 0; y < 2 * h; ++y) {
            for (int x = 0; x < 2 * w; ++x) {
                // Each source pixel fills a 2 by 2 block: output pixel (5,3) takes source pixel
                // (2,1).
                out[y * 2 * w + x] = pixels[(y >> 1) * w + (x >> 1)];
            }
        }
        // true keeps the alpha channel of the ARGB values from getRGB.
        return Image.createRGBImage(out, 2 * w, 2 * h, true);
    }
}
