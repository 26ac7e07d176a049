/*
 * A ChunkParser whose state is a mutable fragmented flag, with a kind chosen by its constructor.
 * Kind 1 sets the flag by reading leading bits of a sample of type 3 or 6. Kind 2 sets it from
 * whether the device quirk list holds a SurfaceOrderQuirk. Kind 4 attaches a handler to the given
 * looper and to the main looper and leaves the flag false. Only kind 0 has its own toString.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import androidx.camera.core.internal.compat.quirk.SurfaceOrderQuirk;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Holds a single boolean flag; {@code kind} tells which constructor built it.
 */
public final class IncorrectFragmentationFlag implements ChunkParser {

    /**
     * Both shared constants use kind 0, so they print through the custom toString.
     */
    public static final IncorrectFragmentationFlag UNFRAGMENTED = new IncorrectFragmentationFlag(0, false);
    public static final IncorrectFragmentationFlag FRAGMENTED = new IncorrectFragmentationFlag(0, true);
    public final int kind;

    public boolean fragmented;

    public IncorrectFragmentationFlag(int kind, boolean fragmented) {
        this.kind = kind;
        this.fragmented = fragmented;
    }

    public IncorrectFragmentationFlag(Context context, Looper looper, LooperHandler looperHandler) {
        this.kind = 4;
        // The ContextHolder is built from the application context and is not kept.
        new ContextHolder(context.getApplicationContext());
        looperHandler.attach(looper, null);
        looperHandler.attach(Looper.getMainLooper(), null);
    }

    public IncorrectFragmentationFlag() {
        this.kind = 2;
        this.fragmented = DeviceQuirks.quirks.get(SurfaceOrderQuirk.class) != null;
    }

    public IncorrectFragmentationFlag(ReaderInput readerInput, SampleHeader sampleHeader) throws ParseException {
        this.kind = 1;
        int type = sampleHeader.type;
        ByteBuffer sampleData = sampleHeader.data;
        // The check fails for any sample type other than 6 or 3.
        Checks.checkArgument(type == 6 || type == 3);
        // At most four bytes are copied; a sample with two bytes left gives a two-byte header.
        // Reading through a read-only duplicate leaves the sample buffer's position where it was.
        byte[] header = new byte[Math.min(4, sampleData.remaining())];
        sampleData.asReadOnlyBuffer().get(header);
        BitReader bitReader = new BitReader(header, header.length);
        Objects.requireNonNull(readerInput);
        // A set first bit marks the sample as not fragmented, and parsing stops.
        if (bitReader.readBit()) {
            this.fragmented = false;
            return;
        }
        // The next two bits form a mode from 0 to 3.
        int mode = bitReader.readBits(2);
        // A set fourth bit rejects the sample. For modes 1 and 2 one more bit is consumed before
        // aligning. For example, bits 0, 10, 1 give mode 2, read the extra bit, then throw.
        if (bitReader.readBit()) {
            if (mode != 3 && mode != 0) {
                bitReader.readBit();
            }
            bitReader.byteAlign();
            throw new ParseException();
        }
        // Reached only when both the first and the fourth bits are clear.
        this.fragmented = true;
    }

    public void setFragmented(boolean fragmented) {
        // Setting the value the flag already holds changes nothing.
        if (this.fragmented == fragmented) {
            return;
        }
        this.fragmented = fragmented;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 0: {
                // Prints the negated flag as the expected value, so UNFRAGMENTED prints
                // expected=true.
                return "IncorrectFragmentation{expected=" + !this.fragmented + "}";
            }
        }
        return super.toString();
    }
}
