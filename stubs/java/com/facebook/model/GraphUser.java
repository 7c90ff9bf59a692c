/*
 * Stand-in for GraphUser of the Facebook SDK (com.facebook.model), a sign-in service that is not
 * rebuilt here: a signed-in Facebook user. The stand-in never signs anyone in, so it makes none.
 */
package com.facebook.model;

public interface GraphUser
{
	String getId();

	String getName();

	Object getProperty(String propertyName);
}
