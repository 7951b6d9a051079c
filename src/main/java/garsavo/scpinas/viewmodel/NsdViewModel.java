/*
 * Holds the network service chosen during NSD discovery. Use postSelectedServiceInfo from
 * background threads and setSelectedServiceInfo on the main thread. Replacing the holder itself
 * leaves observers of the old LiveData without further updates.
 */
package garsavo.scpinas.viewmodel;

import android.net.nsd.NsdServiceInfo;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class NsdViewModel extends ViewModel {
    private MutableLiveData<NsdServiceInfo> selectedServiceInfo = new MutableLiveData<>();

    public MutableLiveData<NsdServiceInfo> getSelectedServiceInfo() {
        return selectedServiceInfo;
    }

    public void setSelectedServiceInfo(MutableLiveData<NsdServiceInfo> selectedServiceInfo) {
        this.selectedServiceInfo = selectedServiceInfo;
    }

    public void postSelectedServiceInfo(NsdServiceInfo serviceInfo) {
        selectedServiceInfo.postValue(serviceInfo);
    }

    public void setSelectedServiceInfo(NsdServiceInfo serviceInfo) {
        selectedServiceInfo.setValue(serviceInfo);
    }
}
