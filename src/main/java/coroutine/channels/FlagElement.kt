package coroutine.channels

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element that carries a mutable flag. */
@PublishedApi
internal class FlagElement : AbstractCoroutineContextElement(Key) {
    /**
     * Companion key lets this element be looked up with context[FlagElement].
     */
    companion object Key : CoroutineContext.Key<FlagElement>
    @JvmField
    internal var flag = false
}
