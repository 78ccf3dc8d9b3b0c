// Stand-in for AndLib's AbstractDataRequestException: a failed request, carried in error broadcasts.
package com.v2soft.AndLib.dataproviders;

public class AbstractDataRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbstractDataRequestException(String message) {
		super(message);
	}
}
