/*
 * A request error that carries only a message, thrown for SOAP faults and for transport errors
 * converted into it.
 */
package ru.melvizo.photofax.soap;

import com.v2soft.AndLib.dataproviders.AbstractDataRequestException;

public class ServiceException extends AbstractDataRequestException{

	/**
	 * Constructor
	 * @param s
	 */
	public ServiceException(String s) {
		super(s);
	}

}
