/*
 * Mutable serializable holder for two strings; both start null until their setters are called.
 */
package ru.melvizo.photofax.model;

import java.io.Serializable;

public class StringPair implements Serializable {

	private String first;
	private String second;

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}
	
}
