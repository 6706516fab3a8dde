/*
 * Collects the wrapped flow to completion with an IdCollector, suspending the caller until the
 * flow ends.
 */
package app.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlowCollectJob(val flow: Flow<Any?>) {

    suspend operator fun invoke() {
        @Suppress("UNCHECKED_CAST")
        flow.collect(IdCollector() as FlowCollector<Any?>)
    }
}
