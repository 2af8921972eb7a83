package FI.zentebex;

import FI.zentebex.common.RegexpPool;
import FI.zentebex.common.Support;

import java.io.IOException;
import java.text.MessageFormat;

class FtpPipingThread extends CacheFillingThread {

    OwnFtpClient ftpClient = null;
    String currentDir = null;
    String path = null;
    String target = null;
    RegexpPool listFilter = null;
    boolean mobile = false;
    int mode = 0;

    FtpPipingThread(OwnFtpURLConnection uc) {
        super(uc);
        this.ftpClient = (OwnFtpClient) uc.ftpClient.clone();
    }

    public void run() {
        try {
            while (true) {
                String title = Support.htmlString(this.currentDir);
                this.writeBytes("<html><head>\n");
                this.writeBytes("<style type=\"text/css\">\n"); // to columnize dir listing
                this.writeBytes("span.listcolumn0 { width: 15em; clear: left; float: left }\n");
                this.writeBytes("span.listcolumn { width: 15em; float: left }\n");
                this.writeBytes("</style>\n");
                this.writeBytes("<title>"+title+"</title></head><body>\n");
                this.writeBytes("<h1>"+MessageFormat.format(OwnURLConnection.messages.getString("directoryOfFile"),new Object[] {title})+"</h1>\n");
                if (this.ftpClient.welcomeMsg != null && this.currentDir.equals("/")) {
                    this.writeBytes("<hr>");
                    Support.writeBytes(Support.getHtmlOutputStream(this.out,this.uc.servletPathTable,this.uc.charsetName),this.ftpClient.welcomeMsg+'\u0000',this.uc.charsetName);
                    this.writeBytes("<hr>");
                }
                if (!this.currentDir.equals("/")) this.writeBytes("<a href=\""+Support.encodePath(this.currentDir.substring(0,this.currentDir.lastIndexOf('/',this.currentDir.length()-2)+1))+(this.target != null ? ";target="+this.target : "")+"\">"+OwnURLConnection.messages.getString("parentDirectory")+"</a><p>\n");
                int[] unitsPtr = new int[1];
                int count = OwnFtpURLConnection.parse(this.source, this.out, null, this.path, this.target, this.uc.charsetName, this.listFilter, true, this.mobile, this.mode, unitsPtr);
                this.writeBytes(MessageFormat.format(OwnURLConnection.messages.getString("numberFilesTotalUnits"), new Object[] {new Long(count), new Long(unitsPtr[0])}));
                this.writeBytes("</body></html>");
                this.out.close();
                return;
            }
        } catch (Exception e) {
            try {
                if (this.in != null) {
                    synchronized (this.in) {
                        this.in.close();
                        this.in.notifyAll();
                    }
                }
            } catch (IOException e2) {
            } finally {
                this.uc.log(this.getClass().getName(),e);
            }
        }
    }

}

// EOF
