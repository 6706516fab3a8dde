/*
 * Shows a bottom sheet in place of the store's purchase dialog, filling its form from fragment
 * arguments. On subscribe it reports the SKU as already owned when the stored proxy purchase has
 * the same first SKU; otherwise it creates a proxy purchase and reports success. Results appear
 * after a 4 second progress delay, and a success closes the sheet 3 seconds later. The outcome
 * reaches the caller through the callback held in StateCache, which notifyResult invokes and then
 * clears, so a later dismissal sends no second result.
 */
package billing

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.AppNames
import binding.BypassFormBinding
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.billing.NamiPurchaseCompleteResult
import com.mirivan.billing.NamiPurchaseManager
import com.mirivan.billing.NamiPurchaseState
import com.mirivan.paywall.NamiPurchaseSource
import app.metrics.store.StateCache

internal class BypassPurchaseBottomSheet : BottomSheetDialogFragment() {
    internal companion object

    /**
     * Set in onViewCreated and cleared in onDestroyView; delayed callbacks read it through ?.let,
     * so they change nothing once the view is gone.
     */
    private var binding: BypassFormBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding made here is not kept; onViewCreated binds the same view again and stores
        // that one.
        return BypassFormBinding.bind(
            inflater.inflate(
                R.layout.nami_bypass_purchase_bottom_sheet, container, false
            )
        ).root
    }

    /**
     * Runs on every dismissal, including after success and from the error button; after a success
     * the callback is already cleared, so this cancel result reaches no one.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        notifyResult(
            NamiPurchaseCompleteResult(
                isSuccessful = false,
                errorMessage = "Purchase Canceled"
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val skuRefId = arguments?.getString("bundle_key_sku_ref_id")
        val durationLabel = arguments?.getString("bundle_key_duration_label")
        val price = arguments?.getString("bundle_key_price")
        // Bundle.getBoolean gives false for a missing key, and the elvis covers missing arguments.
        val clearBoxVisible = arguments?.getBoolean("bundle_key_clear_box_visible") ?: false

        val binding = BypassFormBinding.bind(view)
        binding.chargeAuto.text = getString(R.string.nami_charged_automatically, price)
        binding.fakeSkuName.text = skuRefId
        binding.appName.text = AppNames.getAppName(requireContext())
        binding.duration.text = durationLabel
        val checkBox = binding.clearBypassCheckBox
        checkBox.visibility = if (clearBoxVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.subscribeButton.setOnClickListener {
            startPurchase(checkBox.isChecked)
        }
        binding.errorButton.setOnClickListener {
            dismiss()
        }
        this.binding = binding
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun startPurchase(allPurchases: Boolean) {
        if (allPurchases) {
            // Runs before the stored purchase is read below, so the already-owned check sees the
            // store after clearing.
            Nami.refs.settingsStore.clearProxyPurchase()
        }
        binding?.let {
            it.progressBar.visibility = View.VISIBLE
            it.bypassStoreForm.visibility = View.INVISIBLE
        }
        arguments?.getString("bundle_key_sku_ref_id")?.let { skuRefId ->
            val activityName = requireActivity().packageName
            // A stored proxy purchase whose first SKU equals skuRefId means already owned; no
            // stored purchase yields null, which == true turns into false, so a new proxy purchase
            // is made. E.g. stored "gold_month" and requested "gold_month" give
            // ITEM_ALREADY_OWNED.
            val result = if (Nami.refs
                    .settingsStore
                    .getProxyPurchase()
                    ?.toPurchase()
                    ?.let {
                        it.skus[0] == skuRefId
                    } == true
            ) {
                NamiPurchaseCompleteResult(
                    isSuccessful = false,
                    billingResponseCode = BillingResponseCode.ITEM_ALREADY_OWNED,
                    errorMessage = BillingManager.getErrorMessage(BillingResponseCode.ITEM_ALREADY_OWNED)
                )
            } else {
                val namiSKU = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRefId)
                ProxyPurchaseCreator.createProxyPurchase(
                    namiSKU,
                    activityName,
                    skuRefId,
                    NamiPurchaseSource.NAMI_PAYWALL,
                    null
                ) { namiPurchase, purchase, activatedEntitlementRefIds ->
                    Nami.refs.customerJourneyRepository.apply {
                        getCustomerJourneyState()?.let { original ->
                            // Stores the journey state again with its first flag set to false
                            saveCustomerJourneyState(original.copy(false))
                        }
                    }
                    NamiPurchaseManager.logTransaction(namiPurchase, purchase, activatedEntitlementRefIds)
                }
                // Success is reported at once, without waiting for the creation callback above.
                NamiPurchaseCompleteResult(
                    isSuccessful = true,
                    billingResponseCode = BillingResponseCode.OK,
                    errorMessage = null
                )
            }
            // The result is shown 4 s later; if the view or its handler is null by then, nothing
            // is posted.
            view?.handler?.postDelayed({
                showResult(result)
            }, 4_000)
        }
    }

    private fun showResult(result: NamiPurchaseCompleteResult) {
        if (result.isSuccessful) {
            binding?.let {
                it.progressBar.visibility = View.GONE
                it.subscribedGroup.visibility = View.VISIBLE
            }
            // Notifying before dismiss() clears the callback, so the cancel result sent from
            // onDismiss is not delivered.
            view?.handler?.postDelayed({
                notifyResult(result)
                dismiss()
            }, 3000L)
            return
        }
        // Response codes not listed here fall to the unknown-error text.
        val errorText = when (result.billingResponseCode) {
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                this.resources.getText(R.string.nami_error_already_purchased)
            }

            BillingResponseCode.ITEM_UNAVAILABLE -> {
                this.resources.getText(R.string.nami_error_item_unavailable)
            }

            BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                this.resources.getText(R.string.nami_error_feature_not_supported)
            }

            else -> {
                this.resources.getText(R.string.nami_error_unknown)
            }
        }
        binding?.let {
            it.progressBar.visibility = View.GONE
            it.bypassStoreForm.visibility = View.GONE
            it.errorGroup.visibility = View.VISIBLE
        }
        // The failed state is sent only while the sheet is visible; the callback is not called
        // here, so it gets the cancel result from onDismiss once the error button closes the
        // sheet.
        if (this.isVisible) {
            NamiPurchaseManager.notify(
                state = NamiPurchaseState.FAILED,
                message = errorText.toString()
            )
        }
    }

    /**
     * Invokes whatever get() on StateCache.purchaseCallback returns, then clears the field, so
     * each stored callback receives at most one result from this sheet.
     */
    private fun notifyResult(result: NamiPurchaseCompleteResult) {
        StateCache.purchaseCallback?.get()?.invoke(result)
        StateCache.purchaseCallback = null
    }
}
