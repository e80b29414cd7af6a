/*
 * Receives the network data loaded for navigation. Null data shows a map error message whose
 * button is handled by NavigationMapErrorCallback. Otherwise it warns when the music stream volume
 * is 0, stores the data on the activity and requests the map asynchronously.
 * NavigationMapReadyCallback then carries the setup on from there.
 */
package be.misano

import android.media.AudioManager
import be.misano.infrastructure.Helper.Companion.showMessageOneButton
import be.misano.infrastructure.Helper.Companion.showMessageOneButtonWithCallback
import be.misano.infrastructure.NetworkData

class NavigationNetworkDataHandler(val activity: NavigationActivity): Function1<NetworkData?, Unit> {
    override fun invoke(networkData: NetworkData?) {
        if(networkData==null){
            val message=activity.getString(R.string.rtpErrorMap)
            showMessageOneButtonWithCallback(message,"OK",activity,false,activity.isChallenge, NavigationMapErrorCallback(this))
        }else {
            // Any failure in the volume check is ignored, so the map still loads.
            try {
                // am may be null, which gives a null volume and no warning.
                val volume = activity.am?.getStreamVolume(AudioManager.STREAM_MUSIC)
                if (volume != null && volume == 0) {
                    // Challenges get the noVolume2 text and other routes get noVolume1.
                    if(activity.isChallenge) {
                        val messageNoVolume = activity.getString(R.string.noVolume2)
                        showMessageOneButton(messageNoVolume, "OK", activity, true, activity.isChallenge)
                    }else{
                        val messageNoVolume = activity.getString(R.string.noVolume1)
                        showMessageOneButton(messageNoVolume, "OK", activity, true, activity.isChallenge)
                    }
                }
            } catch (ex: Exception) {
            }

            // The data is stored before the map is requested, so it is already set when the
            // map-ready callback runs.
            activity.networkData = networkData
            activity.mapView.getMapAsync(NavigationMapReadyCallback(this))
        }
    }
}
