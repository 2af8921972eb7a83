/*
 * Servlet that reads an HTML or plain-text request body byte by byte and writes a single WML 1.1
 * card in one pass, without building a document tree. service drives a hand-written scanner built
 * on Support.scanTag and Support.scanValues. Recognised tags are mapped to WML markup; scripts,
 * comments and titles are dropped; runs of whitespace are collapsed to one separator. Form
 * controls are gathered into a Form whose fields become postfield elements when the form closes,
 * while checkbox, radio and select groups are buffered in local state and flushed through
 * writeSelectionList. service calls saveLink only when a LinkStore is present.
 */
package FI.zentebex.cellular;

import FI.zentebex.common.Support;
import FI.zentebex.server.Field;
import FI.zentebex.server.Form;
import FI.zentebex.server.Link;
import FI.zentebex.server.LinkStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Html2Wml extends HttpServlet {
    
    static final long serialVersionUID = 0L;
    
    /**
     * Drops everything from the last '?' on, then returns the text after the last '/', trimmed.
     * For "/x/page.html?q=1" that gives "page.html", and a path ending in '/' gives an empty
     * string. With no '/', lastIndexOf returns -1, so the whole string is kept.
     */
    public String getLabel(String url) {
        int i = url.lastIndexOf('?');
        if (i != -1)
            url = url.substring(0, i);
        return url.substring(url.lastIndexOf('/') + 1).trim();
    }
    
    /**
     * Stores a new Link for the URL and returns its number in base 36, so number 1295 becomes
     * "zz". A NamingException from the store is rethrown as a ServletException whose message is
     * the stack trace text.
     */
    public String saveLink(LinkStore linkStore, URL url) throws MalformedURLException, ServletException, UnsupportedEncodingException {
        try {
            Link link = new Link(url);
            linkStore.saveLink(link);
            return Long.toString(link.getNumber(), 36);
        } catch (NamingException e) {
            throw new ServletException(Support.stackTrace(e));
        }
    }
    
    /**
     * Writes a "name:" label and a WML select for a buffered checkbox, radio or select group, and
     * registers the field on form. Preselected values are joined by ';' into the value attribute,
     * so values ["a","b"] give value="a;b".
     */
    void writeSelectionList(PrintWriter out, String name, boolean multiple, Vector<String> options, Vector<String> values, Form form) throws IOException {
        Support.writeXmlString(out, name);
        out.print(":<select name=\"");
        Support.writeXmlString(out, name);
        out.print("\"");
        if (multiple)
            out.print(" multiple=\"true\"");
        if (values.size() > 0) {
            out.print(" value=\"");
            for (Enumeration e = values.elements(); e.hasMoreElements(); ) {
                Support.writeXmlString(out, (String)(e.nextElement()), true);
                if (e.hasMoreElements())
                    out.print(";");
            }
            out.print("\"");
        }
        out.println(">");
        if (options.size() == 1 && multiple) {
            // A lone checkbox becomes an option named after the field itself
            for (Enumeration e = options.elements(); e.hasMoreElements(); e.nextElement()) {
                out.print("<option value=\"");
                Support.writeXmlString(out, name);
                out.println("\"/>");
            }
            // The field added here is named by the WML variable reference "$(name)" and has an
            // empty value, unlike the null-valued field registered by the branch below.
            form.addField(new Field("$(" + name + ")", "", false));            
        } else if (options.size() > 0) {
            for (Enumeration e = options.elements(); e.hasMoreElements(); ) {
                out.print("<option value=\"");
                Support.writeXmlString(out, (String)(e.nextElement()));
                out.println("\"/>");
            }
            // A null value makes the form's closing code post "$(name)", i.e. what the user
            // picked. With no options at all, nothing is registered and an empty select is
            // written.
            form.addField(new Field(name, null, false));
        }
        out.println("</select>");
    }

    /**
     * Converts the body in a single read loop. Each tag branch leaves the stream inside or just
     * after a tag, and the shared tail at the bottom of the tag branch skips to the closing '>'
     * before the next character is read.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Form              form             = null;
        String            selectName       = null;
        String            inputType        = null;
        // Relative href and action values are resolved against the URL this request was sent to.
        URL               base             = new URL(request.getRequestURL().toString());
        Vector            options          = null;
        Vector            values           = null;
        int               c                = 0;
        int               inA              = 0;
        // inForm suppresses all character data between form and /form. readyForForm also requires
        // that a Form was built, and only then are input, select and textarea tags handled.
        int               inForm           = 0;
        int               readyForForm     = 0;
        boolean           multiple         = false;
        boolean           inPre            = false;
        // addSpace is the pending separator (' ' or '\n') to write before the next visible text,
        // and insertBreak is 1 when no separator is due. For "Hello   world" outside pre, the run
        // of spaces sets addSpace to ' ' and insertBreak to 0, so 'w' is preceded by exactly one
        // space.
        int               insertBreak      = 0;
        int               addSpace         = ' ';
        // One-element array so Support.convert can report back through it; once it reads true, the
        // main loop stops after the current character.
        boolean[]         stopHit          = new boolean[1];
        LinkStore         linkStore        = null;
        InputStream       inputStream      = request.getInputStream();
        String            contentType      = request.getContentType();
        response.setContentType("text/vnd.wap.wml");
        // Tag and entity handling is on only for a text/html content type, compared without its
        // parameters and ignoring case. Any other body, or one with no content type, is copied as
        // text with '&', '<' and '>' escaped.
        boolean html = contentType != null && Support.getParameters(contentType, null).equalsIgnoreCase("text/html");
        PrintWriter       out              = response.getWriter();
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\"");
        out.println("\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
        // All output goes into one card with one paragraph, which is closed after the loop.
        out.println("<wml><card id=\"a\"><p>");
        while ((c = inputStream.read()) != -1) {
            if (html && (char)c == '<') {
                // Every tag clears insertBreak, so text after a tag such as b is separated from
                // earlier text. Handlers that write their own separator set it back to 1.
                insertBreak = 0;
                if ((c = Support.scanTag(inputStream, "a", false)) == 0) {
                    Map attrs = new HashMap<String, String>();
                    c = Support.scanValues(inputStream, attrs);
                    if (c == -1)
                        break;
                    String href = (String)(attrs.get("href"));
                    // Without a LinkStore, the href is written as found. With one, it is resolved
                    // against base and replaced by the stored link's base-36 number. A malformed
                    // URL drops the anchor entirely and leaves inA unchanged.
                    if (href != null) {
                        try {
                            if (linkStore != null)
                                href = saveLink(linkStore, new URL(base, href));
                            if (insertBreak == 0) {
                                if (inPre && addSpace == '\n')
                                    out.println("<br/>");
                                else
                                    out.write(addSpace);
                            }
                            addSpace = ' ';
                            out.print("<a href=\"");
                            Support.writeXmlString(out, href);
                            out.print("\">");
                            // Setting insertBreak here keeps a space from being written between
                            // the opening tag and the link text.
                            insertBreak = 1;
                            inA = 1;
                        } catch (MalformedURLException e) {
                        }
                    }
                } else if ((c = Support.scanTag(inputStream, "/a", true)) <= 0) {
                    if (inA != 0)
                        out.print("</a>");
                    inA = 0;
                } else if ((c = Support.scanTag(inputStream, "form", true)) == 0 || c == -2) {
                    try {
                        Map attrs = new HashMap<String, String>();
                        c = Support.scanValues(inputStream, attrs);
                        if (c == -1)
                            break;
                        inForm = 1;
                        readyForForm = 0;
                        String action = (String)(attrs.get("action"));
                        String method = (String)(attrs.get("method"));
                        form = (action != null && method != null && base != null) ? new Form(new URL(base, action), method, (String)(attrs.get("encType"))) : null;
                        readyForForm = form != null ? 1 : 0;
                    } catch (MalformedURLException e) {
                    }
                } else if ((c = Support.scanTag(inputStream, "/form", true)) <= 0) {
                    // A checkbox or radio group still being buffered must be written before the
                    // form's accept action closes it.
                    if (selectName != null) {
                        writeSelectionList(out, selectName, multiple, options, values, form);
                        selectName = null;
                    }
                    readyForForm = 0;
                    inForm      = 0;
                    // A field with a null value is posted as the WML variable "$(name)", carrying
                    // what the user entered. Hidden and single-option fields post their literal
                    // value.
                    if (form != null) {
                        out.println("<do type=\"accept\">");
                        out.print("<go method=\"");
                        Support.writeXmlString(out, form.getMethod().toLowerCase());
                        out.print("\" href=\"");
                        Support.writeXmlString(out, String.valueOf(form.getUrl()));
                        out.println("\">");
                        for (Enumeration e = form.getFields().elements(); e.hasMoreElements(); ) {
                            Field field = (Field)(e.nextElement());
                            out.print("<postfield name=\"");
                            Support.writeXmlString(out, field.getName());
                            out.print("\" value=\"");
                            if (field.getValue() == null) {
                                out.print("$(");
                                Support.writeXmlString(out, field.getName());
                                out.print(")");
                            } else
                                Support.writeXmlString(out, field.getValue());
                            out.print("\"/>");
                        }
                        out.println("</go></do>");
                        addSpace = ' ';
                        insertBreak = 1;
                    }
                } else if ((c = Support.scanTag(inputStream, "img", true)) == 0) {
                    Map attrs = new HashMap<String, String>();
                    c = Support.scanValues(inputStream, attrs);
                    String alt = (String)(attrs.get("alt"));
                    if (alt != null) {
                        try {
                            if (insertBreak == 0) {
                                if (inPre && addSpace == '\n')
                                    out.println("<br/>");
                                else
                                    out.write(addSpace);
                            }
                            addSpace = ' ';
                            Support.writeXmlString(out, alt);
                            insertBreak = 1;
                        } catch (MalformedURLException e) {
                        }
                    }
                } else if ((c = Support.scanTag(inputStream, "script", true)) == 0 || c == -2) {
                    while (c > -1 && c != '>')
                        c = inputStream.read();
                    if (c == -1)
                        break;
                    while ((c = inputStream.read()) != -1) {
                        if (c == '<') {
                            if ((c = Support.scanTag(inputStream, "/script", false)) <= 0)
                                break;
                            while (c > -1 && c != '>')
                                c = inputStream.read();
                            if (c == -1)
                                break;
                        }
                    }
                    if (c == -1)
                        break;
                } else if ((c = Support.scanTag(inputStream, "!--", true)) == 0 || c == -2) {
                    do {
                        inputStream.mark(3);
                        if ((c = Support.scanTag(inputStream, "--", false)) < 0)
                            break;
                        inputStream.reset();
                    } while ((c = inputStream.read()) != -1);
                    if (c == -1)
                        break;
                    continue;
                } else if ((c = Support.scanTag(inputStream, "title", true)) == 0 || c == -2) {
                    if (c == -1)
                        break;
                    while ((c = inputStream.read()) != -1 && (c != '<' || (c = Support.scanTag(inputStream, "/title", false)) > 0)) {
                    }
                } else if ((c = Support.scanTag(inputStream, "b", true)) == 0 || c == -2) {
                    out.print("<b>");
                } else if ((c = Support.scanTag(inputStream, "big", true)) == 0 || c == -2) {
                    out.print("<big>");
                } else if ((c = Support.scanTag(inputStream, "em", true)) == 0 || c == -2) {
                    out.print("<em>");
                } else if ((c = Support.scanTag(inputStream, "i", true)) == 0 || c == -2) {
                    out.print("<i>");
                } else if ((c = Support.scanTag(inputStream, "small", true)) == 0 || c == -2) {
                    out.print("<small>");
                } else if ((c = Support.scanTag(inputStream, "strong", true)) == 0 || c == -2) {
                    out.print("<strong>");
                } else if ((c = Support.scanTag(inputStream, "u", true)) == 0 || c == -2) {
                    out.print("<u>");
                } else if ((c = Support.scanTag(inputStream, "br", true)) == 0 || c == -2) {
                    out.print("<br/>");
                } else if ((c = Support.scanTag(inputStream, "pre", true)) == 0 || c == -2) {
                    inPre = true;
                } else if ((c = Support.scanTag(inputStream, "/b", true)) == 0 || c == -2) {
                    out.print("</b>");
                } else if ((c = Support.scanTag(inputStream, "/big", true)) == 0 || c == -2) {
                    out.print("</big>");
                } else if ((c = Support.scanTag(inputStream, "/em", true)) == 0 || c == -2) {
                    out.print("</em>");
                } else if ((c = Support.scanTag(inputStream, "/i", true)) == 0 || c == -2) {
                    out.print("</i>");
                } else if ((c = Support.scanTag(inputStream, "/small", true)) == 0 || c == -2) {
                    out.print("</small>");
                } else if ((c = Support.scanTag(inputStream, "/strong", true)) == 0 || c == -2) {
                    out.print("</strong>");
                } else if ((c = Support.scanTag(inputStream, "/u", true)) == 0 || c == -2) {
                    out.print("</u>");
                } else if ((c = Support.scanTag(inputStream, "/br", true)) == 0 || c == -2) {
                    out.print("<br/>");
                } else if ((c = Support.scanTag(inputStream, "/pre", true)) == 0 || c == -2) {
                    inPre = false;
                } else if (readyForForm != 0) {
                    if ((c = Support.scanTag(inputStream, "input", true)) == 0) {
                        Map attrs = new HashMap<String, String>();
                        c = Support.scanValues(inputStream, attrs);
                        String name = (String)(attrs.get("name"));
                        String type = (String)(attrs.get("type"));
                        String value = (String)(attrs.get("value"));
                        if (name != null) {
                            boolean password = false;
                            // A missing type, text or password gives a WML input, and the
                            // assignment inside the condition records whether it was password.
                            // hidden posts its value, or "", literally. checkbox and radio are
                            // buffered. Any other type writes nothing.
                            if (type != null && !(type = type.toLowerCase()).equals("text") && !(password = type.equals("password"))) {
                                if (type.equals("hidden"))
                                    form.addField(new Field(name, value != null ? value : "", true));
                                else if (type.equals("checkbox") || type.equals("radio")) {
                                    // Consecutive checkbox or radio inputs with the same name and
                                    // type form one group. A change of either flushes the previous
                                    // group and starts new buffers. Checkboxes become a multiple
                                    // select and radios a single one.
                                    if (selectName == null || !selectName.equals(name) || inputType == null || !inputType.equals(type)) {
                                        if (selectName != null)
                                            writeSelectionList(out, selectName, multiple, options, values, form);
                                        selectName = name;
                                        inputType = type;
                                        multiple = type.equals("checkbox");
                                        options = new Vector<String>();
                                        values = new Vector<String>();
                                    }
                                    if (value == null)
                                        value = "";
                                    // A missing value counts as the empty string, and a checked
                                    // input's value is also recorded as preselected.
                                    if (attrs.containsKey("checked"))
                                        values.addElement(value);
                                    options.addElement(value);
                                }
                            } else {
                                // A text input ends any pending group, so the group is written
                                // before the input.
                                if (selectName != null) {
                                    writeSelectionList(out, selectName, multiple, options, values, form);
                                    selectName = null;
                                }
                                Support.writeXmlString(out, name);
                                out.print(":<input name=\"");
                                Support.writeXmlString(out, name);
                                out.print("\"");
                                if (password)
                                    out.print(" type=\"password\"");
                                String maxLength = (String)(attrs.get("maxlength"));
                                if (maxLength != null) {
                                    out.print(" maxlength=\"");
                                    Support.writeXmlString(out, maxLength);
                                    out.print("\"");
                                }
                                if (value != null) {
                                    out.print(" value=\"");
                                    Support.writeXmlString(out, value);
                                    out.print("\"");
                                }
                                out.println("/>");
                                form.addField(new Field(name, null, false));
                            }
                            addSpace = ' ';
                            insertBreak = 1;
                        } else if ("submit".equals(type) && attrs.containsKey("value")) {
                            String label = (String)(attrs.get("value"));
                        }
                    } else if ((c = Support.scanTag(inputStream, "select", true)) == 0) {
                        if (selectName != null) {
                            writeSelectionList(out, selectName, multiple, options, values, form);
                            selectName = null;
                        }
                        Map attrs = new HashMap<String, String>();
                        if (Support.scanValues(inputStream, attrs) == -1)
                            break;
                        selectName = (String)(attrs.get("name"));
                        inputType = null;
                        multiple = attrs.containsKey("multiple");
                        StringBuffer text = new StringBuffer();
                        options = new Vector<String>();
                        values = new Vector<String>();
                        Map option = null;
                        // Characters between tags are gathered as the current option's text,
                        // dropping control characters. Each '<' completes the previous option
                        // using its value attribute or, failing that, that text, so <option>Red
                        // yields value "Red".
                        while ((c = inputStream.read()) != -1) {
                            if (c != '<') {
                                if (c >= ' ')
                                    text.append((char)c);
                                continue;
                            }
                            if (selectName != null && option != null) {
                                String value = (String)(option.get("value"));
                                if (value == null)
                                    value = text.toString();
                                if (option.containsKey("selected"))
                                    values.addElement(value);
                                options.addElement(value);
                                option = null;
                            }
                            // An option tag opens a new attribute map, /select ends the loop, and
                            // any other tag is skipped.
                            if ((c = Support.scanTag(inputStream, "option", false)) == 0 || c == -2) {
                                option = new HashMap<String, String>();
                                if (c == 0)
                                    c = Support.scanValues(inputStream, option);
                            } else if ((c = Support.scanTag(inputStream, "/select", true)) <= 0)
                                break;
                            while (c > -1 && c != '>')
                                c = inputStream.read();
                            if (c == -1)
                                break;
                            text.setLength(0);
                        }
                        // With two or more options, a select is written. With one or none, no
                        // control is shown and the field posts a literal: the lone option's value,
                        // or "". A select without a name collects no options and adds no field.
                        if (selectName != null) {
                            if (options.size() > 1) {
                                writeSelectionList(out, selectName, multiple, options, values, form);
                                addSpace = ' ';
                                insertBreak = 1;
                            } else
                                form.addField(new Field(selectName, options.isEmpty() ? "" : (String)(options.firstElement()), true));
                            selectName = null;
                        }
                    } else if ((c = Support.scanTag(inputStream, "textarea", true)) == 0) {
                        if (selectName != null) {
                            writeSelectionList(out, selectName, multiple, options, values, form);
                            selectName = null;
                        }
                        Map attrs = new HashMap<String, String>();
                        Support.scanValues(inputStream, attrs);
                        StringBuffer text = new StringBuffer();
                        // Raw text up to /textarea becomes the initial value of a single-line WML
                        // input; other tags inside it are skipped.
                        while ((c = inputStream.read()) != -1) {
                            if (c == '<') {
                                if ((c = Support.scanTag(inputStream, "/textarea", false)) <= 0)
                                    break;
                                while (c > -1 && c != '>')
                                    c = inputStream.read();
                                if (c == -1)
                                    break;
                            } else
                                text.append((char)c);
                        }
                        String name = (String)(attrs.get("name"));
                        if (name != null) {
                            Support.writeXmlString(out, name);
                            out.print(":<input name=\"");
                            Support.writeXmlString(out, name);
                            out.print("\"");
                            if (text.length() > 0) {
                                out.print(" value=\"");
                                Support.writeXmlString(out, text.toString());
                                out.print("\"");
                            }
                            out.println("/>");
                            form.addField(new Field(name, null, false));
                            addSpace = ' ';
                            insertBreak = 1;
                        }
                    }
                }
                // Shared tail for every tag: skip the rest of it up to '>'. At end of input,
                // control falls through to the break below.
                while (c > -1 && c != '>')
                    c = inputStream.read();
                if (c != -1)
                    continue;
            } else if (html && c == '&' && (c = Support.convert(inputStream, stopHit)) == -1 || inForm != 0) {
                // Character data inside a form is not rendered
                if (!stopHit[0])
                    continue;
            } else {
                // By operator precedence, the condition above drops an entity that Support.convert
                // returns -1 for, and any character inside a form. This branch therefore gets a
                // plain character, or the character an entity decoded to.
                boolean visible = !Character.isWhitespace((char)c);
                // In pre, "a\nb" becomes a<br/>b, but "a\n b" keeps only a space, because the last
                // whitespace character decides addSpace.
                if (visible) {
                    if (insertBreak == 0) {
                        if (inPre && addSpace == '\n')
                            out.println("<br/>");
                        else
                            out.write(addSpace);
                    }
                    addSpace = ' ';
                    // '&', '<' and '>' are escaped so the card stays well-formed XML, including
                    // when they come from decoded entities.
                    switch (c) {
                        case '&':
                            out.print("&amp;");
                            break;
                        case '<':
                            out.print("&lt;");
                            break;
                        case '>':
                            out.print("&gt;");
                            break;
                        default:
                            out.write(c);
                            break;
                    }
                } else
                    addSpace = (char)c == '\n' ? '\n' : ' ';
                insertBreak = visible ? 1 : 0;
                if (!stopHit[0])
                    continue;
            }
            // Reached on end of input inside a tag, or once stopHit is set.
            break;
        }
        // A checkbox, radio or select group still buffered at end of input is written before the
        // card closes.
        if (selectName != null)
            writeSelectionList(out, selectName, multiple, options, values, form);
        out.println("</p></card></wml>");
    }
}
