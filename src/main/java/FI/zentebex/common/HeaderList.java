package FI.zentebex.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ordered list of header fields, looked up by name ignoring case. It is also a read-only map
 * from names to their values, so that it can stand as a URLConnection's header fields.
 */
public class HeaderList extends AbstractMap<String, List<String>> implements Iterable<Header>, Cloneable {

    ArrayList<Header> headers = new ArrayList<Header>();

    public HeaderList() {
    }

    /**
     * Reads a header block up to and including the empty line, never beyond it.
     */
    public HeaderList(InputStream in) throws IOException, ParseException {
        parseHeaders(in, this, true);
    }

    public void append(Header h) {
        this.headers.add(h);
    }

    /**
     * Gives the first field of the same name the new value in its place and drops the later ones;
     * appends when there is none.
     */
    public void replace(Header h) {
        int i = indexOf(h.getName(), 0);
        if (i == -1) {
            this.headers.add(h);
            return;
        }
        this.headers.set(i, h);
        for (int j; (j = indexOf(h.getName(), i + 1)) != -1; ) this.headers.remove(j);
    }

    int indexOf(String name, int from) {
        for (int i = from; i < this.headers.size(); i++)
            if (this.headers.get(i).getName().equalsIgnoreCase(name)) return i;
        return -1;
    }

    public String getHeaderValue(String name) {
        int i = indexOf(name, 0);
        return i == -1 ? null : this.headers.get(i).getValue();
    }

    /**
     * All fields of that name in order, or null when there are none.
     */
    public Header[] getHeaders(String name) {
        ArrayList<Header> found = new ArrayList<Header>();
        for (Header h : this.headers)
            if (h.getName().equalsIgnoreCase(name)) found.add(h);
        return found.isEmpty() ? null : found.toArray(new Header[found.size()]);
    }

    public boolean hasHeader(String name) {
        return indexOf(name, 0) != -1;
    }

    /**
     * Removes the first field equal to h.
     */
    public boolean remove(Header h) {
        return this.headers.remove(h);
    }

    /**
     * Removes all fields of that name.
     */
    public void remove(String name) {
        for (Iterator<Header> i = this.headers.iterator(); i.hasNext(); )
            if (i.next().getName().equalsIgnoreCase(name)) i.remove();
    }

    public Iterator<Header> iterator() {
        return this.headers.iterator();
    }

    /**
     * The number of fields, duplicates counted.
     */
    public int size() {
        return this.headers.size();
    }

    /**
     * A copy that can be changed on its own; the immutable fields are shared.
     */
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            HeaderList list = (HeaderList) super.clone();
            list.headers = (ArrayList<Header>) this.headers.clone();
            return list;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public void setHeaders(InputStream in) throws IOException, ParseException {
        parseHeaders(in, this, true);
    }

    public void setHeaders(String text) throws ParseException {
        try {
            parseHeaders(new ByteArrayInputStream(text.getBytes("8859_1")), this, true);
        } catch (IOException e) {
            throw new ParseException(e.toString(), 0);
        }
    }

    public void dump(PrintStream out) {
        for (Header h : this.headers)
            out.println(h.getName().equals("") ? h.getValue() : h.getName() + ": " + h.getValue());
    }

    /**
     * Appends the fields of a header block to the list. Reading stops after the empty line or at
     * end of stream, one byte at a time, so the body stays unread. A line beginning with a space
     * or tab continues the previous value. When statusLine is set, a first line that is not a
     * field (a status or request line) is kept as the field named "".
     */
    public static void parseHeaders(InputStream in, HeaderList list, boolean statusLine) throws IOException, ParseException {
        String line, name = null;
        StringBuilder value = new StringBuilder();
        for (int n = 0; (line = Support.readLine(in)) != null && !line.equals(""); n++) {
            char c = line.charAt(0);
            if (c == ' ' || c == '\t') {
                if (name == null) throw new ParseException("Continuation line without a field: " + line, n);
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null) list.append(new Header(name, value.toString()));
            int i = line.indexOf(':');
            String s = i > 0 ? line.substring(0, i).trim() : null;
            if (s == null || s.equals("") || s.indexOf(' ') != -1 || s.indexOf('\t') != -1) {
                if (!statusLine || n > 0) throw new ParseException("Invalid header line: " + line, n);
                list.append(new Header("", line.trim()));
                name = null;
                continue;
            }
            name = s;
            value.setLength(0);
            value.append(line.substring(i + 1).trim());
        }
        if (name != null) list.append(new Header(name, value.toString()));
    }

    /**
     * The read-only map view: each name (as first seen, the status line under null) with all its
     * values in order.
     */
    public Set<Map.Entry<String, List<String>>> entrySet() {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        Map<String, String> keys = new HashMap<String, String>();
        for (Header h : this.headers) {
            String name = h.getName().equals("") ? null : h.getName();
            String key = name == null ? null : name.toLowerCase();
            if (!keys.containsKey(key)) {
                keys.put(key, name);
                map.put(name, new ArrayList<String>());
            }
            map.get(keys.get(key)).add(h.getValue());
        }
        for (Map.Entry<String, List<String>> e : map.entrySet())
            e.setValue(Collections.unmodifiableList(e.getValue()));
        return Collections.unmodifiableMap(map).entrySet();
    }

}
