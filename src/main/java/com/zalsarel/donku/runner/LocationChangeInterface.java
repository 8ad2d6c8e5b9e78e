/*
 * Lets LocationHelper hand each new location fix to DonkuService, which implements this callback.
 */
package com.zalsarel.donku.runner;

import android.location.Location;

interface LocationChangeInterface {
	public void OnLocationChange(Location nowL);
}
