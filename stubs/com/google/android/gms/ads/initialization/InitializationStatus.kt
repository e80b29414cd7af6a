// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization.InitializationStatus): the (empty) result of initialisation.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()
