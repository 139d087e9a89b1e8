/*
 * Holds this app's custom C2D_MESSAGE permission name as a constant.
 */
package in.dorbebex.blackjack;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="in.dorbebex.blackjack.permission.C2D_MESSAGE";
    }
}
