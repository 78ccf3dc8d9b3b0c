package ru.melvizo.photofax.system;

/**
 * Device model names.
 */
public interface DeviceModels {

	/**
	 * Model identifiers; the comment beside each entry gives its marketed name.
	 */
	public static final String[] DEVICE_MODELS = {  "GT-N7100",  /*Galaxy Note 2*/
													"GT-I9500",  /*Galaxy S4    */
													"SM-N900",   /*Galaxy Note 3*/
	};	
}
