/*
 * Inflates a paywall layout straight into a caller-supplied parent and then collects its widgets.
 * These are the header and body texts, the close, restore and sign-in buttons, a terms policy text
 * with a show/hide toggle, an overlay container and a LinearLayout named skuParent. inflate adds
 * the views to parent first, then looks up each id below parent in a fixed order, throwing an
 * exception that names the first id not found. The binding's root is the caller's container
 * itself, not a view from the inflated layout.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.mirivan.R;

public final class PaywallViewBinding implements ViewBinding {

    /**
     * Set to the parent passed to inflate. Removing this root from the screen removes the caller's
     * whole container, not just the paywall views.
     */
    @NonNull
    public final View rootView;

    @NonNull
    public final TextView paywallBody;
    /**
     * Comes from paywall_close_button.
     */
    @NonNull
    public final Button closeButton;
    @NonNull
    public final TextView paywallHeader;
    /**
     * Comes from paywall_overlay_root.
     */
    @NonNull
    public final ConstraintLayout overlayRoot;
    @NonNull
    public final TextView purchaseTermsPolicy;
    @NonNull
    public final MaterialButton restoreButton;
    @NonNull
    public final MaterialButton signInButton;
    /**
     * A LinearLayout from paywall_sku_parent.
     */
    @NonNull
    public final LinearLayout skuParent;

    /**
     * A TextView, not a Button, found under paywall_terms_show_hide_button.
     */
    @NonNull
    public final TextView termsToggleButton;

    /**
     * Parameter order matches the call in inflate, which passes parent first and then the views in
     * lookup order.
     */
    public PaywallViewBinding(
        @NonNull View rootView,
        @NonNull Guideline guideline,
        @NonNull TextView paywallBody,
        @NonNull Button closeButton,
        @NonNull TextView paywallHeader,
        @NonNull ConstraintLayout overlayRoot,
        @NonNull TextView purchaseTermsPolicy,
        @NonNull MaterialButton restoreButton,
        @NonNull MaterialButton signInButton,
        @NonNull LinearLayout skuParent,
        @NonNull TextView termsToggleButton) {
        this.rootView = rootView;

        this.paywallBody = paywallBody;
        this.closeButton = closeButton;
        this.paywallHeader = paywallHeader;
        this.overlayRoot = overlayRoot;
        this.purchaseTermsPolicy = purchaseTermsPolicy;
        this.restoreButton = restoreButton;
        this.signInButton = signInButton;
        this.skuParent = skuParent;
        this.termsToggleButton = termsToggleButton;
    }

    /**
     * parent receives the layout's views and becomes the binding's root. Calling this twice on the
     * same parent adds a second copy of the layout.
     */
    @NonNull
    public static PaywallViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Because parent is not null, this two-argument inflate attaches the new views to it and
        // returns parent itself. So the result is not kept, and every lookup below searches
        // parent.
        inflater.inflate(R.layout.nami_view_paywall, parent);
        // id tracks the current lookup so the error path can name it.
        int id;
        id = R.id.nami_guideline_45;
        // The lookups search all of parent. A view already in parent under the same id, for
        // example from an earlier inflate, may be found before the newly added one.
        Guideline guideline = ViewBindings.findChildViewById(parent, id);
        if (guideline != null) {
            id = R.id.paywall_body;
            TextView paywallBody = ViewBindings.findChildViewById(parent, id);
            if (paywallBody != null) {
                id = R.id.paywall_close_button;
                Button paywallCloseButton = ViewBindings.findChildViewById(parent, id);
                if (paywallCloseButton != null) {
                    id = R.id.paywall_header;
                    TextView paywallHeader = ViewBindings.findChildViewById(parent, id);
                    if (paywallHeader != null) {
                        id = R.id.paywall_overlay_root;
                        ConstraintLayout paywallOverlayRoot = ViewBindings.findChildViewById(parent, id);
                        if (paywallOverlayRoot != null) {
                            id = R.id.paywall_purchase_terms_policy;
                            TextView paywallPurchaseTermsPolicy = ViewBindings.findChildViewById(parent, id);
                            if (paywallPurchaseTermsPolicy != null) {
                                id = R.id.paywall_restore_button;
                                // The generic result is cast to MaterialButton on assignment, so a
                                // different widget class under this id throws ClassCastException.
                                MaterialButton paywallRestoreButton = ViewBindings.findChildViewById(parent, id);
                                if (paywallRestoreButton != null) {
                                    id = R.id.paywall_sign_in_button;
                                    MaterialButton paywallSignInButton = ViewBindings.findChildViewById(parent, id);
                                    if (paywallSignInButton != null) {
                                        id = R.id.paywall_sku_parent;
                                        LinearLayout paywallSkuParent = ViewBindings.findChildViewById(parent, id);
                                        if (paywallSkuParent != null) {
                                            id = R.id.paywall_terms_show_hide_button;
                                            TextView paywallTermsShowHideButton = ViewBindings.findChildViewById(parent, id);
                                            if (paywallTermsShowHideButton != null) {
                                                // Runs only after all ten lookups succeed. parent,
                                                // not an inflated child, becomes the root.
                                                return new PaywallViewBinding(
                                                    parent,
                                                    guideline,
                                                    paywallBody,
                                                    paywallCloseButton,
                                                    paywallHeader,
                                                    paywallOverlayRoot,
                                                    paywallPurchaseTermsPolicy,
                                                    paywallRestoreButton,
                                                    paywallSignInButton,
                                                    paywallSkuParent,
                                                    paywallTermsShowHideButton
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the failed lookup's id; for example, if paywall_header is absent, it
        // equals R.id.paywall_header here. The inflated views stay attached to parent even though
        // no binding is returned.
        String missingId = parent.getResources().getResourceName(id);
        // The message carries the full resource name from getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    @NonNull
    public View getRoot() {
        // Returns the parent given to inflate.
        return rootView;
    }
}
