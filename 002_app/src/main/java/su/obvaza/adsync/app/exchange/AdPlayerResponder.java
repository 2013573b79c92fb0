/*
 * Pairs a route name with a handler turning data into results.
 */
package su.obvaza.adsync.app.exchange;

public interface AdPlayerResponder<R, D> {
    String getRoute();
    R process(D data);
}
