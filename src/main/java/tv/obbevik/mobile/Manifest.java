package tv.obbevik.mobile;

/**
 * Defines the application specific GCM permission {@code C2D_MESSAGE}.
 */
public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "tv.obbevik.mobile.permission.C2D_MESSAGE";

	}

}
