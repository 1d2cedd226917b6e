package co.garvirex;

public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the co.garvirex package.
         */
        public static final String C2D_MESSAGE = "co.garvirex.permission.C2D_MESSAGE";
    }
}
