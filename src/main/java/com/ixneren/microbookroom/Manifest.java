/*
 * Holds permission name strings as constants in a nested permission class, for code that checks or
 * declares them.
 */
package com.ixneren.microbookroom;

public final class Manifest {
	 public static final class permission {
		  public static final String CONFIG = "fbreader.permission.CONFIG";
		  public static final String LIBRARY = "fbreader.permission.LIBRARY";
		  public static final String SYNC = "fbreader.permission.SYNC";
		 }
}
