package FI.zentebex.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An ordered list of header fields, looked up by name ignoring case. It is also a read-only map
 * from names to their values, so that it can stand as a URLConnection's header fields.
 */
public class HeaderList extends AbstractMap<String, List<String>> implements Iterable<Header>, Cloneable {

    public HeaderList() {
        throw new UnsupportedOperationException();
    }

    public HeaderList(InputStream in) throws IOException, ParseException {
        throw new UnsupportedOperationException();
    }

    public void append(Header h) {
        throw new UnsupportedOperationException();
    }

    public void replace(Header h) {
        throw new UnsupportedOperationException();
    }

    public String getHeaderValue(String name) {
        return null;
    }

    public Header[] getHeaders(String name) {
        return null;
    }

    public boolean hasHeader(String name) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Header h) {
        throw new UnsupportedOperationException();
    }

    public void remove(String name) {
        throw new UnsupportedOperationException();
    }

    public Iterator<Header> iterator() {
        return null;
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        return null;
    }

    public void setHeaders(InputStream in) throws IOException, ParseException {
        throw new UnsupportedOperationException();
    }

    public void setHeaders(String text) throws ParseException {
        throw new UnsupportedOperationException();
    }

    public void dump(PrintStream out) {
        throw new UnsupportedOperationException();
    }

    public static void parseHeaders(InputStream in, HeaderList list, boolean flag) throws IOException, ParseException {
        throw new UnsupportedOperationException();
    }

    public Set<Map.Entry<String, List<String>>> entrySet() {
        return null;
    }

}
