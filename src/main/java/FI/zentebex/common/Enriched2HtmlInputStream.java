package FI.zentebex.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Converts text/enriched (RFC 1896) to HTML.
 */
public class Enriched2HtmlInputStream {

    /**
     * Formatting commands and the HTML tags for them; a tag ending in '=' takes the command's
     * parameter as the value of that attribute.
     */
    static final String[][] commands = {
        {"bold", "b"}, {"italic", "i"}, {"underline", "u"}, {"fixed", "tt"},
        {"smaller", "small"}, {"bigger", "big"}, {"center", "center"},
        {"flushleft", "div align=\"left\""}, {"flushright", "div align=\"right\""},
        {"flushboth", "div align=\"justify\""}, {"indent", "blockquote"},
        {"excerpt", "blockquote"}, {"nofill", "pre"},
        {"color", "font color="}, {"fontfamily", "font face="}};

    /**
     * Writes the text/enriched text of in as HTML to out: text is escaped, "&lt;&lt;" is a
     * "&lt;", a single line break joins lines and each further one breaks a line (outside
     * nofill), a parameter goes into the tag of its command, unknown commands are dropped.
     *
     * @param charsetName charset of both in and out, null for ISO-8859-1
     */
    public static void convert(InputStream in, OutputStream out, String charsetName) throws IOException {
        String charset = charsetName != null ? charsetName : "8859_1";
        Reader reader = new BufferedReader(new InputStreamReader(in, charset));
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, charset));
        int newlines = 0, nofill = 0;
        // Tag waiting for the parameter of its command
        String pending = null;
        for (int c; (c = reader.read()) != -1; ) {
            if (c == '\r')
                continue;
            if (c == '\n' && nofill <= 0) {
                newlines++;
                continue;
            }
            writer.write(newlines == 1 ? " " : "<br>\n".repeat(Math.max(newlines - 1, 0)));
            newlines = 0;
            if (c != '<') {
                writer.write(c == '&' ? "&amp;" : c == '>' ? "&gt;" : String.valueOf((char)c));
                continue;
            }
            if ((c = reader.read()) == '<') {
                writer.write("&lt;");
                continue;
            }
            StringBuilder name = new StringBuilder();
            for (; c != -1 && c != '>'; c = reader.read())
                name.append((char)c);
            String command = name.toString().toLowerCase();
            if (command.equals("param")) {
                StringBuilder param = new StringBuilder();
                while ((c = reader.read()) != -1 && !param.append((char)c).toString().toLowerCase().endsWith("</param>"))
                    ;
                if (pending != null)
                    writer.write("<" + pending + "\"" + Support.htmlString(param.substring(0, Math.max(param.length() - 8, 0)).trim()) + "\">");
                pending = null;
                continue;
            }
            if (pending != null)
                writer.write("<" + pending.substring(0, pending.indexOf(' ')) + ">");
            pending = null;
            boolean end = command.startsWith("/");
            for (int i = 0; i < commands.length; i++) {
                if (!commands[i][0].equals(end ? command.substring(1) : command))
                    continue;
                String tag = commands[i][1];
                if (commands[i][0].equals("nofill"))
                    nofill += end ? -1 : 1;
                if (end)
                    writer.write("</" + tag.split(" ")[0] + ">");
                else if (tag.endsWith("="))
                    pending = tag;
                else
                    writer.write("<" + tag + ">");
            }
        }
        writer.flush();
    }

}
