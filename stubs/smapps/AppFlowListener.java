// Stand-in for the ads SDK (smapps): the callbacks through which AdsManager hands control back.
package smapps;

public interface AppFlowListener {

    void startMainApp();

    void ExisMainApp();
}
