/*
 * Gives a body part a content ID that other parts can refer to.
 */
package ru.melvizo.photofax.soap;

public interface Identifiable {
	String getContentId();
}
