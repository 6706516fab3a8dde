package app.model

import kotlinx.coroutines.flow.Flow

class FlowCollectJob(val f: Flow<Any?>) {

    suspend operator fun invoke() {
        // Suspends until the flow completes, handing each value to a new IdCollector.
        f.collect(IdCollector())
    }
}
