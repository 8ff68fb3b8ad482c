/* Stand-in for the host's ByteDroppingOutputStream: drops the first n bytes written through it. */
package com.torneno.dataexport;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteDroppingOutputStream extends FilterOutputStream {
    private long bytesToDrop;

    public ByteDroppingOutputStream(OutputStream out, int bytesToDrop) {
        super(out);
        this.bytesToDrop = bytesToDrop;
    }

    @Override
    public void write(int b) throws IOException {
        if (bytesToDrop > 0) {
            bytesToDrop--;
        } else {
            out.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int dropped = (int) Math.min(bytesToDrop, len);
        bytesToDrop -= dropped;
        out.write(b, off + dropped, len - dropped);
    }
}
