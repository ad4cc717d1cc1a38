package app.belnoren;

import java.util.Arrays;

public class CommandApdu implements ApduFields {

    private byte[] frame;
    private byte trailer = 0;

    // A trailing byte after the header and data is kept apart from the frame
    public CommandApdu(byte[] frame) {
        // A five-byte frame is a four-byte header plus one byte; that byte becomes the trailer and
        // the stored frame keeps four bytes, so getLc then returns 0.
        if (frame.length == 5) {
            this.frame = Arrays
                    .copyOf(frame, frame.length - 1);
            this.trailer = frame[frame.length - 1];


        } else if (frame.length > 4 && frame.length > (frame[4] & 0xFF) + 5) {
            // There are more bytes than header, count byte and count data bytes. For example,
            // count 2 with 8 bytes makes the eighth byte the trailer.
            this.frame = Arrays
                    .copyOf(frame, frame.length - 1);
            this.trailer = frame[frame.length - 1];
        } else {
            this.frame = Arrays
                    .copyOf(frame, frame.length);
        }
    }


    @Override
    public int getLc() {
        return this.frame.length <= 4 ? 0 : this.frame[4] & 0xFF;
    }

    @Override
    public byte getCla() {
        return this.frame[0];
    }

    @Override
    public byte getIns() {
        return this.frame[1];
    }

    @Override
    public byte getP1() {
        return this.frame[2];
    }

    @Override
    public byte getP2() {
        return this.frame[3];
    }

    @Override
    public byte[] getPayload() {
        return Arrays.copyOfRange(frame, Math.min(5, this.frame.length), this.frame.length);
    }

    @Override
    public short getLe() {
        // The byte is sign-extended, so a trailer of 0xFF gives -1.
        return (short) trailer;
    }
}
