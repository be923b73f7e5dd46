package ra;

import java.util.List;

import kotlin.Pair;

import ub.b0_2;

public interface b_2 extends ka.b_2 {
    /**
     * All four arguments are needed to build the returned b_2.
     */
    b_2 f0(b0_2 firstType, List<l_2> parameters, b0_2 secondType, Pair<ka.a_2.a_3<?>, ?> pair);
}
