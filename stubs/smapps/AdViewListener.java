// Stand-in for the ads SDK (smapps): the listener an AdView reports to. This stand-in serves no
// ads, so it never calls it.
package smapps;

public interface AdViewListener {

    void resumeState();

    void notSupported();
}
