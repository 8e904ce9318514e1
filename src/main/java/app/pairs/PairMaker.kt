/*
 * Singleton function object that pairs any two values, nulls included, keeping argument order.
 */
package app.pairs

object PairMaker: (Any?, Any?) -> Pair<Any?, Any?>{
    override fun invoke(p1: Any?, p2: Any?): Pair<Any?, Any?> {
        return p1 to p2
    }
}
