/*
 * Handler for channel routes, mapping an incoming payload flux to an outgoing one.
 */
package su.obvaza.adsync.app.exchange;

import io.rsocket.Payload;

import reactor.core.publisher.Flux;

public interface StreamResponder extends AdPlayerResponder<Flux<Payload>, Flux<Payload>> {

}
