/*
 * Exposes a single custom permission name as a constant for other code to reference.
 */
package com.nordanix.plugins.asocial.basegameutils;

public final class Manifest 
{
	public final static class permission 
	{
		public static final String C2D_MESSAGE = "com.nordanix.football.permission.C2D_MESSAGE";
	}
}
