// Stand-in for the ads SDK (smapps): no ad service is reached and no ad is shown; the start and
// exit flows hand control straight back to the application.
package smapps;

import javax.microedition.midlet.MIDlet;

public class AdsManager {

    private AppFlowListener listener;

    public AdsManager(MIDlet midlet, int smId, String stats, AppFlowListener listener) {
        this.listener = listener;
    }

    public void onAppStart() {
        listener.startMainApp();
    }

    public void onAppStop() {
        listener.ExisMainApp();
    }
}
