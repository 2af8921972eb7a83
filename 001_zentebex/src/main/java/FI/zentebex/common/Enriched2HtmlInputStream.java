package FI.zentebex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converts text/enriched to HTML.
 */
public class Enriched2HtmlInputStream {

    public static void convert(InputStream in, OutputStream out, String charsetName) throws IOException {
        throw new UnsupportedOperationException();
    }

}
