package ra;

/**
 * Adds no members of its own to ka.e_2.
 */
public interface d_2 extends ka.e_2 {
}
