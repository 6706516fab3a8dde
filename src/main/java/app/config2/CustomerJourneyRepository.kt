/*
 * Persists the customer journey state as a JSON string in the session store, using the generated
 * adapter to convert on both write and read.
 */
package app.config2

import app.metrics.store.SessionStore
import com.mirivan.customer.CustomerJourneyState
import com.mirivan.customer.CustomerJourneyStateJsonAdapter
import com.squareup.moshi.Moshi

class CustomerJourneyRepository(
    private val prefsDao: SessionStore,
    private val moshi: Moshi
) {
    /**
     * Stores the state as JSON in the session store.
     */
    fun saveCustomerJourneyState(customerJourneyState: CustomerJourneyState) {
        val adapter = CustomerJourneyStateJsonAdapter(moshi)
        val customerJourneyStateJson = adapter.toJson(customerJourneyState)
        prefsDao.setCustomerJourneyStateJson(customerJourneyStateJson)
    }
    
    fun getCustomerJourneyState(): CustomerJourneyState? {
        val customerJourneyStateJson = prefsDao.getCustomerJourneyStateJson()
            ?: return null
        
        // Returns null only when nothing was stored; nothing here catches errors, so a stored
        // string that fails to parse throws to the caller.
        return CustomerJourneyStateJsonAdapter(moshi).fromJson(customerJourneyStateJson)
    }
}
