package unnamed;

import java.io.*;

/**
 * One a.bin animation: images, frames and actions (a frame sequence with durations).
 *
 * Entry body read by load (big-endian; load consumes exactly these bytes):
 * <pre>
 * u8 flags                      bit 0 = no images (never drawn)
 * u8 I, I x u8 imageId          indices into ResourceNames.imageFiles (&lt; 105)
 * u8 F, F x frame:
 *     s16 left, top, right, bottom   bounds relative to the sprite origin (x, y)
 *     s16 left, top, right, bottom   hit box (all 0 = none)
 *     u8 P, P x part: u8 image (index into imageIds), s16 sx, sy, w, h (source rectangle),
 *                     s16 dx, dy (drawn top-left relative to the origin), u8 MIDP transform 0..7
 * u8 A, A x action:
 *     u8 flags (bit 0 = play once and hold the last step), u8 N, N x {u8 frame, u8 ticks}
 * </pre>
 */
public class Animation {
    public int flags;
    public int[] imageIds;
    /** Per frame: bounds [0..3], hit box [4..7], then 8 values per part: image, sx, sy, w, h, dx, dy, transform. */
    public short[][] frames;
    /** Per action: frame, ticks pairs. */
    public short[][] actions;
    /** Per action: bit 0 = play once. */
    public byte[] actionFlags;

    /**
     * The stream must sit at the entry's flags byte. All counts are u8, so an entry holds at most
     * 255 images, frames or actions.
     */
    public void load(DataInputStream in) throws IOException {
        flags = in.readUnsignedByte();
        imageIds = new int[in.readUnsignedByte()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = in.readUnsignedByte();
        }
        frames = new short[in.readUnsignedByte()][];
        for (int f = 0; f < frames.length; f++) {
            short[] box = new short[8];
            for (int i = 0; i < 8; i++) {
                box[i] = in.readShort();
            }
            int parts = in.readUnsignedByte();
            // The 8 box values come first, then 8 shorts per part. For example, a frame with 3
            // parts is 8 + 3 * 8 = 32 shorts.
            short[] frame = new short[8 + parts * 8];
            System.arraycopy(box, 0, frame, 0, 8);
            for (int p = 0; p < parts; p++) {
                int o = 8 + p * 8;
                // Image index and transform are unsigned bytes widened to short, so they stay
                // 0..255 and never turn negative.
                frame[o] = (short) in.readUnsignedByte();
                for (int i = 1; i < 7; i++) {
                    frame[o + i] = in.readShort();
                }
                frame[o + 7] = (short) in.readUnsignedByte();
            }
            frames[f] = frame;
        }
        actions = new short[in.readUnsignedByte()][];
        actionFlags = new byte[actions.length];
        for (int a = 0; a < actions.length; a++) {
            // The raw signed byte is kept; only bit 0 is ever tested.
            actionFlags[a] = in.readByte();
            // N pairs take 2N shorts: frame ids at even indices, ticks at odd ones. For example, N
            // = 3 gives 6 shorts.
            short[] steps = new short[in.readUnsignedByte() * 2];
            for (int i = 0; i < steps.length; i++) {
                steps[i] = (short) in.readUnsignedByte();
            }
            actions[a] = steps;
        }
    }

    public Animation() {}
}
