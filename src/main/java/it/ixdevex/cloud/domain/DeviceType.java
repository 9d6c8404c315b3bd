/*
 * Kinds of device, each tied to the Android drawable resource id of its icon. Several kinds share
 * one icon, as PC, NAS and MAC do.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.R;

public enum DeviceType {
	PC(R.drawable.ico_il_mio_dispositivo_64x64),
	NAS(R.drawable.ico_il_mio_dispositivo_64x64),
	MAC(R.drawable.ico_il_mio_dispositivo_64x64),
	ANDROID(R.drawable.ico_smartphone_64x64),
	ANDROID_TABLET(R.drawable.ico_tablet_64x64),
	IPHONE(R.drawable.ico_smartphone_64x64),
	IPAD(R.drawable.ico_tablet_64x64);

	private final int drawable;

	private DeviceType(int drawable) {
		this.drawable = drawable;
	}

	public int drawable() {
		return drawable;
	}
}
