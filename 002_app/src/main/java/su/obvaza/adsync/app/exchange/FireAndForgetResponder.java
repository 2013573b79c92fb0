/*
 * Byte-buffer handler for one-way requests; the router discards its byte result.
 */
package su.obvaza.adsync.app.exchange;

import java.nio.ByteBuffer;

public interface FireAndForgetResponder extends AdPlayerResponder<byte[], ByteBuffer> {

}
