/*
 * Copies every write, flush and close to each stream in the array, in array order.
 */
package FI.zentebex;

import java.io.IOException;
import java.io.OutputStream;

public class CloneOutputStream extends OutputStream {

    public OutputStream outs[];

    public CloneOutputStream(OutputStream outs[]) {
        this.outs = outs; 
    }

    public void write(int b) throws IOException {
        for (int i=0; i < this.outs.length; i++) this.outs[i].write(b);
    }

    public void write(byte[] b) throws IOException {
        for (int i=0; i < this.outs.length; i++) this.outs[i].write(b);
    }

    public void write(byte[] b, int ofs, int len) throws IOException {
        for (int i=0; i < this.outs.length; i++) this.outs[i].write(b,ofs,len);
    }

    public void flush() throws IOException {
        for (int i=0; i < this.outs.length; i++) this.outs[i].flush();
    }

    /**
     * Every stream gets its close attempt even when an earlier one fails; only the last
     * IOException caught is rethrown.
     */
    public void close() throws IOException {
        IOException e = null;
        for (int i=0; i < this.outs.length; i++) {
            try {
                this.outs[i].close();
            } catch (IOException ex) {
                e = ex;
            }
        }
        if (e != null) throw e;
    }

}

// EOF
