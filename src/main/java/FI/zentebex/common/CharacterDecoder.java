package FI.zentebex.common;

import java.io.IOException;

/**
 * Base of the transfer decoders.
 */
public abstract class CharacterDecoder {

    public abstract byte[] decodeBuffer(String s) throws IOException;

}
