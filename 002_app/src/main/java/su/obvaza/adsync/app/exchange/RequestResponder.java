/*
 * Byte-buffer handler for request-response routes; its bytes become the reply.
 */
package su.obvaza.adsync.app.exchange;

import java.nio.ByteBuffer;

public interface RequestResponder extends AdPlayerResponder<byte[], ByteBuffer>{

}
