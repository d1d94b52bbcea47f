/*
 * Holds the package's custom permission names as string constants under a nested permission class.
 */
package dk.prirebex;

public final class Manifest {
    public static final class permission {
	    public static final String MAPS_RECEIVE = "dk.prirebex.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "dk.prirebex.permission.C2D_MESSAGE";
	}
}
