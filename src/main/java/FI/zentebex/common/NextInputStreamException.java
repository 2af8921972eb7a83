package FI.zentebex.common;

import java.io.IOException;

/**
 * Thrown by a feeding stream when the current part has ended and the next part's stream is ready.
 */
public class NextInputStreamException extends IOException {

    public NextInputStreamException() {
        super("Next input stream is ready");
    }

}
