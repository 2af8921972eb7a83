/*
 * Writes an HTML directory listing for a local directory into the thread's output. It emits a
 * styled header, a parent link unless at the root, and one row per entry through
 * OwnURLConnection.writeLine. It closes with a file count and closes the output. The file, list
 * and path fields must be set before run, since run dereferences them. On any exception it closes
 * the input under its lock, wakes its waiters and logs the error.
 */
package FI.zentebex;

import FI.zentebex.common.Support;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

class FilePipingThread extends CacheFillingThread {

    File file = null;
    String[] list = null;
    String path = null;
    String target = null;

    FilePipingThread(OwnFileURLConnection uc) {
        super(uc);
    }

    public void run() {
        try {
            // The loop body runs once and returns; it serves only as a block.
            while (true) {
                String title = MessageFormat.format(OwnURLConnection.messages.getString("directoryOfFile"), new Object[] {Support.htmlString(this.path)});
                this.writeBytes("<html><head>\n");
                this.writeBytes("<style type=\"text/css\">\n"); // to columnize dir listing
                this.writeBytes("span.listcolumn0 { width: 15em; clear: left; float: left }\n");
                this.writeBytes("span.listcolumn { width: 15em; float: left }\n");
                this.writeBytes("</style>\n");
                this.writeBytes("<title>"+title+"</title></head><body>\n");
                this.writeBytes("<h1>"+title+"</h1>\n");
                // For path "/a/b/" the search starts at index 3 and finds '/' at 2, so the parent
                // link is "/a/"; a target, when set, is added as a ";target=" suffix.
                if (!this.path.equals("/")) this.writeBytes("<a href=\""+Support.encodePath(this.path.substring(0,this.path.lastIndexOf('/',this.path.length()-2)+1))+(this.target != null ? ";target="+this.target : "")+"\">Parent Directory</a><p>\n");
                for (int i=0; i < this.list.length; i++) {
                    File f2 = new File(this.file,this.list[i]);
                    String size;
                    if (f2.isDirectory()) {
                        size = "Directory";
                        // The name in the list itself gets a trailing slash, so both the link path
                        // and the shown name mark directories.
                        this.list[i] = this.list[i]+"/";
                    } else size = String.valueOf(f2.length());
                    this.writeBytes("<span class=\"listcolumn0\">");
                    OwnURLConnection.writeLine(this.out, new Date(f2.lastModified()), size, this.path+this.list[i], this.target, this.list[i], this.uc.charsetName, false);
                }
                // The count is the number of names in the list, directories included.
                this.writeBytes(MessageFormat.format(OwnURLConnection.messages.getString("numberFiles"), new Object[] {new Long(this.list.length)}));
                this.writeBytes("</body></html>");
                this.out.close();
                return;
            }
        } catch (Exception e) {
            try {
                if (this.in != null) {
                    // Closing and notifying under the stream's lock wakes any thread waiting on
                    // it, so it does not block forever after a failure.
                    synchronized (this.in) {
                        this.in.close();
                        this.in.notifyAll();
                    }
                }
            } catch (IOException e2) {
            } finally {
                // Logging sits in finally, so the error is recorded even when closing the input
                // fails.
                this.uc.log(this.getClass().getName(),e);
            }
        }
    }

}

// EOF
